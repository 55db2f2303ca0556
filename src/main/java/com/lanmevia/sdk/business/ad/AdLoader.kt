/*
 * Loads ad resources for one loader, sharing a single request and retrying. loadPad answers at
 * once with 1 when isAvailable holds. Otherwise it queues the caller's callback and starts fetch
 * only if none is running. The result is applied on the task executor, where it replaces
 * currentPad, clears loading and answers every queued callback with 1 for success or 0 for
 * failure. With auto retry on, success resets the backoff and failure schedules another loadPad
 * after the next backoff delay.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.util.Backoff
import com.lanmevia.sdk.common.util.DebugUtil

abstract class AdLoader {
    private val backoff = Backoff()

    /**
     * Callbacks waiting on the fetch in progress. The list is swapped for a new one once all of
     * them have been answered, so a callback is answered at most once.
     */
    private var pendingCallbacks = mutableListOf<(source: String, success: Int) -> Unit>()

    open val loaderName: String get() = LogConfig.defaultLoaderName


    val cacheable = true
    open val isCacheable get() = this.cacheable

    var loading = false

    abstract val networkName: String


    override fun toString(): String {
        return "name=${loaderName},union=${networkName}"
    }

    private val autoRetry = true
    open val isAutoRetry get() = autoRetry

    var currentPad: AdPlatformApi? = null

    fun isAvailable(now: Long) = currentPad?.canShow(now) == true

    fun isLoaded(now: Long) = currentPad?.isReady(now) == true

    fun collectPads(now: Long, list: MutableList<AdPlatformApi>) {
        if (isLoaded(now)) {
            list.add(currentPad!!)
        }
    }

    /**
     * currentPad is cleared before doShow, so isLoaded and isAvailable see no resource until a
     * later fetch sets one.
     */
    fun show(ad: AdIdentifier, pad: AdPlatformApi, listener: AdShowTask) {
        currentPad = null
        doShow(ad, pad, listener)
    }

    abstract fun doShow(ad: AdIdentifier, pad: AdPlatformApi, listener: AdShowTask)

    fun loadPad(now: Long, ad: AdIdentifier, callback: ((name: String, success: Int) -> Unit)?) {

        if (isAvailable(now)) {
            callback?.invoke(loaderName, 1)
            return
        }
        callback?.let { pendingCallbacks.add(it) }
        if (loading) {
            return
        }
        loading = true
        Logger2.debug {
            "load start,adType=${ad.adType},$loaderName"
        }
        // Taken before fetch starts. A failure is reported only when this count is a multiple of
        // 20, that is at 0, 20, 40 and so on.
        val attempt = backoff.attempts
        fetch { resource, e ->
            if (e != null) {
                Logger2.error {
                    "load fail,adType=${ad.adType},$loaderName,$e"
                }
                if (attempt % 20 == 0) {
                    //每20次报一下
                    AdReporter.reportAdEvent(
                        "error", ad, loaderName, networkName, mutableMapOf(
                            "msg" to "load fail," + e.message,
                            "event" to "stuff",
                            "attempt" to attempt.toString()
                        )
                    )
                }
            } else {
                Logger2.debug {
                    "load success,adType=${ad.adType},$loaderName,ecpm=${resource!!.price},network=${resource.placementId}"
                }
            }
            TaskExecutor.post {
                currentPad = resource
                val success = if (e != null) 0 else 1
                loading = false
                if (pendingCallbacks.isNotEmpty()) {
                    pendingCallbacks.forEach { it.invoke(loaderName, success) }
                    pendingCallbacks = mutableListOf()
                }
                if (isAutoRetry) {
                    if (success == 1) {
                        // Resetting the count after a success makes later failures count, and
                        // report, from zero again.
                        backoff.attempts = 0
                    } else {
                        val delay = backoff.nextDelay()
                        // A retry passes no callback and builds an AdIdentifier with the same ad
                        // type and an empty second argument, so it only refreshes currentPad.
                        TaskExecutor.runDelayed(delay) {
                            //自动开始
                            loadPad(DebugUtil.now(),AdIdentifier(ad.adType,""),null)
                        }

                    }
                }
            }
        }
    }

    protected abstract fun fetch(callback: (resource: AdPlatformApi?, throwable: Throwable?) -> Unit)
}
