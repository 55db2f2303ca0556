package com.lanmevia.sdk.helper

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {

    /**
     * The type of the active network in lower case, e.g. "wifi" or "mobile", or "none" without
     * a connection.
     */
    @Suppress("DEPRECATION")
    fun networkType(context: Context): String {
        // NetworkInfo is deprecated but, unlike NetworkCapabilities, works down to API 21.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // The type name can be missing (an emulated network); that counts as no connection.
        val type: String? = if (info != null && info.isConnected) info.typeName else null
        return type?.lowercase() ?: "none"
    }
}
