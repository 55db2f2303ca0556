package com.lanmevia.sdk.common.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Exponential delays for repeated failures: 1 s, 2 s, 4 s ... up to 60 s.
 */
class Backoff {
    /** Failures counted so far; set it to 0 after a success to start again from 1 s. */
    var attempts = 0

    /** The delay before the next try, counting one more failure. */
    fun nextDelay(): Duration {
        val delayMs = minOf(BASE_DELAY_MS shl minOf(attempts, MAX_SHIFT), MAX_DELAY_MS)
        attempts++
        return delayMs.milliseconds
    }

    private companion object {
        const val BASE_DELAY_MS = 1000L
        const val MAX_DELAY_MS = 60_000L
        const val MAX_SHIFT = 6
    }
}
