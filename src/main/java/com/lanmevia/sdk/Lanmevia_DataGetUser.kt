package com.lanmevia.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A snapshot of the login session for the game, as JSON. */
@Serializable
class Lanmevia_DataGetUser(
    val uid: String,
    val userName: String,
    val userToken: String,
    val regionCode: String,
    val regionName: String,
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
