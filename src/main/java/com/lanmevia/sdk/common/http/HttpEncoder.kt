package com.lanmevia.sdk.common.http

import java.net.URLEncoder

/**
 * Encodes text for URLs and form bodies.
 */
object HttpEncoder {

    /**
     * [text] URL-encoded as UTF-8, form style (a space becomes '+'): {"a":1} gives
     * %7B%22a%22%3A1%7D.
     */
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
