package com.lanmevia.sdk

import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.getString

/** What the game buys: the store product id. */
class Lanmevia_ChargeOptions(val productId: String) {
    companion object {
        /** Reads {"productId": "..."}; null when [s] is not a JSON object with a non-empty id. */
        fun parse(s: String): Lanmevia_ChargeOptions? {
            val productId = JsonMapParser.parse(s)?.getString("productId")
            return if (productId.isNullOrEmpty()) null else Lanmevia_ChargeOptions(productId)
        }
    }
}
