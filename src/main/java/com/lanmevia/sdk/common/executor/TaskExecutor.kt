package com.lanmevia.sdk.common.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.time.Duration

/**
 * Shared executors: a background thread pool, and the main thread through a [Handler] on the
 * main looper. Delayed work runs on the main thread.
 */
object TaskExecutor {
    private val mainHandler = Handler(Looper.getMainLooper())

    private val pool: ExecutorService = Executors.newCachedThreadPool()

    /** Runs [task] on the background pool. */
    fun execute(task: () -> Unit) {
        pool.execute(task)
    }

    /** Queues [task] on the main thread, also when called from it. */
    fun post(task: () -> Unit) {
        mainHandler.post(task)
    }

    /** Runs [task] on the main thread once [delay] has passed. */
    fun runDelayed(delay: Duration, task: () -> Unit) {
        mainHandler.postDelayed(task, delay.inWholeMilliseconds)
    }

    /** The single thread that runs the push heartbeat on a fixed rate. */
    object HeartBeatExecutor {
        val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    }
}
