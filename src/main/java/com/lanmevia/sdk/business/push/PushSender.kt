/*
 * Lists the push channels in a fixed order, and forwards push data to a debug admin endpoint when
 * a toast cannot be shown.
 */
package com.lanmevia.sdk.business.push

import com.lanmevia.sdk.business.ToastHelper
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.util.UrlUtil

object PushSender {

    /**
     * Every call builds a new list and new objects for the first two channels; the last two come
     * from their channel() factories.
     */
    fun getPushChannels(): List<PushChannel> {
        return listOf(
            DefaultPushChannel(),
            LegacyPushChannel(),
            AdPushChannel.channel(),
            StartPushChannel.channel()
        )
    }

    fun sendPushData(data: String) {
        // Requires a current activity, because the !! throws when none is held.
        val act = ActivityHolder.activity!!
        if (!ToastHelper.canShow(act)) {
            // An empty debug URL makes the whole call a no-op. When the URL is set, the data
            // travels as query parameter x.
            if (LogConfig.debugPushAdminUrl.isNotEmpty()) {
                val param = mapOf(
                    "x" to data
                )
                val req = HttpRequest("GET", UrlUtil.resolve(LogConfig.debugPushAdminUrl), 3)
                req.addParams(param)
                // The outcome is only logged. Nothing is stored or retried.
                HttpClient.send(req, { err, _ ->
                    if (err != null) {
                        Logger2.error(tag = "debugPushAdmin") { "request fail,err={$err}" }
                    } else {
                        Logger2.debug(tag = "debugPushAdmin") { "request succ" }
                    }
                })
            }
        }
    }
}
