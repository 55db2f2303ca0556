package com.lanmevia.sdk.helper

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import com.lanmevia.sdk.common.ActivityHolder

/**
 * Device and app facts for the session info.  All but [osVersion] and [deviceName] need the
 * application context, so an activity must have been set.
 */
object DeviceHelper {

    /** The device's Android id (Settings.Secure.ANDROID_ID). */
    @SuppressLint("HardwareIds")
    fun deviceId(): String {
        val context = ActivityHolder.appContext()!!
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /** The Android release, e.g. "14". */
    fun osVersion(): String = Build.VERSION.RELEASE

    /** The device model, e.g. "Pixel 8". */
    fun deviceName(): String = Build.MODEL

    /** The app's versionName ("" when it has none). */
    fun packageVersion(): String {
        val context = ActivityHolder.appContext()!!
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /** The screen size in pixels as "{width}x{height}". */
    fun screenSize(): String {
        val metrics = ActivityHolder.appContext()!!.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }
}
