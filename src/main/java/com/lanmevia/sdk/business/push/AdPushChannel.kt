/*
 * The push channel of the ad path: ad revenue and ad clicks. One instance serves every dispatch.
 */
package com.lanmevia.sdk.business.push

class AdPushChannel private constructor() :
    PushChannel(RlogReporter.AD_PATH, setOf(PushEventType.AdRevenue, PushEventType.AdClick)) {

    companion object {
        private val instance = AdPushChannel()

        fun channel(): PushChannel = instance
    }
}
