/*
 * Base of the full-screen ad modules (reward, interstitial, app open) for one ad type code.
 * callPreload loads every loader of preloadPlatforms and answers the preload event with 1 when one
 * of them holds an ad. onShow shows the best-priced loaded ad, loading first when none is ready,
 * and tracks the show in showingAds until it closes, fails or times out.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.codeOnly
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.util.DebugUtil

abstract class AdBase(
    val adType: String,
    private val preloadEvent: Int,
    private val showEvent: Int,
) {
    /** A show in progress: the game's callback, and whether the ad was displayed. */
    class Pending(val callback: (Int, String, String) -> Unit, var shown: Boolean)

    protected val logger = TaggedLogger(this::class)

    /** The shows in progress by ad id. */
    private val showingAds = mutableMapOf<String, Pending>()

    /** The loaders this module loads and shows from. */
    abstract val preloadPlatforms: List<AdLoader>

    /** Called when a loaded ad is about to be shown; true stops the show there. */
    open fun onAdStop(ad: AdIdentifier, options: VideoAdShowOptions): Boolean = false

    protected fun callPreload(eventCode: Int, data: Any?, context: EventHandlerContext) {
        load(AdIdentifier(adType)) { loaded ->
            if (loaded) {
                EventBus.post(preloadEvent, 1, LoginError.Success.ordinal, "")
            } else {
                EventBus.post(preloadEvent, 0, LoginError.AdFail.ordinal, "")
            }
        }
    }

    protected open fun onShow(eventCode: Int, options: VideoAdShowOptions, context: EventHandlerContext) {
        logger.debug { "onShow,event=$showEvent,pname=${options.pname}" }
        val ad = AdIdentifier(adType)
        if (show(ad, options)) {
            return
        }
        load(ad) {
            if (!show(ad, options)) {
                options.callBack(0, LoginError.AdFail.codeOnly(), "")
            }
        }
    }

    /** Loads every loader (each shares a load already running); done gets whether one succeeded. */
    private fun load(ad: AdIdentifier, done: (Boolean) -> Unit) {
        val loaders = preloadPlatforms
        if (loaders.isEmpty()) {
            done(false)
            return
        }
        var left = loaders.size
        var loaded = false
        loaders.forEach {
            it.loadPad(DebugUtil.now(), ad) { _, success ->
                loaded = loaded || success == 1
                if (--left == 0) done(loaded)
            }
        }
    }

    /**
     * Shows the best-priced loaded ad; false when none is loaded. With keepOpen the loader starts
     * loading the next ad at once.
     */
    private fun show(ad: AdIdentifier, options: VideoAdShowOptions): Boolean {
        val now = DebugUtil.now()
        val pads = mutableListOf<AdPlatformApi>()
        preloadPlatforms.forEach { it.collectPads(now, pads) }
        val pad = pads.maxByOrNull { it.price } ?: return false
        if (onAdStop(ad, options)) {
            return true
        }
        val loader = pad.platform
        showingAds[ad.adId] = Pending(options.callBack, false)
        val task = AdShowTask(logger, showingAds, loader, ad, options.pname)
        task.startTimeout()
        loader.show(ad, pad, task)
        if (options.keepOpen) {
            loader.loadPad(now, AdIdentifier(adType), null)
        }
        return true
    }
}
