/*
 * Round-trips SDK values through JSON. JsonUtil.toJson keeps key order and writes nulls, and
 * JsonMapParser.parse with JsonUtil.toAny brings them back as plain Kotlin maps, lists and values.
 */
package com.lanmevia.sdk.common

import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JsonUtilTest {
    @Test
    fun sdkValuesBecomeJsonAndParsedJsonBecomesPlainValues() {
        val event = mapOf(
            "event" to "role",
            "data" to mapOf("rid" to "7", "lv" to 3, "vip" to true, "rate" to 1.5, "none" to null),
            "tags" to listOf("gg", "fb"),
        )
        val text = JsonUtil.toJson(event).toString()
        assertEquals(
            """{"event":"role","data":{"rid":"7","lv":3,"vip":true,"rate":1.5,"none":null},"tags":["gg","fb"]}""",
            text,
        )
        val parsed = JsonMapParser.parse(text)!!
        assertEquals(listOf("gg", "fb"), JsonUtil.toAny(parsed["tags"]!!))
        // Integers come back as Long: 3 turns into 3L. Doubles, booleans and nulls keep their
        // values.
        assertEquals(mapOf("rid" to "7", "lv" to 3L, "vip" to true, "rate" to 1.5, "none" to null), JsonUtil.toAny(parsed["data"]!!))
    }

    @Test
    fun onlyJsonObjectsParseAsMaps() {
        // A JSON array and text that is not JSON both give null rather than throwing.
        assertNull(JsonMapParser.parse("[1]"))
        assertNull(JsonMapParser.parse("not json"))
    }
}
