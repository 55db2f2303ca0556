/*
 * Fills AdInfo's app and network names from its loader; source is always USD.
 */
package com.lanmevia.sdk.business.ad

abstract class AdPlacement(val platform: AdLoader) : AdInfo {
    override val appId: String
        get() = platform.loaderName

    override val networkName: String
        get() = platform.networkName

    override val source: String
        get() = "USD"
}
