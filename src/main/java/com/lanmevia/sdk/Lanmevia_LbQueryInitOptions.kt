package com.lanmevia.sdk

import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.getLong
import com.lanmevia.sdk.common.util.getString

/** How the game's leaderboard queries of [type] run: [size] rows per query. */
class Lanmevia_LbQueryInitOptions(val type: Type, val size: Int) {

    /** Which players a leaderboard ranks: everyone, or the player's region. */
    enum class Type { global, region }

    companion object {
        /**
         * Reads {"type": "global", "size": 50}; null when [s] is not a JSON object, type names no
         * [Type], or size is not a positive whole number.
         */
        fun parse(s: String): Lanmevia_LbQueryInitOptions? {
            val json = JsonMapParser.parse(s) ?: return null
            val type = Type.entries.firstOrNull { it.name == json.getString("type") } ?: return null
            val size = json.getLong("size")?.takeIf { it in 1L..Int.MAX_VALUE } ?: return null
            return Lanmevia_LbQueryInitOptions(type, size.toInt())
        }
    }
}
