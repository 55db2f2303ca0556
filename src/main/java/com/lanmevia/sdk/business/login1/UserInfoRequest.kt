package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.util.getObject
import com.lanmevia.sdk.common.util.getString

/**
 * Asks the backend for a user's region. The answer goes to the caller's callbackId once: a
 * LoginInfo of the content's api_region and country, or null when the request fails.
 */
class UserInfoRequest {

    fun request(uid: String, params: Map<String, Any?>, taskId: Int, callbackId: Int) {
        val request = HttpRequest(
            method = "POST",
            url = SdkRuntime.buildUserUrl("/sdk/user/info"),
            taskId = taskId
        )
        HttpClient.send(request, params + ("uid" to uid), 3) { error, response, _ ->
            val content = if (error == null) response?.json()?.getObject("content") else null
            val info = content?.let { LoginInfo(it.getString("api_region"), it.getString("country")) }
            EventBus.post(callbackId, info, true)
        }
    }
}
