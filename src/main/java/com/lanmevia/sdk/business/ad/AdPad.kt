/*
 * A loaded ad offer bound to its platform. isCheckValid defaults to isValid, and the win and loss
 * notices do nothing unless overridden.
 */
package com.lanmevia.sdk.business.ad

abstract class AdPad(val platform: AdPlatform) {
    val platformName get() = platform.name
    abstract val ecpm: Double
    abstract val network: String
    abstract fun isValid(now: Long): Boolean

    open fun isCheckValid(now: Long): Boolean {
        return isValid(now)
    }

    open fun notifyWin(networkEcpm: Double, firstName: String) {
    }

    open fun notifyLoss(winEcpm: Double, secondName: String) {
    }
}
