package com.lanmevia.sdk.helper.dialog

import android.app.Dialog
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanmevia.sdk.common.ActivityHolder

/**
 * A dialog over the current activity that shows a web page: the URL given to [withUrl], else
 * [content] as HTML.  [fullScreen] makes it cover the whole screen.  Subclasses such as
 * NoticeDialog build their own views in [show] and use [forceUpdate], [hideActions] and [onOk].
 */
open class BaseDialog(val title: String?, val content: String, val fullScreen: Boolean) {

    /** The notice is about an app update. */
    var forceUpdate = false

    /** The dialog shows no action buttons. */
    var hideActions = false

    /** Run when the ok action is taken. */
    var onOk: (() -> Unit)? = null

    private var url: String? = null

    /** Shows [url] instead of [content]; [fallbackArgs] is what the URL handler would have had. */
    fun withUrl(url: String, fallbackArgs: Any?): BaseDialog {
        this.url = url
        return this
    }

    open fun show() {
        val activity = ActivityHolder.activity!!
        val dialog = if (fullScreen) {
            Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        } else {
            Dialog(activity)
        }
        val webView = WebView(activity)
        // Pages open inside the dialog rather than in a browser, and they may use JavaScript.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        val page = url
        if (page != null) {
            webView.loadUrl(page)
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
        }
        dialog.setContentView(webView)
        if (!title.isNullOrEmpty()) dialog.setTitle(title)
        dialog.show()
    }
}
