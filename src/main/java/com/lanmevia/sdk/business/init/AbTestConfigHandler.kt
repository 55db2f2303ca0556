/*
 * Gets remote A/B config values, applies them to runtime switches, and completes
 * BusinessEvent.AbtestConfig requests with a status and a string map. A request is either served from
 * the cached JSON or waits on a callback. That callback completes from one of four places: a retry
 * loop against the platform, a fixed timeout, a stop event, or at once when the config has already
 * loaded. abTestLoaded and pendingTimeoutId are shared between these paths. Each completion goes
 * through saveAndDispatchAbTest, which can persist the map and FAID, posts the result, and
 * announces a new FAID.
 */
package com.lanmevia.sdk.business.init

import com.lanmevia.sdk.business.ChargeStorageKeys
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.business.SdkConfig
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.UpdateManager
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.util.DebugUtil
import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.JsonUtil
import com.lanmevia.sdk.common.util.asString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Duration.Companion.milliseconds

/**
 * Loads the A/B test configuration and applies remote config values.
 *
 *   - onAbtestConfigStop: handles BusinessEvent.AbtestConfigStop
 *   - callAbtestConfig: handles BusinessEvent.AbtestConfig
 */
internal class AbTestConfigHandler(
    private val platform: InitController,
    private val logger: TaggedLogger
) : EventModule {
    /**
     * Becomes true on the first status 1 from the platform. After that, callAbtestConfig completes
     * at once and no longer retries.
     */
    private var abTestLoaded = false
    private var abTestSuccess = false
    /**
     * The callback id of a request still waiting for its result. The stop event completes it with
     * status 4, and the callback clears it.
     */
    private var pendingTimeoutId: Int? = null

    fun setupEventHandlers() {
        // Reload login types and read the update switch once the online config is available
        OnlineConfig.addListener { status: Int ->
            if (status == 1) {
                applyLoginTypes()
                val updateStr = RemoteConfigManager.getConfig("update").trim()
                if (updateStr.isNotEmpty()) {
                    val parts = updateStr.split(',')
                    // Only a first field of exactly "1" turns updates on. The text after the first
                    // comma is passed on if it exists, and otherwise null is.
                    UpdateManager.onUpdateConfig(parts[0] == "1", parts.getOrNull(1))
                }
            }
        }

        // Apply the remote config values once the platform reports success
        val callbackId = EventBus.callbacks().register { _: Int, notice: RemoteConfigResult, _: EventHandlerContext ->
            if (notice.status == 1) {
                abTestLoaded = true
                applyAbTestSettings()
            }
        }
        // Remote values are applied whenever the platform reports status 1 for this request. Any
        // other status is ignored here.
        platform.requestRemoteConfig(callbackId, null)

        // Restore the stored FAID
        SdkRuntime.deviceInfo.faid = (
            PrefsProvider.get(KeyValueStore)
                .getString(ChargeStorageKeys.FAID)
        )
    }

    fun applyAbTestSettings() {
        val cfg = RemoteConfigManager
        // Only the exact string "1" enables the flag. Any other value, an empty one included,
        // disables it.
        val pushLogValue = cfg.getConfig("enable_push_runtime_log")
        val pushLogEnabled = pushLogValue == "1"
        ErrorReporter.pushRuntimeLogEnabled.value = pushLogEnabled
        val loadTimeout = cfg.getConfig("ad_load_timeout").toIntOrNull()
        // A value that does not parse as an integer leaves the current timeout unchanged.
        loadTimeout?.let { SdkRuntime.timeoutSeconds.value = it }
        // The flag is only ever set to true here and is never reset.
        if (cfg.getConfig("enable_douebl_banner") == "1") {
            Logger2.info { "initValues [remoteconfig]enable_douebl_banner=1" }
            SdkRuntime.doubleBannerEnabled.value = true
        }
    }

    fun refreshSettings() {
        applyAbTestSettings()
        applyLoginTypes()
    }

    fun applyLoginTypes() {
        val raw = RemoteConfigManager.getConfig("login_types")
        // An empty setting, or one that parses to no types, leaves the current login types as they
        // are and does not notify the platform.
        if (raw.isNotEmpty()) {
            val types = SdkConfig.parseLoginTypes(raw)
            if (types.isNotEmpty()) {
                SdkRuntime.manager.setLoginTypes(types)
                platform.onLoginTypesUpdated()
            }
        }
    }

    /**
     * Dispatches the cached A/B test config without saving it again.
     * Returns false when nothing is cached or the cache cannot be parsed.
     */
    fun restoreCachedConfig(): Boolean {
        val cached = PrefsProvider.get(KeyValueStore).getString(ChargeStorageKeys.AB_CONFIG)
        if (cached.isNullOrEmpty()) return false
        try {
            val jsonElement = Json.decodeFromString(JsonObject.serializer(), cached)
            val dataMap = HashMap<String, String>(jsonElement.size)
            for ((key, value) in jsonElement) {
                // Values that asString cannot turn into a string are left out of the map.
                value.asString()?.let { dataMap[key] = it }
            }
            // The stored FAID acts as the ab id. A FAIDReady event is then posted only if it
            // differs from the current runtime value.
            val faidValue = KeyValueStore.getInstance()!!.getString(ChargeStorageKeys.FAID)
            logger.info { "getAbTestConfigOnce" }
            saveAndDispatchAbTest(1, dataMap, faidValue, save = false)
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            return false
        }
        return true
    }

    /**
     * Requests the remote config and retries until it succeeds or [delayMs] runs out,
     * then completes the callback [cancelId] with the last status.
     */
    private fun startTimedRetry(cancelId: Int, delayMs: Long) {
        val startTime = DebugUtil.now()
        val callbackId = EventBus.callbacks().register { _: Int, notice: RemoteConfigResult, _: EventHandlerContext ->
            val now = DebugUtil.now()
            when (notice.status) {
                1 -> {
                    abTestLoaded = true
                    applyAbTestSettings()
                    applyLoginTypes()
                    EventBus.post(cancelId, notice.status, true)
                }
                else -> {
                    // Status 2 carries the time of the next attempt; otherwise wait a fixed delay
                    val remaining = if (notice.status == 2) notice.throttleEndTimeMillis - now else 5200L
                    // For example, with delayMs 60000, a status of 3 and 1000 ms spent since this
                    // call: remaining is 5200, so leftMs is 53800. The next attempt runs after
                    // 5200 ms with that budget.
                    val elapsed = now - startTime
                    val leftMs = delayMs - remaining - elapsed
                    if (leftMs > 0) {
                        TaskExecutor.runDelayed(remaining.milliseconds) {
                            startTimedRetry(cancelId, leftMs)
                        }
                    } else {
                        EventBus.post(cancelId, notice.status, true)
                    }
                }
            }
        }
        // The callback is registered before the request, so its id can be passed to the platform.
        platform.requestRemoteConfig(callbackId, 0)
    }

    /**
     * Copies the string values of the JSON object stored under the remote config key into [dataMap].
     */
    private fun loadJsonIntoMap(dataMap: MutableMap<String, String>, configKey: String) {
        // A missing or unparseable value leaves the map unchanged.
        val content = RemoteConfigManager.getConfig(configKey)
        if (content.isEmpty()) return
        val jsonMap = JsonMapParser.parse(content) ?: return
        for ((key, value) in jsonMap) {
            value.asString()?.let { dataMap[key] = it }
        }
    }

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.AbtestConfig.ordinal, ::callAbtestConfig)
            .dependsOn(BusinessEvent.Init.ordinal),

        EventBinding(BusinessEvent.AbtestConfigStop.ordinal, ::onAbtestConfigStop)
    )

    override fun registerEvents(queue: EventQueue) {}

    private fun onAbtestConfigStop(eventId: Int, data: Any?, ctx: EventHandlerContext) {
        pendingTimeoutId?.let { EventBus.post(it, 4, true) }
    }

    private fun callAbtestConfig(eventId: Int, args: Pair<Boolean, Int>, ctx: EventHandlerContext) {
        val refresh = args.first
        // The timeout is in seconds. Zero or a negative value means 60.
        val timeout = if (args.second <= 0) 60 else args.second

        // A refresh is served from the cache when one is available
        if (refresh && restoreCachedConfig()) return

        // The status is 1 on success, 3 on timeout and 4 on stop, or else the last status from the
        // retry loop.
        val ref = ctx.callbacks.register { _: Int, status: Int, _: EventHandlerContext ->
            logger.debug { "callAbTestConfig,status=$status" }
            pendingTimeoutId = null

            val abMap = mutableMapOf<String, String>()
            loadJsonIntoMap(abMap, "js_content")
            // The values are read in this order, so a key found in both sources takes its value
            // from ab_content.
            loadJsonIntoMap(abMap, "ab_content")

            // A refresh always counts as ready; otherwise the first successful fetch is remembered
            val ready = refresh || run {
                val prefs = PrefsProvider.get(KeyValueStore)
                val stored = prefs.getBoolean(ChargeStorageKeys.AB_CONFIG_READY)
                // The first successful fetch stores the ready flag for good. For example, if
                // nothing is stored and the status is 3, ready is false and the result goes out
                // with status 0.
                if (!stored && status == 1) {
                    KeyValueStore.getInstance()!!
                        .putBoolean(ChargeStorageKeys.AB_CONFIG_READY, true)
                    true
                } else {
                    stored
                }
            }

            abTestSuccess = status == 1
            // Only refreshes save the map. The FAID key gets the value of ab_id, which is what
            // restoreCachedConfig later reads back as the id.
            saveAndDispatchAbTest(if (ready) 1 else 0, abMap, RemoteConfigManager.getConfig("ab_id"), refresh)
        }
        // Once the config has loaded, the request completes at once with status 1, with no timer
        // or retry.
        if (abTestLoaded) {
            EventBus.post(ref, 1, true)
        } else {
            // Both the timeout timer and the retry loop can post to the same callback id.
            TaskExecutor.runDelayed(timeout.seconds) { EventBus.post(ref, 3, true) }
            startTimedRetry(ref, timeout * 1000L)
            // This id is kept so that onAbtestConfigStop can complete the request early.
            pendingTimeoutId = ref
        }
    }

    /**
     * Optionally stores the config, posts the AbtestConfig result and announces a changed FAID.
     */
    private fun saveAndDispatchAbTest(
        status: Int,
        data: Map<String, String>,
        abId: String?,
        save: Boolean
    ) {
        // The cache-restore path passes false, so it does not rewrite the data it just read.
        if (save) {
            PrefsProvider.get(KeyValueStore).putString(ChargeStorageKeys.FAID, abId ?: "")
            val abJson = JsonUtil.toJson(data)
            KeyValueStore.getInstance()!!.putString(ChargeStorageKeys.AB_CONFIG, abJson.toString())
        }
        logger.info { "handleAbTestConfigCallback,save=$save,map=$data,ab_id=$abId" }

        EventBus.post(BusinessEvent.AbtestConfig.ordinal, status, LoginError.Success.ordinal, data)
        // A null or empty id, or one equal to the current FAID, neither updates the runtime value
        // nor posts FAIDReady.
        if (!abId.isNullOrEmpty() && SdkRuntime.deviceInfo.faid != abId) {
            SdkRuntime.deviceInfo.faid = abId
            EventBus.post(BusinessEvent.FAIDReady.ordinal, Pair(1, null))
        }
    }
}
