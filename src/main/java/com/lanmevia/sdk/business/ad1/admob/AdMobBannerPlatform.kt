/*
 * Google AdMob banners: a pad is an AdView with a banner loaded, bound by adding it to the slot.
 */
package com.lanmevia.sdk.business.ad1.admob

import com.google.android.gms.ads.AdView
import com.lanmevia.sdk.business.ad.AdPad
import com.lanmevia.sdk.business.ad.AdPlatform
import com.lanmevia.sdk.business.ad.Slot
import com.lanmevia.sdk.common.ActivityHolder

class AdMobBannerPlatform : AdPlatform() {
    override val name: String get() = "admob"
    override val union: String get() = "admob"

    override fun fetchPad(callback: (AdPad?, Throwable?) -> Unit) {
        val view = AdView(ActivityHolder.appContext()!!)
        view.loadAd(object : AdView.AdListener {
            override fun onAdLoaded() = callback(Banner(view), null)

            override fun onAdFailedToLoad(error: String) = callback(null, Exception(error))
        })
    }

    override fun attachPad(result: AdPad, slot: Slot) {
        slot.container.addView((result as Banner).view)
    }

    /** Good until its view is on screen. */
    private inner class Banner(val view: AdView) : AdPad(this@AdMobBannerPlatform) {
        override val ecpm: Double get() = view.ecpm
        override val network: String get() = union
        override fun isValid(now: Long): Boolean = view.parent == null
    }
}
