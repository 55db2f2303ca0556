package com.lanmevia.sdk.common.executor

import kotlin.time.Duration

/**
 * Runs [task] on [queue], one run at a time, and runs it again after [delay] when a run fails.
 *
 * A run ends with a result code: the one [task] returns, or, when it returns null, the one passed
 * later to schedule(result). 1: nothing left to do, stop; 2: failed, run again after [delay];
 * 3: done, run again at once for the next piece of work.
 *
 * Every state change happens on the queue's thread, so no locking is needed.
 */
class RetryExecutor(
    private val delay: Duration,
    private val queue: TaskQueue,
    private val task: () -> Int?,
) {
    // A run is queued or waiting for its result.
    private var busy = false
    // Set when a run was asked for while busy: whether it may wait for [delay].
    private var again: Boolean? = null

    /** Asks for a run, now or after [delay]; while busy, one more run follows the current one. */
    fun schedule(delayed: Boolean = false) {
        queue.post { request(delayed) }
    }

    /** Ends the current run with [result] (1, 2 or 3, see the class comment). */
    fun schedule(result: Int) {
        queue.post { finish(result) }
    }

    private fun request(delayed: Boolean) {
        if (busy) {
            // A request for an immediate run wins over a delayed one.
            again = delayed && again != false
            return
        }
        busy = true
        if (delayed) {
            queue.postDelayed(delay, ::run)
        } else {
            queue.post(::run)
        }
    }

    private fun run() {
        task()?.let(::finish)
    }

    private fun finish(result: Int) {
        busy = false
        val next = when (result) {
            2 -> true
            3 -> false
            else -> again
        }
        again = null
        next?.let(::request)
    }
}
