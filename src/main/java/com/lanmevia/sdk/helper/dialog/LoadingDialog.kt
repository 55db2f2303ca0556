package com.lanmevia.sdk.helper.dialog

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lanmevia.sdk.common.ActivityHolder

/**
 * A progress spinner with an optional message over the current activity.  It cannot be
 * cancelled by the user; its owner dismisses it.  Views are built in code.
 */
class LoadingDialog : Dialog(ActivityHolder.activity!!) {

    private val messageView = TextView(context)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(context))
        messageView.setPadding(padding, 0, 0, 0)
        messageView.visibility = View.GONE
        layout.addView(messageView)
        setContentView(layout)
    }

    /** Shows [message] beside the spinner; null or empty shows the spinner alone. */
    fun setMessage(message: String?) {
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
