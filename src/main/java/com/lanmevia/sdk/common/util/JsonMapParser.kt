package com.lanmevia.sdk.common.util

import com.lanmevia.sdk.common.ReportEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Parses JSON text that should hold an object, and builds error reports for failures.
 */
object JsonMapParser {

    /** The object in [text], or null when the text is not valid JSON or not an object. */
    fun parse(text: String): JsonObject? =
        try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: IllegalArgumentException) {
            // SerializationException, thrown for malformed JSON, is an IllegalArgumentException.
            null
        }

    /** A report named [name] whose detail is [t]'s class and message. */
    fun errorInfo(t: Throwable, name: String): ReportEvent = ReportEvent(name, t.toString())
}
