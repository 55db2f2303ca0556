/*
 * Finds a child of parent by turning name into a view id through ResourceHelper.getViewId, using
 * ctx.
 */
package com.lanmevia.sdk.business.float_

import android.app.Activity
import android.view.View
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * 工具类：根据名称查找视图
 */
object FloatViewUtils {
    fun findViewByName(activity: Activity?, helper: ResourceHelper, ctx: Activity?,
        name: String, parent: View): View {
        // Passing a null activity throws here even though it is not used further.
        activity!!
        val id = helper.getViewId(ctx!!, name)
        return parent.findViewById(id)
    }

}
