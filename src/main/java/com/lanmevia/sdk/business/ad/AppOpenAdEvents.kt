/*
 * Drives app-open ads through a small state machine on top of AdBase. onShow records the
 * caller's callback and marks a show in progress; a stop event before the ad finishes answers that
 * callback with a stop error, and onAdStop then reports open_stop instead of the normal
 * completion. Preload waits on the Init event.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.ErrorMessages
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.ad1.max.MaxAdLoader
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.event.EventBinding

/**
 * App Open [slot=1]
 */
internal class AppOpenAdEvents() : AdBase(
    adType = "1",
    preloadEvent = BusinessEvent.AdAppOpenPreload.ordinal,
    showEvent = BusinessEvent.AdAppOpenShow.ordinal
), EventModule {

    /**
     * 0 is idle, 1 is showing with a pending callback, 2 is stopped after the callback got the
     * stop error.
     */
    private var state = 0
    private var pendingCallback: ((Int, String, String) -> Unit)? = null

    override fun onShow(eventCode: Int, options: VideoAdShowOptions, context: EventHandlerContext) {
        state = 1
        pendingCallback = options.callBack
        // A show that fails ends the pending one, and after a stop its answer was already given.
        val callback = options.callBack
        options.callBack = { code, message, data ->
            if (state == 1) {
                state = 0
                pendingCallback = null
                callback(code, message, data)
            }
        }
        super.onShow(eventCode, options, context)
    }

    /**
     * Acts only while a show is pending, so a repeated or late stop event does nothing.
     */
    private fun onAppOpenStop(eventCode: Int, payload: Any?, context: EventHandlerContext) {
        if (state == 1) {
            pendingCallback!!.invoke(0, ErrorMessages.message(LoginError.AdAppOpenStop), "")
            state = 2
            pendingCallback = null
        }
    }

    /**
     * In state 2 it reports open_stop and returns true, leaving the state at 2. Otherwise it swaps
     * in a logging-only callback, answers the pending one with success code 1, and returns to
     * idle.
     */
    override fun onAdStop(ad: AdIdentifier, options: VideoAdShowOptions): Boolean {
        if (state == 2) {
            AdReporter.reportAdEvent("open_stop", ad, MaxAdLoader.getInstance().loaderName, MaxAdLoader.getInstance().networkName, mutableMapOf())
            return true
        }
        options.callBack = { _, _, _ -> logger.debug { "interceptOnShowPreload AppOpenAd fake callback" } }
        pendingCallback?.invoke(1, ErrorMessages.message(LoginError.Success), "")
        state = 0
        pendingCallback = null
        return false
    }

    override fun registerEvents(queue: EventQueue) {}

    /**
     * Preload is gated on Init, while show and stop are handled as they arrive.
     */
    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.AdAppOpenPreload.ordinal, ::callPreload)
            .dependsOn(BusinessEvent.Init.ordinal),
        EventBinding(BusinessEvent.AdAppOpenShow.ordinal, ::onShow),
        EventBinding(BusinessEvent.AdAppOpenStop.ordinal, ::onAppOpenStop),
    )

    override val preloadPlatforms: List<AdLoader> get() = listOf(MaxAdLoader.getInstance())

    override fun getSubscriptions(): List<EventSpec<*>> = listOf()
}
