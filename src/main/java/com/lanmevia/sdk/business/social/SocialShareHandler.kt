/*
 * Registers a handler for the SocialShare event that records a "js_share" event and forwards the
 * options to ShareRouter. The router's code is published back on the same event id: 1 becomes
 * success and anything else becomes failure.
 */
package com.lanmevia.sdk.business.social

import com.lanmevia.sdk.Lanmevia_SocialShareOptions
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec

// 社交分享：接收 JS 分享事件并路由系统或 Facebook 分享。
class SocialShareHandler: EventModule {


    private val sharer = ShareRouter()

    /**
     * The binding takes share options in, gives an Int result out and is declared as triggered by
     * Init.
     */
    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding<Lanmevia_SocialShareOptions, Unit>(
            BusinessEvent.SocialShare.ordinal,
            ::callSocialShare
        ).dependsOn(BusinessEvent.Init.ordinal)
    )

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    override fun registerEvents(queue: EventQueue) {

    }

    private fun callSocialShare(id: Int, options: Lanmevia_SocialShareOptions, ctx: EventHandlerContext) {
        SdkRuntime.pushClient.push("js_share", mapOf("tab_a" to options.type))
        sharer.route(options){
            if (it != 1){
                EventBus.post(id, 0, LoginError.Fail.ordinal)
            }else{
                EventBus.post(id, 1, LoginError.Success.ordinal)
            }
        }
    }

}
