/*
 * The banner ad module. AdBannerInit loads a banner pad on the platform of every enabled ad type.
 * AdBannerShow binds the best-priced loaded pad into a bar at the bottom of the activity's content,
 * with a close button when the request asks for one, and loads the next pad; AdBannerHide or the
 * close button removes the bar. Init and show wait for Init, whose config enables the ad types.
 */
package com.lanmevia.sdk.business.ad1

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.ad.AdPad
import com.lanmevia.sdk.business.ad.AdPlatform
import com.lanmevia.sdk.business.ad.AdProviders
import com.lanmevia.sdk.business.ad.Slot
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.util.DebugUtil
import com.lanmevia.sdk.helper.ResourceHelper

class AdBanner : EventModule {
    /** A banner the game asks for: its placement name, and whether the bar has a close button. */
    class ShowRequest(val pname: String, val closeBtn: Boolean)

    private val logger = TaggedLogger(AdBanner::class)

    /** The bar on screen, or null. */
    private var bar: View? = null

    private val platforms: List<AdPlatform>
        get() = AdProviders.providers.filter { it.isEnabled() }.map { it.platform }

    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.AdBannerInit.ordinal, ::onInit).dependsOn(BusinessEvent.Init.ordinal),
        EventBinding(BusinessEvent.AdBannerShow.ordinal, ::onShow).dependsOn(BusinessEvent.Init.ordinal),
        EventBinding(BusinessEvent.AdBannerHide.ordinal, ::onHide),
    )

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    override fun registerEvents(queue: EventQueue) {}

    private fun onInit(id: Int, data: Any?, ctx: EventHandlerContext) {
        val now = DebugUtil.now()
        platforms.forEach { it.loadPad(now) }
    }

    /** Without a loaded pad nothing shows; the platforms load one for the next request. */
    private fun onShow(id: Int, request: ShowRequest, ctx: EventHandlerContext) {
        val now = DebugUtil.now()
        val pads = mutableListOf<AdPad>()
        platforms.forEach { it.collectPads(now, pads) }
        val pad = pads.maxByOrNull { it.ecpm }
        if (pad == null) {
            logger.debug { "no banner loaded,pname=${request.pname}" }
            platforms.forEach { it.loadPad(now) }
            return
        }
        hide()
        val activity = ActivityHolder.activity!!
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val view = LayoutInflater.from(activity)
            .inflate(ResourceHelper.getLayoutId(activity, "lanmevia_res_ad_banner"), content, false)
        val close = view.findViewById<View>(ResourceHelper.getViewId(activity, "ad_banner_close"))!!
        close.visibility = if (request.closeBtn) View.VISIBLE else View.GONE
        close.setOnClickListener { hide() }
        val slot = view.findViewById<ViewGroup>(ResourceHelper.getViewId(activity, "ad_banner_slot"))!!
        pad.platform.bindPad(pad, Slot(slot))
        content.addView(view)
        bar = view
        logger.debug { "banner shown,pname=${request.pname},${pad.platform}" }
        pad.platform.loadPad(now)
    }

    private fun onHide(id: Int, data: Any?, ctx: EventHandlerContext) {
        hide()
    }

    private fun hide() {
        bar?.let { (it.parent as ViewGroup?)?.removeView(it) }
        bar = null
    }
}
