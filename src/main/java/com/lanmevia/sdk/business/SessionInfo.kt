/*
 * Models device and session metadata for JSON serialisation. The identity fields are fixed at
 * construction, and pkgv lives in an atomic so it can be replaced. The optional fields share one
 * nine-slot atomic array that starts all null. Both serialisers build a map of JsonUtil results
 * and drop JsonNull entries, so unset optional fields disappear from the output; toJsonString
 * emits a narrower subset.
 */
package com.lanmevia.sdk.business

import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.Platform
import com.lanmevia.sdk.common.util.JsonConvertible
import com.lanmevia.sdk.common.util.JsonUtil
import kotlinx.atomicfu.AtomicArray
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Device and session metadata; serialised to JSON without null fields.
 */
class SessionInfo(
    val did: String,
    val osVersion: String,
    val deviceName: String,
    pkgv: String,
) : JsonConvertible {

    /**
     * Both values are read once at construction, so later platform changes are not reflected in an
     * existing instance.
     */
    val os: String = Platform.platform
    val sdkVersion: String = LogConfig.sdkVersion

    /** Package version, replaceable at runtime. */
    private val pkgVersion = atomic(pkgv)
    var pkgv: String
        get() = pkgVersion.value; set(v) { pkgVersion.value = v }

    // Optional string fields, each held in its own slot of an atomic array
    private val slots: AtomicArray<String?> = atomicArrayOfNulls(9)
    /**
     * Each property delegates to its own index. A new field needs a larger array and an unused
     * index, or two properties would overwrite each other.
     */
    var idfa: String? by slots[0]
    var net: String? by slots[1]
    var ss: String? by slots[2]
    var oaid: String? by slots[3]
    var adid: String? by slots[4]
    var appv: String? by slots[5]
    var faid: String? by slots[6]
    var ab: String? by slots[7]
    var did1: String? by slots[8]

    /**
     * Keys use short names that differ from the properties; for example, osVersion is written as
     * "osv" and deviceName as "dn". A fresh instance with no optional fields set yields only did,
     * pkgv, os, osv, dn and sdkv.
     */
    override fun toJsonElement(): JsonElement = JsonObject(
        mutableMapOf(
            "did" to JsonUtil.toJson(did),
            "pkgv" to JsonUtil.toJson(pkgv),
            "os" to JsonUtil.toJson(os),
            "ab" to JsonUtil.toJson(ab),
            "osv" to JsonUtil.toJson(osVersion),
            "dn" to JsonUtil.toJson(deviceName),
            "ss" to JsonUtil.toJson(ss),
            "sdkv" to JsonUtil.toJson(sdkVersion),
            "appv" to JsonUtil.toJson(appv),
            "net" to JsonUtil.toJson(net),
            "idfa" to JsonUtil.toJson(idfa),
            "oaid" to JsonUtil.toJson(oaid),
            "adid" to JsonUtil.toJson(adid),
            "faid" to JsonUtil.toJson(faid),
            "did1" to JsonUtil.toJson(did1)
        ).filterValues { it != JsonNull }
    )

    /**
     * Returns the full JSON, so printing an instance shows every set field.
     */
    override fun toString(): String = toJsonElement().toString()

    /** JSON string with the identifying fields only. */
    fun toJsonString(): String = JsonObject(
        mutableMapOf(
            "did" to JsonUtil.toJson(did),
            "pkgv" to JsonUtil.toJson(pkgv),
            "os" to JsonUtil.toJson(os),
            "sdkv" to JsonUtil.toJson(sdkVersion),
            "idfa" to JsonUtil.toJson(idfa),
            "oaid" to JsonUtil.toJson(oaid),
            "adid" to JsonUtil.toJson(adid),
            "faid" to JsonUtil.toJson(faid),
            "did1" to JsonUtil.toJson(did1)
        ).filterValues { it != JsonNull }
    ).toString()
}
