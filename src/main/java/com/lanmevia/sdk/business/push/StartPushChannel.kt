/*
 * The push channel of the start path: registrations and logins, the start of a player's play.
 * One instance serves every dispatch.
 */
package com.lanmevia.sdk.business.push

class StartPushChannel private constructor() :
    PushChannel(RlogReporter.START_PATH, setOf(PushEventType.Reg, PushEventType.Login)) {

    companion object {
        private val instance = StartPushChannel()

        fun channel(): PushChannel = instance
    }
}
