package com.lanmevia.sdk.business.login1

/**
 * The ways a player logs in or links an account. The name is the type's text in the game's calls
 * ("gg", "fb", ...), in the login settings and in view ids.
 */
enum class BindType {
    guest,
    fb,
    gg,
    huawei,
    transfer;

    companion object {
        /** The type named [txt], or null when no type has that name. */
        fun parse(txt: String): BindType? = entries.firstOrNull { it.name == txt }
    }
}
