package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.util.getObject
import kotlinx.serialization.json.JsonObject

/**
 * The backend's user API: a form POST whose answer is `{"content": {...}}`, as TokenFetcher reads
 * it. The callback runs on the background executor.
 */
internal object UserApi {
    private const val RETRY_TIMES = 3

    /** POSTs [params] to [url]; [cb] gets the answer's "content" object, or null on any failure. */
    fun post(url: String, params: Map<String, Any?>, cb: (JsonObject?) -> Unit) {
        HttpClient.send(HttpRequest("POST", url), params, RETRY_TIMES) { error, response, _ ->
            cb(if (error != null) null else response?.json()?.getObject("content"))
        }
    }
}
