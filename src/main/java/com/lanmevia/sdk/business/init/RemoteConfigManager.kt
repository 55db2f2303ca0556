/*
 * Keeps the remote config as an in-memory map of strings. The map is filled from the copy saved in
 * key-value storage or from a POST to the config endpoint. Both paths turn each JSON value into a
 * string, with "" when the conversion gives null, and swap in the whole map atomically, so
 * getConfig readers see either the old map or the new one. A successful fetch saves the raw
 * "content" object for the next loadFromStorage, and a response without that object clears both
 * the stored copy and the in-memory copy.
 */
package com.lanmevia.sdk.business.init

import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.NetworkConfig
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.util.JsonFactory
import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.asString
import com.lanmevia.sdk.common.util.getObject
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

object RemoteConfigManager
{
    private val configs: AtomicRef<Map<String, String>?> = atomic(null)

    fun loadFromStorage()
    {
        // The store must already be initialized, because !! throws on null.
        val kv = KeyValueStore.getInstance()!!
        val json = kv.getString("remote_configs")

        if (json != null)
        {
            val map = JsonMapParser.parse(json)
            if (map != null)
            {
                val converted = LinkedHashMap<String, String>()
                for ((key, value) in map)
                {
                    converted[key] = value.asString() ?: ""
                }
                configs.value = converted
            }
        }
    }

    /**
     * Get a remote config value by key.
     * @param k The config key
     * @return The config value or empty string if not found
     */
    fun getConfig(k: String): String
    {
        return configs.value?.get(k) ?: ""
    }

    /**
     * Fetch remote config from server.
     * @param fn Callback with status code (1 = success)
     */
    fun fetch(fn: (status: Int) -> Unit)
    {
        val sessionInfo = SdkRuntime.deviceInfo

        val params: MutableMap<String, Any> = mutableMapOf("pkgv" to sessionInfo.pkgv,
                                                           "sdkv" to sessionInfo.sdkVersion)

        val apiDomain = LogConfig.apiDomain

        // With no API domain set, the runtime builds the URL; otherwise the domain group is also
        // sent, and the host comes from JsonFactory.toKey applied to the domain.
        val url = if (apiDomain.isNullOrEmpty())
        {
            SdkRuntime.buildBaseUrl("/sdk/api/config/")
        }
        else
        {
            params["api_domain_group"] = LogConfig.apiDomainGroup
            NetworkConfig.scheme() + "://" + JsonFactory.toKey(apiDomain) + "/sdk/api/config/"
        }

        HttpClient.send(HttpRequest("POST", url), params, 2) { error, response, _ ->
            if (error != null)
            {
                // A request error reports status 0 and leaves the current configs as they were.
                fn(0)
                return@send
            }

            val jsonObject = response!!.json()!!.getObject("content")
            if (jsonObject != null)
            {
                PrefsProvider.get(KeyValueStore).putString("remote_configs",
                                                               jsonObject.toString())

                val converted = LinkedHashMap<String, String>()
                for ((key, value) in jsonObject)
                {
                    converted[key] = value.asString() ?: ""
                }
                configs.value = converted
            }
            else
            {
                val kv = KeyValueStore.getInstance()!!
                kv.remove("remote_configs")
                configs.value = null
            }
            // Status 1 is reported whether the content was applied or cleared.
            fn(1)
        }
    }
}
