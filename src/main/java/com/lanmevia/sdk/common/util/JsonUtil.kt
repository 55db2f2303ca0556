package com.lanmevia.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Converts between SDK values and kotlinx [JsonElement]s.
 */
object JsonUtil {

    /**
     * The JSON form of [value]: null gives JsonNull; a [JsonElement] is kept; a [JsonConvertible]
     * gives its own form; strings, numbers and booleans give primitives; a map gives an object
     * (keys by toString) and an iterable an array, converted element by element. Anything else
     * becomes its toString() as a string.
     */
    fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is JsonConvertible -> value.toJsonElement()
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    /**
     * The plain value of [element]: null for JsonNull; a String for a quoted string; a Boolean,
     * Long or Double for an unquoted literal (a whole number that fits a Long gives a Long);
     * a Map for an object (keys in parsed order) and a List for an array.
     */
    fun toAny(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonPrimitive -> when {
            element.isString -> element.content
            else -> element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
        }
        is JsonObject -> element.mapValuesTo(LinkedHashMap()) { (_, v) -> toAny(v) }
        is JsonArray -> element.map { toAny(it) }
    }
}

/**
 * The text of a primitive: "a" for "a", "12" for 12, "true" for true. Null for JsonNull, objects
 * and arrays.
 */
fun JsonElement.asString(): String? =
    if (this is JsonPrimitive && this !is JsonNull) content else null

/** The string of primitive member [key], as [asString]; null when missing. */
fun JsonObject.getString(key: String): String? = this[key]?.asString()

/** Member [key] as a Long, from a number or a numeric string; null when missing or not whole. */
fun JsonObject.getLong(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/** Member [key] when it is an array. */
fun JsonObject.getArray(key: String): JsonArray? = this[key] as? JsonArray

/** Member [key] when it is an object. */
fun JsonObject.getObject(key: String): JsonObject? = this[key] as? JsonObject
