package com.lanmevia.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The result of init, given to the game as JSON (its toString). [mid] is new for every init
 * result, [loginType] the enabled login types joined by ",", [done] whether the SDK finished its
 * setup.
 */
@Serializable
class Lanmevia_DataInit(
    val mid: String,
    val did: String,
    val appv: String,
    val pkgv: String,
    val sdk: String,
    val loginType: String,
    val debug: Boolean,
    val done: Boolean,
    val ext: Boolean,
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
