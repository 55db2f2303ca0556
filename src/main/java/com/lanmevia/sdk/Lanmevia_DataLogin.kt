package com.lanmevia.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The signed-in user given to the game after login or an account switch, as JSON. */
@Serializable
class Lanmevia_DataLogin(
    val uid: String,
    val sid: String,
    val userName: String,
    val userToken: String,
    val regionCode: String,
    val regionName: String,
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
