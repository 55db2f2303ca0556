/*
 * AppLovin MAX as an ad type: banners, interstitials and rewarded videos. It is on unless the init
 * config sets ad_max_disable to "1"; while off it offers no loaders.
 */
package com.lanmevia.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.lanmevia.sdk.business.ad.AdLoader
import com.lanmevia.sdk.business.ad.AdPlatform
import com.lanmevia.sdk.business.ad.AdType
import com.lanmevia.sdk.common.util.DebugUtil

class MaxAdType private constructor() : AdType() {
    override val typeName = "max"
    override val isDefaultEnabled = true
    override val platform: AdPlatform = MaxBannerPlatform()
    private val interLoader = MaxAdLoader(MaxAd.Format.INTERSTITIAL)
    private val rewardLoader = MaxAdLoader(MaxAd.Format.REWARDED)
    override val loader: AdLoader? get() = interLoader.takeIf { isEnabled() }
    override val showLoader: AdLoader? get() = rewardLoader.takeIf { isEnabled() }

    /** Loads a banner pad. */
    override fun preload(supplement: Int) = platform.loadPad(DebugUtil.now())

    companion object {
        val instance = MaxAdType()
    }
}
