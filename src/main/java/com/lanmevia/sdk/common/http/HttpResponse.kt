package com.lanmevia.sdk.common.http

import com.lanmevia.sdk.common.util.JsonMapParser
import kotlinx.serialization.json.JsonObject

/**
 * A response received by [HttpClient]: its status code and body text.
 */
class HttpResponse(val status: Int, val body: String) {

    /** The body as a JSON object, or null when it is not one. */
    fun json(): JsonObject? = JsonMapParser.parse(body)
}
