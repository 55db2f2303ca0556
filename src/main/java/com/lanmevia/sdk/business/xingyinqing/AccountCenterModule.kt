/*
 * Handles ShowAccountCenter: opens the account settings screen in the SDK's receiver activity.
 */
package com.lanmevia.sdk.business.xingyinqing

import com.lanmevia.sdk.Lanmevia_ReceiverActivity
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec

/**
 * Has a single binding and takes no subscriptions or queue events.
 */
class AccountCenterModule : EventModule {

    /** The screen acts on the logged-in account, so the event waits for Login. */
    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.ShowAccountCenter.ordinal, ::showAccountCenter)
            .dependsOn(BusinessEvent.Login.ordinal)
    )

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    override fun registerEvents(queue: EventQueue) {
    }

    /**
     * The data is ignored. The event is answered with status 1 and Success as soon as the activity
     * is started, not when the player leaves the screen, so the caller learns nothing about what
     * was done there.
     */
    private fun showAccountCenter(id: Int, data: Any?, ctx: EventHandlerContext) {
        // The screen is launched from the held activity through the receiver activity, with
        // AccountSettingsActivity as the class to show.
        Lanmevia_ReceiverActivity.start(ActivityHolder.activity!!, AccountSettingsActivity::class.java)
        EventBus.post(id, 1, LoginError.Success.ordinal)
    }
}
