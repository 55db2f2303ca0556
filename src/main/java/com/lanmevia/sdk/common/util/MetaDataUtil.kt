package com.lanmevia.sdk.common.util

import android.os.Bundle

/**
 * Reads manifest `<meta-data>` values.
 */
object MetaDataUtil {

    /**
     * The value of [key] as text, or "" when it is unset. Android stores a value such as "1" as an
     * Integer, so any type is read and turned into its text: 1 gives "1".
     */
    @Suppress("DEPRECATION")
    fun getString(metaData: Bundle, key: String): String = metaData.get(key)?.toString() ?: ""
}
