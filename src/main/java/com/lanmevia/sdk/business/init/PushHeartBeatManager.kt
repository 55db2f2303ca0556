/*
 * Drives a periodic heartbeat from the app's foreground state. It is registered once as activity
 * lifecycle callbacks and counts started activities. When that count falls to zero it pushes a
 * "stop" event and cancels the schedule, and it schedules again when an activity starts.
 * HeartBeatWorker.pulse runs every 60 seconds on the heartbeat executor, and HeartBeatState holds
 * the live future and the delay for the next start. Start and stop lock on that state, and a stop
 * saves the time left so a restart keeps the same rhythm.
 */
package com.lanmevia.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.Logger2
import kotlinx.atomicfu.atomic
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PushHeartBeatManager private constructor() : Application.ActivityLifecycleCallbacks
{
    // Starts false, so the first onActivityStarted does not restart anything; only a stop sets it
    // true, which pairs each stop with one restart.
    private val stopped     = atomic(false)
    @Volatile
    private var startedActivities = 0

    private val heartBeatState = HeartBeatState()

    companion object
    {
        private val instanceLazy: Lazy<PushHeartBeatManager> = lazy { PushHeartBeatManager() }

        fun getInstance(): PushHeartBeatManager = instanceLazy.value

        // Counts created minus destroyed activities, while startedActivities follows which
        // activities are visible.
        val activityCount = atomic(0)

        private val registered = atomic(false)

        fun register(app: Application)
        {
            // The flag makes repeated calls register the callbacks only once.
            if (registered.compareAndSet(false, true))
            {
                app.registerActivityLifecycleCallbacks(getInstance())
            }
        }
    }

    fun startHeartBeat()
    {
        // This unlocked check skips the lock when a schedule already exists; it is repeated inside
        // the lock because another thread may schedule between the two checks.
        if (heartBeatState.future != null) return
        synchronized(heartBeatState)
        {
            if (heartBeatState.future != null) return
            val delay = heartBeatState.initialDelay
            Logger2.debug { "startPushHeartBeat - initialDelay=$delay" }
            val future = TaskExecutor.HeartBeatExecutor.scheduler.scheduleAtFixedRate(HeartBeatWorker.Companion::pulse,
                                                                                      delay,
                                                                                      60,
                                                                                      TimeUnit.SECONDS)
            heartBeatState.replaceFuture(future)
        }
    }

    fun startHeartBeatAsync()
    {
        TaskExecutor.execute {
            Logger2.debug { "startPushHeartBeatAsync" }
            startHeartBeat()
        }
    }

    fun stopHeartBeat()
    {
        val fn = fun()
        {
            Logger2.debug { "stopPushHeartBeatAsync" }
            synchronized(heartBeatState)
            {
                heartBeatState.future?.let {
                    // cancel(false) lets a pulse that is running finish. For example, cancelling
                    // with 20 s left saves 20 for the next start; if the pulse was already due
                    // (delay ≤ 0), it fires now and the next start waits 60.
                    if (it.cancel(false))
                    {
                        // keep the remaining delay so the next start resumes the schedule
                        val delay = it.getDelay(TimeUnit.SECONDS)
                        if (delay <= 0) HeartBeatWorker.pulse()
                        heartBeatState.reset(delay)
                    }
                    else
                    {
                        // When cancel fails, reset(0) makes the next start use the 60-second
                        // default.
                        heartBeatState.reset(0)
                    }
                }
            }
        }
        TaskExecutor.execute(fn)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    {
        activityCount.incrementAndGet()
    }

    override fun onActivityDestroyed(activity: Activity)
    {
        activityCount.decrementAndGet()
    }

    override fun onActivityStarted(activity: Activity)
    {
        ++startedActivities
        if (startedActivities > 0)
        {
            if (stopped.compareAndSet(true, false))
            {
                HeartBeatWorker.start(true)
                startHeartBeatAsync()
            }
        }
    }

    override fun onActivityResumed(activity: Activity)
    {
    }

    override fun onActivityPaused(activity: Activity)
    {
    }

    override fun onActivityStopped(activity: Activity)
    {
        --startedActivities

        // The compare-and-set pushes "stop" and cancels only when moving into the background, so
        // extra stops do not repeat it.
        if (startedActivities <= 0)
        {
            if (stopped.compareAndSet(false, true))
            {
                SdkRuntime.pushClient.push("stop", emptyMap())
                stopHeartBeat()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    private data class HeartBeatState(@Volatile var future: ScheduledFuture<*>? = null, var initialDelay: Long = 60)
    {
        fun replaceFuture(future: ScheduledFuture<*>)
        {
            this.future = future
            // A new schedule uses up the saved delay, so a later start falls back to 60 unless a
            // stop saves a new delay first.
            this.initialDelay = 60
        }

        fun reset(delay: Long)
        {
            future = null
            this.initialDelay = if (delay <= 0) 60 else delay
        }
    }
}
