package com.lanmevia.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.lanmevia.sdk.common.ActivityHolder

/**
 * A named key-value store on [SharedPreferences], opened with the application context on first
 * use.
 *
 * @param name name of the preferences file.
 */
class KeyValueStore(private val name: String) {
    private val prefs: SharedPreferences by lazy {
        ActivityHolder.appContext()!!.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    /** False when the key is missing. */
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun containsKey(key: String): Boolean = prefs.contains(key)

    /**
     * @param commit true writes to disk before returning; false applies in memory at once and
     * writes in the background.
     */
    fun putString(key: String, value: String, commit: Boolean = false) {
        val editor = prefs.edit().putString(key, value)
        if (commit) editor.commit() else editor.apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        private val defaultStore by lazy { KeyValueStore("lanmevia_sdk") }

        /** The SDK's default store, or null while no application context is known. */
        fun getInstance(): KeyValueStore? =
            if (ActivityHolder.appContext() == null) null else defaultStore
    }
}
