/*
 * Holds the screen-recording flag and Google client settings in volatile fields. loadFromMetaData
 * fills them, and other threads read them without locking.
 */
package com.lanmevia.sdk.business

import android.os.Bundle
import com.lanmevia.sdk.common.util.MetaDataUtil

/**
 * Configuration read from the app manifest meta-data.
 */
object GoogleConfig {

    /** Set from the RECORDING_SCREEN meta-data flag. */
    @Volatile
    var recordingScreen = false

    /**
     * loadFromMetaData does not assign it, so it keeps its empty default until written directly.
     */
    @Volatile
    var clientKey: String = ""

    /** Whether Google web-login is enabled. */
    @Volatile
    var googleWebLoginEnabled = false

    /** Google web client id. */
    @Volatile
    var webClientId: String = ""

    /** Google Android client id. */
    @Volatile
    var androidClientId: String = ""

    /** Reads the configuration from the supplied meta-data bundle. */
    fun loadFromMetaData(metaData: Bundle) {
        // A flag is enabled only when its meta-data string equals "1"; any other value leaves it
        // false.
        recordingScreen = "1" == MetaDataUtil.getString(metaData, "RECORDING_SCREEN")
        androidClientId = MetaDataUtil.getString(metaData, "lanmevia_res_GOOGLE_ANDROID_CLIENT_ID")
        webClientId = MetaDataUtil.getString(metaData, "lanmevia_res_GOOGLE_WEB_CLIENT_ID")
        googleWebLoginEnabled = "1" == MetaDataUtil.getString(metaData, "lanmevia_res_GOOGLE_WEB_LOGIN_ENABLE")
    }
}
