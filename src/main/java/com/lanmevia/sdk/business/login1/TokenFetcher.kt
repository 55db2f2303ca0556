/*
 * Requests a token from the server and reports the outcome through EventBus under the caller's
 * callbackId. Null is posted in three cases: the session's region is known, the request fails,
 * or the response has no "content" object. Otherwise the content fields are copied into a
 * TokenData and posted.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.util.getLong
import com.lanmevia.sdk.common.util.getObject
import com.lanmevia.sdk.common.util.getString

class TokenFetcher {

    fun requestToken(taskId: Int, callbackId: Int) {
        if (SdkRuntime.loginManager.hasRegionCode()) {
            EventBus.post(callbackId, null)
            return
        }

        val request = HttpRequest(
            method = "POST",
            url = SdkRuntime.buildBaseUrl("/sdk/user/token"),
            taskId = taskId
        )

        HttpClient.send(request, emptyMap(), 7) { error, response, _ ->
            if (error != null) {
                EventBus.post(callbackId, null)
                return@send
            }

            val content = response!!.json()!!.getObject("content")
                ?: run {
                    EventBus.post(callbackId, null)
                    return@send
                }

            // Missing fields fall back to an empty string or 0, so a partial response still yields
            // a TokenData rather than null.
            val data = TokenData(
                region = content.getString("api_region") ?: "",
                country = content.getString("country") ?: "",
                customToken = content.getString("firebase_custom_token") ?: "",
                time = content.getLong("time") ?: 0L
            )

            EventBus.post(callbackId, data)
        }
    }

    data class TokenData(
        val region: String,
        val country: String,
        val customToken: String,
        val time: Long
    )
}
