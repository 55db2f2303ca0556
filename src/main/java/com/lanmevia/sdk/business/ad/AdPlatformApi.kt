/*
 * Describes one ad offer from a loader: its price and its readiness at a given timestamp. It also
 * takes first and second price notices, which do nothing by default.
 */
package com.lanmevia.sdk.business.ad

interface AdPlatformApi {
    val platform: AdLoader

    val price: Double

    fun isReady(ts: Long): Boolean

    /**
     * By default, an offer can be shown exactly when isReady returns true for the same timestamp.
     */
    fun canShow(ts: Long): Boolean {
        return isReady(ts)
    }

    /**
     * By default, placementId and platformName both return the loader's name.
     */
    val placementId: String
        get() = platform.loaderName

    val platformName: String
        get() = platform.loaderName

    // No-op by default.
    fun setFirstPrice(cpm: Double, firstName: String) {
    }

    // No-op by default.
    fun setSecondPrice(cpm: Double, secondName: String) {
    }
}
