package com.lanmevia.sdk.common.util

import java.util.Locale

/**
 * This number rounded to [digits] decimals, with a '.' whatever the locale: 2.5.formatDecimal(4)
 * is "2.5000".
 */
fun Double.formatDecimal(digits: Int): String = String.format(Locale.US, "%.${digits}f", this)
