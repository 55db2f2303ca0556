/*
 * Tracks one ad show from start to close and reports its events through AdReporter. Platform
 * callbacks enter through onShow, postReward, postClose or onShowError, and the state changes they
 * trigger are queued on TaskExecutor. The shared showingAds map holds one pending entry per ad id.
 * Whichever of close, show failure or timeout comes first removes that entry, so its callback runs
 * at most once.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SessionState
import com.lanmevia.sdk.business.codeOnly
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.util.DebugUtil
import kotlin.time.Duration.Companion.seconds

class AdShowTask(
    private val logger: TaggedLogger,
    private val showingAds: MutableMap<String, AdBase.Pending>,
    val platform: AdLoader,
    val ad: AdIdentifier,
    val pname: String
) {
    /**
     * Taken at construction; onClose reports the time since then as spent, e.g. a start of 1000
     * and a close at 31000 give "30000".
     */
    private val startTime: Long = DebugUtil.now()
    /**
     * Set by setPad once a show is confirmed; if the ad never showed it stays null, and the close
     * report then sends null unit and currency.
     */
    private var pad: AdPlacement? = null
    /**
     * Set only by onReward; it picks the "got" flag and, for type "6", whether the callback
     * reports success or reward failure.
     */
    var rewarded = false

    private fun onClose() {
        logger.debug { "onClose-$platform" }
        AdReporter.reportAdEvent(
            "play", ad, platform.loaderName, platform.networkName, mutableMapOf(
                "pname" to pname,
                "runion" to pad?.unitId,
                "rcode" to pad?.currency,
                "spent" to (DebugUtil.now() - startTime).toString(),
                "got" to if (rewarded) "1" else "0"
            )
        )
        // remove returns null if a failure or timeout already took the entry, so no callback fires
        // twice.
        showingAds.remove(ad.adId)?.callback?.also {
            // "6" is the ad type used by RewardVideoAd
            if (ad.adType == "6") {
                if (rewarded) {
                    it(1, LoginError.Success.codeOnly(), "")
                    // The current session is reset only after a rewarded close of a type "6" ad.
                    SessionState.instance.current().reset()
                } else {
                    it(0, LoginError.AdRewardFail.codeOnly(), "")
                }
            } else {
                it(1, LoginError.Success.codeOnly(), "")
            }
        }
    }

    private fun onReward() {
        logger.debug { "onReward-$platform" }

        rewarded = true
        // Marking the entry as shown stops startTimeout from failing this show.
        if (showingAds.containsKey(ad.adId)) {
            showingAds[ad.adId]?.shown = true
        }
    }

    private fun onShowFail() {
        showingAds.remove(ad.adId)?.callback?.invoke(0, LoginError.AdFail.codeOnly(), "")
    }

    fun reportClick(pad: AdPlacement) {
        AdReporter.reportClick(
            ad, pad, pname
        )
    }

    fun onShow(pad: AdPlacement) {
        logger.debug { "onShow,$platform" }
        AdReporter.reportAdEvent(
            "view",
            ad,
            platform.loaderName,
            platform.networkName,
            mutableMapOf("pname" to pname, "runion" to pad.unitId, "rcode" to pad.currency)
        )
        // The view report goes out at once, but the state change runs on the executor, like the
        // close, reward and failure changes.
        TaskExecutor.post {
            setPad(pad)
        }
    }

    fun onShowError(error: Throwable) {
        logger.debug { "onShowFail,$platform,error=${error.message}" }
        AdReporter.reportAdEvent(
            "error",
            ad,
            platform.loaderName,
            platform.networkName,
            mutableMapOf("msg" to "show fail,${error.message}", "event" to "view")
        )
        TaskExecutor.post {
            onShowFail()
        }
    }

    fun postReward() {
        TaskExecutor.post {
            onReward()
        }
    }

    fun postClose() {
        TaskExecutor.post {
            onClose()
        }
    }

    fun reportImpression(pad: AdPlacement) {
        AdReporter.reportRevenue(
            ad, pad, pname
        )
    }

    fun setPad(pad: AdPlacement) {
        this.pad = pad
        if (showingAds.containsKey(ad.adId)) {
            showingAds[ad.adId]?.shown = true
        }
    }

    fun startTimeout() {
        // After 180 seconds, fails the show only if its entry is still present and was never
        // marked shown.
        TaskExecutor.runDelayed(180.0.seconds) {
            // A missing entry yields null, which is not equal to false, so a show that already
            // closed or failed is left alone.
            if (showingAds[ad.adId]?.shown == false) {
                AdReporter.reportAdEvent(
                    "error", ad, platform.loaderName, platform.networkName, mutableMapOf(
                        "msg" to "show timeout,180"
                    )
                )
                showingAds.remove(ad.adId)?.callback?.invoke(0, LoginError.Timeout.codeOnly(), "")
            }
        }
    }
}
