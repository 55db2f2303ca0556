package com.lanmevia.sdk

import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.getString

/**
 * A share from the game: [type] picks the target ("fb", "messenger", else the system sheet); a
 * link [url] is shared when given, else the image file at [imgPath].
 */
class Lanmevia_SocialShareOptions(val type: String, val url: String?, val imgPath: String?) {
    companion object {
        /**
         * Reads {"type": "...", "url": "...", "imgPath": "..."}; null when [s] is null or not a
         * JSON object with a non-empty type.
         */
        fun parse(s: String?): Lanmevia_SocialShareOptions? {
            val json = s?.let { JsonMapParser.parse(it) } ?: return null
            val type = json.getString("type")
            if (type.isNullOrEmpty()) return null
            return Lanmevia_SocialShareOptions(type, json.getString("url"), json.getString("imgPath"))
        }
    }
}
