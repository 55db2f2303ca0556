package com.lanmevia.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One leaderboard row for the game: rank, the player's uid, name and avatar, and score. */
@Serializable
class Lanmevia_DataLbQuery(
    val rank: Int,
    val uid: String,
    val name: String,
    val avatar: String,
    val score: Int,
) {
    override fun toString(): String = Json.encodeToString(serializer(), this)

    companion object {
        /** [list] as a JSON array of rows. */
        fun encode(list: List<Lanmevia_DataLbQuery>): String =
            Json.encodeToString(ListSerializer(serializer()), list)
    }
}
