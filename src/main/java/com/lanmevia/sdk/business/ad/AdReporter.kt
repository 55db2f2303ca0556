/*
 * Reports ad revenue and clicks twice: once as a raw "/flowsdk/ad" event through EventPusher and
 * once as a typed push event through PushEventDispatcher. Both entry points build a data map and
 * pass it to reportAdEvent, which stamps the ad's type and id on it before posting.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.push.PushEventDispatcher
import com.lanmevia.sdk.business.push.PushEventType
import com.lanmevia.sdk.business.push.PushParamKey
import com.lanmevia.sdk.common.util.formatDecimal

internal object AdReporter {

    /**
     * Turns an ad type code into a format name for push events; an unlisted code sends an empty
     * string.
     */
    private val adTypeNames = mapOf(
        "6" to "rewarded_video",
        "3" to "interstitial",
        "4" to "banner",
        "1" to "app_open"
    )

    fun reportRevenue(ad: AdUnit, pad: AdInfo, pname: String) {
        // Formatted once here for the raw event, while the push event below takes the unformatted
        // number.
        val eCpm = pad.ecpmFloor.formatDecimal(4)
        reportAdEvent(
            "revenue", ad,
            pad.appId, pad.networkName,
            mutableMapOf(
                "pname" to pname,
                "runion" to pad.unitId,
                "rcode" to pad.currency,
                "recpm" to eCpm,
                "precision" to pad.placement,
                "currency" to pad.source
            ),
        )
        // Value divides the per-thousand eCPM figure by 1000, so an eCPM of 2.5 sends 0.0025.
        PushEventDispatcher.dispatch(
            PushEventType.AdRevenue, mapOf(
                PushParamKey.AdPlatform to pad.appId,
                PushParamKey.AdSource to pad.unitId,
                PushParamKey.AdFormat to (adTypeNames[ad.adType] ?: ""),
                PushParamKey.AdUnitName to pad.networkName,
                PushParamKey.AdPrecision to pad.placement,
                PushParamKey.AdPlacement to pad.currency,
                PushParamKey.Value to (pad.ecpmFloor / 1000),
                PushParamKey.Currency to (pad.source ?: ""),
            )
        )
    }

    fun reportClick(ad: AdUnit, pad: AdInfo, pname: String) {
        reportAdEvent(
            "click", ad,
            pad.appId, pad.networkName,
            mutableMapOf("pname" to pname
            , "runion" to pad.unitId
            , "rcode" to pad.currency),
        )
        PushEventDispatcher.dispatch(
            PushEventType.AdClick, mapOf(
                PushParamKey.AdPlatform to pad.appId,
                PushParamKey.AdFormat to (adTypeNames[ad.adType] ?: ""),
                PushParamKey.AdUnitName to pad.networkName
            )
        )
    }

    /**
     * Writes adtype and id into the caller's map in place, so a key of either name passed in is
     * overwritten; the app id goes out through toUnionId under union and the network name under
     * code.
     */
    fun reportAdEvent(
        event: String,
        ad: AdUnit,
        appId: String?,
        networkName: String?,
        data: MutableMap<String, String?>,
    ) {
        data["adtype"] = ad.adType
        data["id"] = (ad.adId)
        SdkRuntime.pushClient.post(
            "/flowsdk/ad",
            mapOf(
                "union" to appId.toUnionId(),
                "code" to networkName,
                "event" to event,
                "data" to data
            )
        )
    }
}
