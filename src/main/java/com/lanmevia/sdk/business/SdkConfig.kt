/*
 * The SDK's login and app settings, built once by SdkConfigFactory from the manifest meta-data.
 * Only the login types change later, when the online config names other ones.
 */
package com.lanmevia.sdk.business

import com.lanmevia.sdk.business.login1.BindType
import kotlinx.atomicfu.atomic

/**
 * @param loginMode 1, 2 and 3 run login through the server logic, any other value the client
 * logic.
 */
class SdkConfig(
    val appId: String,
    val appName: String,
    /** Salt of the encoded uid digest. */
    val salt: String,
    /** Whether the SDK inits and logs in by itself when the game's activity is created. */
    val isAutoStart: Boolean,
    val loginMode: Int,
    private val closeButton: Boolean,
    private val cancelEnabled: Boolean,
    loginTypes: List<BindType>,
) {
    private val types = atomic(loginTypes)

    /** The login types offered to the player, in order. */
    fun loginTypes(): List<BindType> = types.value

    fun setLoginTypes(types: List<BindType>) {
        this.types.value = types
    }

    /** Whether the login dialog shows its close button. */
    fun showCloseButton(): Boolean = closeButton

    /** Whether the login button dialog offers a cancel button. */
    fun isCancelEnabled(): Boolean = cancelEnabled

    companion object {
        /** Login types from a list such as "gg,fb,guest"; names that are no type are skipped. */
        fun parseLoginTypes(raw: String): List<BindType> =
            raw.split(',').mapNotNull { BindType.parse(it.trim()) }
    }
}
