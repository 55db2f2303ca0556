package com.lanmevia.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The transfer code of an account: [id] and its password [pwd], as JSON. */
@Serializable
class Lanmevia_DataTransferInfo(
    val id: String,
    val pwd: String,
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
