package com.lanmevia.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A product for the game: id, name, display price ([money]), amount and currency, as JSON. */
@Serializable
class Lanmevia_DataChargeProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)

    companion object {
        /** [list] as a JSON array of products. */
        fun encode(list: List<Lanmevia_DataChargeProduct>): String =
            Json.encodeToString(ListSerializer(serializer()), list)
    }
}
