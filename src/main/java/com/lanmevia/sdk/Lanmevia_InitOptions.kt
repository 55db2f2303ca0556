package com.lanmevia.sdk

import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.getString

/** Init options from the game: [appv] is the game's own version. */
class Lanmevia_InitOptions(val appv: String) {
    companion object {
        /** Reads {"appv": "..."}; null when [s] is not a JSON object holding appv. */
        fun parse(s: String): Lanmevia_InitOptions? {
            val json = JsonMapParser.parse(s) ?: return null
            return Lanmevia_InitOptions(json.getString("appv") ?: return null)
        }
    }
}
