package com.lanmevia.sdk.common

import java.util.Locale

object LanguageHelper {
    /** The device's current language as a BCP 47 tag, e.g. "ja-JP". */
    fun currentLanguage(): String = Locale.getDefault().toLanguageTag()
}
