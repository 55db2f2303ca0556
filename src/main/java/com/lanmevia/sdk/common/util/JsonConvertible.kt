package com.lanmevia.sdk.common.util

import kotlinx.serialization.json.JsonElement

/**
 * A value that gives its own JSON form; [JsonUtil.toJson] uses it for such values.
 */
interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
