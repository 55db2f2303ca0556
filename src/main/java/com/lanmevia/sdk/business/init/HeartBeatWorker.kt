/*
 * The reports of the push heartbeat, which PushHeartBeatManager schedules: a start when a session
 * begins (init, a return to the foreground, a role entering the game) and a pulse every 60 seconds
 * while the game stays in the foreground. Each carries the role that the login session holds,
 * under the keys that Lanmevia_SDK.pushRoleData uses: rid roleId, rnm roleName, sid serverId.
 */
package com.lanmevia.sdk.business.init

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.push.RlogReporter

class HeartBeatWorker private constructor() {
    companion object {
        /** Reports a session start to the start path; [resumed] tells a return to the foreground. */
        fun start(resumed: Boolean) {
            SdkRuntime.pushClient.post(
                RlogReporter.START_PATH,
                mapOf("event" to "start", "data" to roleData() + ("resume" to resumed))
            )
        }

        /** Reports that the game is still in the foreground. */
        fun pulse() {
            SdkRuntime.pushClient.push("heartbeat", roleData())
        }

        private fun roleData(): Map<String, Any?> = SdkRuntime.loginManager.let {
            mapOf("rid" to it.getRoleId(), "rnm" to it.getRoleName(), "sid" to it.getServerId())
        }
    }
}
