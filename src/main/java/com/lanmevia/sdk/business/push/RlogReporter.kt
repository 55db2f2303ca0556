/*
 * Builds an rlog event from device, app and user fields, turns it into JSON, encodes it and sends
 * it in a single GET to the app event endpoint.
 */
package com.lanmevia.sdk.business.push

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpEncoder
import com.lanmevia.sdk.common.util.JsonUtil

/**
 * rlog 上报：端点 path 与 query 参数名固化在这里。
 */
object RlogReporter {
    // 上报端点（path + query 名）。
    const val START_PATH = "/flowsdk/start"
    const val AD_PATH = "/flowsdk/ad"
    const val EVENT_PATH = "/flowsdk/event"
    const val APP_EVENT_PATH = "/flowapp/event"
    /**
     * The same parameter name x is used for the payload by PushEventQueue and PushSender.
     */
    const val DATA_PARAM = "x"

    /** 上报一条 rlog：{di, appid, uid, event, data}，直接 GET 发送，不入队。 */
    fun reportLog(msg: String) {
        // A missing user id becomes an empty string, so the uid key is always present.
        val data = mutableMapOf<String, Any>(
            "di" to mapOf(
                "did" to SdkRuntime.deviceInfo.did,
                "pkgv" to SdkRuntime.deviceInfo.pkgv,
                "os" to SdkRuntime.deviceInfo.os
            ),
            "appid" to SdkRuntime.manager.appId,
            "uid" to (SdkRuntime.loginManager.getUid()?:""),
            "event" to "rlog",
            "data" to mapOf("m" to msg),
        )
        val json = JsonUtil.toJson(data).toString()
        // Encoding is needed because the JSON is spliced into the query string by hand instead of
        // being added as a request parameter.
        val encoded = HttpEncoder.encode(json)
        HttpClient.get(SdkRuntime.buildBaseUrl("$APP_EVENT_PATH?$DATA_PARAM=$encoded"))
    }

}
