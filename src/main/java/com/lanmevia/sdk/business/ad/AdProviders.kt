/*
 * Lists the ad types in order, Max then AdMob, and always hands out the Max loader as the main
 * one.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.ad1.admob.AdMobAdType
import com.lanmevia.sdk.business.ad1.max.MaxAdLoader
import com.lanmevia.sdk.business.ad1.max.MaxAdType

internal object AdProviders {

    val providers = listOf<AdType>(
        MaxAdType.instance,
        AdMobAdType.instance
        ,
    )

    fun getMainProvider() : AdLoader = MaxAdLoader.getInstance()

}
