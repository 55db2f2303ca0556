/*
 * Wires interstitial ads into the event system. The base class receives type code "3" and the ids
 * of the preload and show events. getEventBindings binds preload to callPreload, chained with
 * dependsOn on Init, and show to onShow. preloadPlatforms collects each union provider's loader
 * and drops providers that have none. No queue setup or specs are added.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec

class InterAdModule : AdBase("3", BusinessEvent.AdInterPreload.ordinal, BusinessEvent.AdInterShow.ordinal), EventModule {
    override fun registerEvents(queue: EventQueue) {
    }

    override fun getEventBindings(): List<EventRule<*, *>> {
        return listOf(
            EventBinding(
                BusinessEvent.AdInterPreload.ordinal,
                ::callPreload
            ).dependsOn(BusinessEvent.Init.ordinal),
            EventBinding(
                BusinessEvent.AdInterShow.ordinal,
                ::onShow
            )
        )
    }

    override val preloadPlatforms: List<AdLoader>
        get() = AdProviders.providers.mapNotNull { it.loader }

    override fun getSubscriptions(): List<EventSpec<*>> {
        return emptyList()
    }
}
