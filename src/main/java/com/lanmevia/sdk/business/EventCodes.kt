/*
 * Holds the numeric event codes: fixed ad callback codes plus three codes computed at startup to
 * sit just past the base events.
 */
package com.lanmevia.sdk.business

object EventCodes {

    // 动态分配

    val allCount = BusinessEvent.allEvents().size

    /**
     * With ten base events these become 11, 12 and 13.
     */
    val firstDynamicCode = BusinessEvent.baseEvents.size + 1
    val secondDynamicCode = BusinessEvent.baseEvents.size + 2
    val thirdDynamicCode = BusinessEvent.baseEvents.size + 3

    const val LOAD_ERROR_CODE       = 6001
    const val SHOW_ERROR_CODE       = 6002
    const val CLOSE_CODE        = 6003
    const val CLICK_CODE        = 6005
    const val REWARD_CODE           = 6006
    const val IMPRESSION_CODE       = 6008
    const val PAUSE_CODE          = 6009
    const val RESUME_CODE       = 10003
    const val TIMEOUT_CODE          = 6010
    const val CANCEL_CODE   = 6011
}
