package com.lanmevia.sdk

import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.getString

/** The player's leaderboard profile: display [name] and [avatar] (empty when none). */
class Lanmevia_LbUserUpdateOptions(val name: String, val avatar: String) {
    companion object {
        /**
         * Reads {"name": "...", "avatar": "..."}; null when [s] is not a JSON object with a
         * non-empty name. A missing avatar is "".
         */
        fun parse(s: String): Lanmevia_LbUserUpdateOptions? {
            val json = JsonMapParser.parse(s) ?: return null
            val name = json.getString("name")
            if (name.isNullOrEmpty()) return null
            return Lanmevia_LbUserUpdateOptions(name, json.getString("avatar") ?: "")
        }
    }
}
