/*
 * One destination of typed push events. A channel reports the event types it takes to its own
 * backend path, as event "push" whose data holds the type under "type" and each parameter under
 * its key, e.g. {"event":"push","data":{"type":"login","user_id":"u1","method":"gg",
 * "reg_time":1700000000}}. Each report is also copied to the debug push admin (PushSender).
 * Types a channel does not take are left out.
 */
package com.lanmevia.sdk.business.push

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.util.JsonUtil

/**
 * @param path  the backend path the channel reports to
 * @param types the event types the channel reports
 */
abstract class PushChannel(private val path: String, private val types: Set<PushEventType>) {

    fun register(map: Map<PushParamKey, Any>) = report(PushEventType.Reg, map)

    fun login(map: Map<PushParamKey, Any>) = report(PushEventType.Login, map)

    fun adRevenue(map: Map<PushParamKey, Any>) = report(PushEventType.AdRevenue, map)

    fun adClick(map: Map<PushParamKey, Any>) = report(PushEventType.AdClick, map)

    private fun report(type: PushEventType, map: Map<PushParamKey, Any>) {
        if (type !in types) return
        val data = LinkedHashMap<String, Any?>()
        data["type"] = type.key
        map.forEach { (k, v) -> data[k.key] = v }
        val value = mapOf("event" to "push", "data" to data)
        SdkRuntime.pushClient.post(path, value)
        PushSender.sendPushData(JsonUtil.toJson(value).toString())
    }
}
