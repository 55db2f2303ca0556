package com.lanmevia.sdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.util.MetaDataUtil

/**
 * Finds resources of the app package by name, so SDK layouts, views, strings and drawables merged
 * into the game are reached without the SDK's R class; also reads the application's meta-data.
 * An id of a missing resource is 0.
 */
object ResourceHelper {

    /** The application's meta-data, kept for the application context it was read from. */
    @Volatile
    private var metaData: Pair<Context, Bundle>? = null

    fun getViewId(context: Context, name: String): Int = identifier(context, name, "id")

    fun getLayoutId(context: Context, name: String): Int = identifier(context, name, "layout")

    fun getDrawable(context: Context, name: String): Int = identifier(context, name, "drawable")

    /** The string resource [name], or "" when the app has none. */
    fun getString(context: Context, name: String): String {
        val id = identifier(context, name, "string")
        return if (id == 0) "" else context.getString(id)
    }

    /**
     * The application's `<meta-data>` value [key] as text, or "" when it is unset or the
     * application context is not known yet.
     */
    fun getMetaData(key: String): String {
        val context = ActivityHolder.appContext() ?: return ""
        val cached = metaData
        val bundle = if (cached != null && cached.first === context) {
            cached.second
        } else {
            val info = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            (info.metaData ?: Bundle()).also { metaData = context to it }
        }
        return MetaDataUtil.getString(bundle, key)
    }

    private fun identifier(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
