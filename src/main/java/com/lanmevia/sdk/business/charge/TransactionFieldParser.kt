package com.lanmevia.sdk.business.charge

import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.getString

/**
 * Reads the four TransactionInfo fields from a JSON object text such as the backend's order
 * answer: {"order_sn": "US12", "num": "9.99", "currency": "USD", "region": "US"}.
 */
object TransactionFieldParser {
    private val KEYS = arrayOf("order_sn", "num", "currency", "region")

    /** Always four entries; each missing member, and every one for text that is no object, is null. */
    fun parseFields(text: String?): Array<String?> {
        val json = text?.let { JsonMapParser.parse(it) }
        return Array(KEYS.size) { json?.getString(KEYS[it]) }
    }
}
