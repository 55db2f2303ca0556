/*
 * Sends the SDK's and the game's events to the backend (SdkRuntime.pushClient). An event is one
 * JSON object: the caller's value (usually "event" and "data") after the common fields "di" (the
 * device info), "appid", "uid" (the signed-in user, "" before login) and "ts" (when it happened,
 * in milliseconds). It goes out as parameter x of a GET to its path. Events of /flowapp/ paths
 * queue in the app_log table and all others in sdk_log: a queued event is stored first and resent
 * after failures until the backend takes it (PushEventQueue). Rows left from earlier launches are
 * sent again when the pusher is created.
 */
package com.lanmevia.sdk.business.push

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.executor.TaskQueue
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.util.DebugUtil
import com.lanmevia.sdk.common.util.JsonUtil

class EventPusher {
    private val workQueue = TaskQueue("lanmevia-push")
    private val sdkQueue = PushEventQueue(PushEventQueue.SDK_LOG_TABLE, workQueue)
    private val appQueue = PushEventQueue(PushEventQueue.APP_LOG_TABLE, workQueue)

    init {
        sdkQueue.flush()
        appQueue.flush()
    }

    /**
     * Sends [value] to [uri]. With [retryTimes] 0 the event goes through the queue. Otherwise it is
     * sent at once, resent at most [retryTimes] times when the failure is one worth resending, and
     * queued when it still fails. [errorLimit] keeps a failed send out of the error log (the
     * game's own events), as the queue resends it anyway.
     */
    fun post(uri: String, value: Map<String, Any?>, errorLimit: Boolean = false, retryTimes: Int = 0) {
        val data = JsonUtil.toJson(
            mapOf(
                "di" to SdkRuntime.deviceInfo,
                "appid" to SdkRuntime.manager.appId,
                "uid" to (SdkRuntime.loginManager.getUid() ?: ""),
                "ts" to DebugUtil.now(),
            ) + value
        ).toString()
        val queue = if (uri.startsWith("/flowapp/")) appQueue else sdkQueue
        if (retryTimes == 0) {
            queue.enqueue(uri, data)
            return
        }
        val request = HttpRequest("GET", SdkRuntime.buildBaseUrl(uri))
        HttpClient.send(request, mapOf(RlogReporter.DATA_PARAM to data), retryTimes) { err, _, _ ->
            if (err != null) {
                if (!errorLimit) Logger2.error(tag = "PushEvent") { "send fail,uri=$uri,err=$err" }
                queue.enqueue(uri, data)
            }
        }
    }

    /** Sends the app event [event] with [data] to the app event path, as [post] does. */
    fun push(event: String, data: Map<String, Any?>, errorLimit: Boolean = false) {
        post(RlogReporter.APP_EVENT_PATH, mapOf("event" to event, "data" to data), errorLimit)
    }
}
