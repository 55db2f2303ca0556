package com.lanmevia.sdk.common

import java.util.UUID

/**
 * The platform the SDK runs on.
 */
object Platform {
    /** Platform name, also reported as the session's os and returned to the game. */
    val platform: String = "android"

    /** A new random UUID on every call. */
    fun uuid(): String = UUID.randomUUID().toString()
}
