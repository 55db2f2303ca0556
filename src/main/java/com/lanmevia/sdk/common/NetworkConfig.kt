package com.lanmevia.sdk.common

import com.lanmevia.sdk.helper.ResourceHelper

/**
 * Network settings from the application's manifest `<meta-data>`:
 *
 * - `lanmevia_res_scheme`: URL scheme of backend requests, `https` or `http`. Default `https`.
 *
 * The backend host is [LogConfig.hostSuffix].
 */
object NetworkConfig {
    fun scheme(): String = ResourceHelper.getMetaData("lanmevia_res_scheme").ifEmpty { "https" }
}
