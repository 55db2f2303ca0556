/*
 * A hook the game can register to open external URLs its own way (ExternalLinkHandler asks it
 * first and shows its own dialog only when the hook does not take the URL).
 */
package com.lanmevia.sdk.business.xingyinqing

interface UrlHandler {

    /**
     * Opens [url], full screen when [isFullScreen]; [args] is passed on as the caller gave it.
     * Returns true when the URL was taken.
     */
    fun open(isFullScreen: Boolean, url: String, args: Any?): Boolean

    companion object {
        /** The registered handler, or null while none is. */
        @Volatile
        var current: UrlHandler? = null
    }
}
