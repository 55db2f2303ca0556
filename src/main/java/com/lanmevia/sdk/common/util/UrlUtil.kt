package com.lanmevia.sdk.common.util

import com.lanmevia.sdk.common.NetworkConfig

/**
 * URL helpers.
 */
object UrlUtil {

    /**
     * [url] when it names a scheme; otherwise it gets the configured scheme, so "x.com/a" gives
     * "https://x.com/a".
     */
    fun resolve(url: String): String =
        if (url.contains("://")) url else "${NetworkConfig.scheme()}://$url"
}
