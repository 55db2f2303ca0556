/*
 * Google AdMob as an ad type: banners only, so it has no interstitial or rewarded loader. It is
 * off unless the init config sets ad_admob_enable to "1".
 */
package com.lanmevia.sdk.business.ad1.admob

import com.lanmevia.sdk.business.ad.AdLoader
import com.lanmevia.sdk.business.ad.AdPlatform
import com.lanmevia.sdk.business.ad.AdType
import com.lanmevia.sdk.common.util.DebugUtil

class AdMobAdType private constructor() : AdType() {
    override val typeName = "admob"
    override val platform: AdPlatform = AdMobBannerPlatform()
    override val loader: AdLoader? = null
    override val showLoader: AdLoader? = null

    /** Loads a banner pad. */
    override fun preload(supplement: Int) = platform.loadPad(DebugUtil.now())

    companion object {
        val instance = AdMobAdType()
    }
}
