package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.common.executor.TaskExecutor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Callbacks waiting for the outcome of the next login: each gets its LoginError ordinal (0 for
 * success) once, on the main thread.
 */
object LoginMessageCallbacks {
    private val callbacks = CopyOnWriteArrayList<(Int) -> Unit>()

    fun registerCallback(fn: (msgId: Int) -> Unit) {
        callbacks.add(fn)
    }

    /** Hands [msgId] to every waiting callback and forgets them. */
    fun dispatch(msgId: Int) {
        val waiting = callbacks.toList()
        callbacks.removeAll(waiting.toSet())
        if (waiting.isEmpty()) return
        TaskExecutor.post {
            waiting.forEach { it(msgId) }
        }
    }
}
