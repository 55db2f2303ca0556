/*
 * AppLovin MAX banners: a pad is a loaded banner ad, bound by adding its view to the slot. The ad
 * unit id is the manifest meta-data lanmevia_ad_max_banner.
 */
package com.lanmevia.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.lanmevia.sdk.business.ad.AdPad
import com.lanmevia.sdk.business.ad.AdPlatform
import com.lanmevia.sdk.business.ad.Slot
import com.lanmevia.sdk.helper.ResourceHelper

class MaxBannerPlatform : AdPlatform() {
    override val name: String get() = "max"
    override val union: String get() = "max"

    override fun fetchPad(callback: (AdPad?, Throwable?) -> Unit) {
        val unitId = ResourceHelper.getMetaData("lanmevia_ad_max_banner")
        MaxAd.load(unitId, MaxAd.Format.BANNER, object : MaxAd.LoadListener {
            override fun onAdLoaded(ad: MaxAd) = callback(Banner(ad), null)

            override fun onAdLoadFailed(adUnitId: String, error: String) =
                callback(null, Exception(error))
        })
    }

    override fun attachPad(result: AdPad, slot: Slot) {
        slot.container.addView((result as Banner).ad.createView(slot.container.context))
    }

    private inner class Banner(val ad: MaxAd) : AdPad(this@MaxBannerPlatform) {
        override val ecpm: Double get() = ad.ecpm
        override val network: String get() = union
        override fun isValid(now: Long): Boolean = ad.isReady
    }
}
