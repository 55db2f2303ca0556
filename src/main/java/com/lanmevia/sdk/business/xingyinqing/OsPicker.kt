/*
 * A drop-down list of operating system names anchored to a view; reports the index picked.
 */
package com.lanmevia.sdk.business.xingyinqing

import android.view.Menu
import android.view.View
import android.widget.PopupMenu

class OsPicker {

    /**
     * Shows [names] under [anchor]; a tap calls [onSelected] with the tapped name's index in
     * [names]. Dismissing without a tap calls nothing.
     */
    fun show(names: Array<String>, anchor: View, onSelected: (Int) -> Unit) {
        val popup = PopupMenu(anchor.context, anchor)
        // The item id is the index, so the click hands it straight back.
        names.forEachIndexed { index, name ->
            popup.menu.add(Menu.NONE, index, index, name)
        }
        popup.setOnMenuItemClickListener { item ->
            onSelected(item.itemId)
            true
        }
        popup.show()
    }
}
