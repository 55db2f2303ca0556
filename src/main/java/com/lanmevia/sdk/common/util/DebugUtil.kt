package com.lanmevia.sdk.common.util

import android.content.pm.ApplicationInfo
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.LogConfig
import java.security.MessageDigest

/**
 * Clock, debug flag and hashing shared by the SDK.
 */
object DebugUtil {

    /** The current wall-clock time in milliseconds. */
    fun now(): Long = System.currentTimeMillis()

    /**
     * True when the game is a debuggable build or the `lanmevia_res_debug` setting is on. False
     * for a release build while no application context is known yet.
     */
    fun isDebug(): Boolean {
        val flags = ActivityHolder.appContext()?.applicationInfo?.flags ?: 0
        return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || LogConfig.debugEnabled
    }

    /** MD5 of the UTF-8 bytes of [text], as 32 lowercase hex digits. */
    fun digest(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
