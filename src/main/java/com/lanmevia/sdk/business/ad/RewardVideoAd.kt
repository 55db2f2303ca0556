/*
 * Wires the rewarded video ad type "6" into the event system. It preloads on the preload event,
 * but only after Init, and shows on the show event, with loading and showing handled by AdBase.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec

class RewardVideoAd : AdBase(
    "6",
    BusinessEvent.AdRewardPreload.ordinal,
    BusinessEvent.AdRewardShow.ordinal
), EventModule {
    /**
     * A new list is built on each read; the preload binding waits on the Init event.
     */
    override fun getEventBindings(): List<EventRule<*, *>> =
        listOf(
            EventBinding(
                BusinessEvent.AdRewardPreload.ordinal,
                this::callPreload
            ).dependsOn(BusinessEvent.Init.ordinal),
            EventBinding(BusinessEvent.AdRewardShow.ordinal, this::onShow),
        )

    /**
     * Providers whose showLoader is null are skipped.
     */
    override val preloadPlatforms: List<AdLoader>
        get() = AdProviders.providers.mapNotNull {
            it.showLoader
        }
    override fun getSubscriptions(): List<EventSpec<*>> =
        emptyList()

    // Nothing to set up on the queue.
    override fun registerEvents(queue: EventQueue) {
    }
}
