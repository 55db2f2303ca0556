/*
 * Holds the SDK's process-wide runtime state: lazily built config, device info and push client,
 * atomic flags and callbacks, and the host suffix from which request URLs are built. The URL
 * builders join NetworkConfig.scheme(), an optional region or order prefix followed by a dash, the
 * current hostSuffix, and the path. When no prefix applies they fall back to the bare base URL.
 * Callbacks sit in atomic references so any thread can swap them, and dispatchEvent delivers
 * events on the UI thread.
 */
package com.lanmevia.sdk.business

import com.lanmevia.sdk.Lanmevia_DataCharge
import com.lanmevia.sdk.business.login1.LoginSession
import com.lanmevia.sdk.business.push.EventPusher
import com.lanmevia.sdk.common.NetworkConfig
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.util.DebugUtil
import com.lanmevia.sdk.common.util.JsonUtil
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

object SdkRuntime {
    /**
     * Captured when the object is first accessed, since Kotlin initialises an object lazily on
     * first use.
     */
    val initTimeMillis: Long = DebugUtil.now()
    val manager: SdkConfig by lazy { SdkConfigFactory.create() }
    val deviceInfo: SessionInfo by lazy { ToastHelper.createDeviceInfo() }
    val pushClient: EventPusher by lazy { EventPusher() }
    val initialized: AtomicBoolean = atomic(false)
    val pending: AtomicBoolean = atomic(false)
    /**
     * Read each time a URL is built, so a new value affects every URL built afterwards.
     */
    val hostSuffix: AtomicRef<String> = atomic(ToastHelper.hostSuffix)
    val timeoutSeconds: AtomicInt = atomic(60)
    /** Set once remote config turns on double banners; never reset. */
    val doubleBannerEnabled: AtomicBoolean = atomic(false)
    val chargeCallback: AtomicRef<((Int, String, Lanmevia_DataCharge) -> Unit)?> = atomic(null)
    val eventCallback: AtomicRef<((String, String?) -> Unit)?> = atomic(null)
    internal val loginManager: LoginSession = LoginSession()
    val chargeCodeProvider: AtomicRef<() -> Int> = atomic { 0 }
    /**
     * Calls the provider on every read, so the value is never cached; the default provider returns
     * 0.
     */
    val chargeCode: Int get() = chargeCodeProvider.value()

    fun setChargeCodeProvider(fn: () -> Int) {
        chargeCodeProvider.value = fn
        // The new provider is invoked once right away: a result of 1 posts ChargeCan with argument
        // 1, and any other result posts it with no argument.
        if (fn() == 1) {
            EventBus.post(BusinessEvent.ChargeCan.ordinal, 1)
        } else {
            EventBus.post(BusinessEvent.ChargeCan.ordinal)
        }
    }

    fun buildUserUrl(path: String): String {
        val regionCode = loginManager.getRegionCode()
        return if (regionCode != null) {
            "${NetworkConfig.scheme()}://$regionCode-${hostSuffix.value}$path"
        } else {
            buildBaseUrl(path)
        }
    }

    fun isHostSuffixEmpty(): Boolean = hostSuffix.value.isEmpty()

    fun buildBaseUrl(path: String): String = "${NetworkConfig.scheme()}://${hostSuffix.value}$path"

    fun buildUrlWithPrefix(prefix: String?, path: String): String =
        if (prefix.isNullOrEmpty()) {
            buildBaseUrl(path)
        } else {
            "${NetworkConfig.scheme()}://$prefix-${hostSuffix.value}$path"
        }

    /** Uses the first two characters of the order number as host prefix. */
    fun buildOrderUrl(orderSn: String, path: String): String = runCatching {
        // An orderSn shorter than two characters throws here, and runCatching turns that into
        // buildBaseUrl(path); for example, "A" yields the unprefixed URL.
        val prefix = orderSn.substring(0, 2)
        "${NetworkConfig.scheme()}://$prefix-${hostSuffix.value}$path"
    }.getOrElse { buildBaseUrl(path) }

    /** Passes an event and the JSON form of its data to the registered callback, if any. */
    fun dispatchEvent(event: String, data: Any?) {
        // Returns early when no callback is set, so the data is never serialised for nobody.
        if (eventCallback.value == null) return
        TaskExecutor.post {
            // Read again on the UI thread, where a callback cleared meanwhile means nobody to tell.
            val cb = eventCallback.value ?: return@post
            // Null data reaches the callback as null rather than as JSON, and the conversion runs
            // on the UI thread.
            val jsonString = data?.let { JsonUtil.toJson(it)?.toString() }
            cb(event, jsonString)
        }
    }
}
