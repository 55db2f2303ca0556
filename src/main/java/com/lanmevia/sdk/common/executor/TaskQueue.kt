package com.lanmevia.sdk.common.executor

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * A worker thread that runs its tasks one at a time, in the order they come due.
 *
 * @param name name of the worker thread.
 */
class TaskQueue(name: String) {
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, name) }

    fun post(task: () -> Unit) {
        worker.execute(task)
    }

    fun postDelayed(delay: Duration, task: () -> Unit) {
        worker.schedule(task, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }
}
