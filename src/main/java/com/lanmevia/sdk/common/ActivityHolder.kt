package com.lanmevia.sdk.common

import android.app.Activity
import android.content.Context

/**
 * Holds the game's current activity and the application context.
 *
 * The SDK's Android entry sets [activity] when the game's activity is created; setting it also
 * records that activity's application context, which stays known even if [activity] is later
 * cleared.
 */
object ActivityHolder {

    @Volatile
    private var applicationContext: Context? = null

    /** The game's current activity, or null before the SDK's Android entry has set one. */
    @Volatile
    var activity: Activity? = null
        set(value) {
            field = value
            if (value != null) {
                applicationContext = value.applicationContext
            }
        }

    /** The application context, or null until an activity has been set. */
    fun appContext(): Context? = applicationContext

    /** True once an activity has been set, so the application context is known. */
    fun isReady(): Boolean = applicationContext != null
}
