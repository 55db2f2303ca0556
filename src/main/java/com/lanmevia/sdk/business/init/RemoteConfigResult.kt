/*
 * Carries a status code and an optional throttle end time, which defaults to 0.
 */
package com.lanmevia.sdk.business.init

data class RemoteConfigResult(val status: Int, val throttleEndTimeMillis: Long = 0)
