/*
 * Loads and shows one full-screen format of AppLovin MAX. The ad unit id is the manifest meta-data
 * lanmevia_ad_max_<format>, e.g. lanmevia_ad_max_rewarded. getInstance() is the app-open loader.
 */
package com.lanmevia.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.lanmevia.sdk.business.ad.AdIdentifier
import com.lanmevia.sdk.business.ad.AdLoader
import com.lanmevia.sdk.business.ad.AdPlacement
import com.lanmevia.sdk.business.ad.AdPlatformApi
import com.lanmevia.sdk.business.ad.AdShowTask
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.helper.ResourceHelper

class MaxAdLoader(private val format: MaxAd.Format) : AdLoader() {
    override val loaderName: String get() = NAME
    override val networkName: String get() = NAME

    override fun fetch(callback: (resource: AdPlatformApi?, throwable: Throwable?) -> Unit) {
        val unitId = ResourceHelper.getMetaData("lanmevia_ad_max_${format.name.lowercase()}")
        MaxAd.load(unitId, format, object : MaxAd.LoadListener {
            override fun onAdLoaded(ad: MaxAd) = callback(Offer(ad), null)

            override fun onAdLoadFailed(adUnitId: String, error: String) =
                callback(null, Exception(error))
        })
    }

    /** Shows the offer's ad; its display, reward, click and close reach the show task. */
    override fun doShow(ad: AdIdentifier, pad: AdPlatformApi, listener: AdShowTask) {
        val maxAd = (pad as Offer).ad
        val placement = Placement(maxAd, listener.pname)
        maxAd.show(ActivityHolder.activity, object : MaxAd.ShowListener {
            override fun onAdDisplayed(ad: MaxAd) {
                listener.onShow(placement)
                listener.reportImpression(placement)
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: String) =
                listener.onShowError(Exception(error))

            override fun onAdClicked(ad: MaxAd) = listener.reportClick(placement)

            override fun onUserRewarded(ad: MaxAd) = listener.postReward()

            override fun onAdHidden(ad: MaxAd) = listener.postClose()
        })
    }

    private inner class Offer(val ad: MaxAd) : AdPlatformApi {
        override val platform: AdLoader get() = this@MaxAdLoader
        override val price: Double get() = ad.ecpm
        override fun isReady(ts: Long): Boolean = ad.isReady
    }

    /** The shown ad as reported: its unit, the game's placement name and its eCPM. */
    private inner class Placement(ad: MaxAd, override val placement: String) :
        AdPlacement(this@MaxAdLoader) {
        override val unitId: String = ad.adUnitId
        override val ecpmFloor: Double = ad.ecpm
    }

    companion object {
        private const val NAME = "max"
        private val appOpen by lazy { MaxAdLoader(MaxAd.Format.APP_OPEN) }

        fun getInstance(): MaxAdLoader = appOpen
    }
}
