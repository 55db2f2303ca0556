package com.lanmevia.sdk.business

/**
 * The "data" field of a purchase or user info request: comma-joined values, sent as their text.
 */
class ChargeData(private val text: String) {
    override fun toString(): String = text
}
