package com.lanmevia.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A verified purchase for the game's charge callback, as JSON. The game credits it and then calls
 * chargeFinish with [orderSn]; [orderId] is the store's order id.
 */
@Serializable
class Lanmevia_DataCharge(
    val orderSn: String,
    val productId: String,
    val orderId: String,
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
