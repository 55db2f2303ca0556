/*
 * Routes external URLs to a registered handler first and falls back to a local dialog.
 */
package com.lanmevia.sdk.business

import com.lanmevia.sdk.business.xingyinqing.UrlHandler
import com.lanmevia.sdk.helper.dialog.BaseDialog

object ExternalLinkHandler {

    /**
     * Opens [url] through the registered [UrlHandler.current] when it handles it;
     * otherwise shows it in a local BaseDialog.
     */
    fun openExternalUrl(isFullScreen: Boolean, url: String, fallbackArgs: Any? = null) {
        // Only an explicit true counts as handled; a null handler or a false result falls through
        // to the dialog.
        if (UrlHandler.current?.open(isFullScreen, url, fallbackArgs) == true) return
        BaseDialog(null, "", isFullScreen)
            .withUrl(url, fallbackArgs)
            .show()
    }
}
