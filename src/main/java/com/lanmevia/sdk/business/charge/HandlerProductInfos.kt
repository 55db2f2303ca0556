/*
 * Fetches the charge product catalogue from the server and turns it into a map of product items
 * keyed by id. fetchProductInfos reads the stored catalogue version inside TaskExecutor.execute,
 * sends it as the "version" parameter to requestProductInfos, and hands the outcome to its
 * callback through TaskExecutor.post. requestProductInfos sends a POST with the given timeout and
 * reports one of three results: both values null on an error or missing content, a null map with
 * an empty version when ret is 2, or else the parsed map (null if empty) with the server version.
 */
package com.lanmevia.sdk.business.charge

import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.business.ChargeStorageKeys
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.ReportEvent
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.util.JsonConvertible
import com.lanmevia.sdk.common.util.asString
import com.lanmevia.sdk.common.util.getArray
import com.lanmevia.sdk.common.util.getLong
import com.lanmevia.sdk.common.util.getString
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class HandlerProductInfos {

    @Serializable
    data class DataItem(
        val type: Int,
        val money: String,
        val name: String?,
        val desc: String?,
        val num: String,
        val currency: String,
        val gameIds: List<String>?,
    ) : JsonConvertible {
        /**
         * Serializes the item through its generated kotlinx serializer.
         */
        override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

        /**
         * The id comes from the caller, and a null name becomes an empty string; type, desc and
         * gameIds are not carried into the ChargeProduct.
         */
        fun toProduct(id: String, extra: Any?): ChargeProduct =
            ChargeProduct(id, name ?: "", money, num, currency, extra)
    }

    fun fetchProductInfos(fn: (Map<String, DataItem>?, String?) -> Unit) {
        TaskExecutor.execute {
            val version = PrefsProvider.get(KeyValueStore)
                .getString(ChargeStorageKeys.VERSION_KEY)
            val params = mapOf("version" to version)
            // Int.MAX_VALUE is passed as the timeout in milliseconds for this call.
            @Suppress("MagicNumber")
            requestProductInfos(Int.MAX_VALUE, params) { products, version ->
                TaskExecutor.post {
                    fn(products, version)
                }
            }
        }
    }

    fun requestProductInfos(
        timeoutMs: Int,
        params: Map<String, Any?>,
        fn: (Map<String, DataItem>?, String?) -> Unit,
    ) {
        val httpRequest = HttpRequest(
            method = "POST",
            url = SdkRuntime.buildBaseUrl("/sdk/api/product"),
            timeoutMs = timeoutMs,
        )

        HttpClient.send(httpRequest, params, 0) { error, response, map ->
            if (error != null) {
                fn(null, null)
                return@send
            }

            val json = response!!.json()!!
            // A ret of 2 yields a null map with an empty version string, unlike the failure paths,
            // where the version is null.
            when (true) {
                json.getLong("ret")
                    ?.equals(2L)
                    ?: false,
                -> {
                    fn(null, "")
                    return@send
                }
                else -> {}
            }

            // The version stays null when the field is absent and is passed through unchanged.
            val version = json.getString("version")
            val content = response.json()!!.getArray("content")
            if (content == null) {
                ErrorReporter.report(ReportEvent("HandlerProductTypes_fail", "content empty"))
                fn(null, null)
                return@send
            }
            val products = mutableMapOf<String, DataItem>()
            // Entries that are not objects, or that lack an id or type, are skipped, and a later
            // entry with the same id replaces an earlier one.
            for (ele in content) {
                if (ele !is JsonObject) continue
                val id = ele.getString("id")
                val type = ele.getLong("type")
                val money = ele.getString("money")
                val name = ele.getString("name")
                val desc = ele.getString("desc")
                val num = ele.getString("num")
                val currency = ele.getString("currency")
                // mapNotNull drops each element for which asString gives null.
                val gameIds = ele.getArray("game_ids")?.mapNotNull { it.asString() }
                if (id != null && type != null) {
                    // Missing money, num and currency become empty strings; for example
                    // {"id":"p1","type":1} gives DataItem(type=1, money="", name=null, desc=null,
                    // num="", currency="", gameIds=null).
                    val item = DataItem(
                        type = type.toInt(),
                        money = money ?: "",
                        name = name,
                        // An empty or missing description falls back to the name.
                        desc = desc?.takeIf { it.isNotEmpty() } ?: name,
                        num = num ?: "",
                        currency = currency ?: "",
                        gameIds = gameIds,
                    )
                    products[id] = item
                }
            }
            Logger2.info(tag = HandlerProductInfos::class.simpleName) {
                "request,products=$products"
            }
            // An empty map, such as when every entry was skipped, is reported as null.
            fn(products.ifEmpty { null }, version)
        }
    }
}
