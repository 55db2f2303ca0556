package com.lanmevia.sdk.business

import com.lanmevia.sdk.common.util.DebugUtil

/** The player's current play session, which a rewarded ad close starts anew. */
class SessionState private constructor() {

    /** A session, started at [startedAt] (milliseconds). */
    class Session {
        @Volatile
        var startedAt: Long = DebugUtil.now()
            private set

        /** Starts the session again from now. */
        fun reset() {
            startedAt = DebugUtil.now()
        }
    }

    private val session = Session()

    fun current(): Session = session

    companion object {
        val instance = SessionState()
    }
}
