/*
 * Identifies one ad request by its type and an id, which comes from IdGenerator by default. It
 * builds a caret-joined key from device ids, user id and ad id.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.SdkRuntime

class AdIdentifier(override val adType: String, id: String = IdGenerator.nextId()) :
    AdUnit {
    override val adId: String = id

    /**
     * Example: did "d1", null faid, oaid "o1", no user and adId "a7" give "d1^^o1^^a7".
     */
    fun buildKey(): String {
        // Missing ids are kept as empty parts so positions stay fixed
        return listOf(
            SdkRuntime.deviceInfo.did,
            SdkRuntime.deviceInfo.faid ?: "",
            SdkRuntime.deviceInfo.oaid ?: "",
            SdkRuntime.loginManager.getUid() ?: ""
        )
            .plus(adId).joinToString("^")
    }
}
