/*
 * The typed push events that PushEventDispatcher fans out to the push channels, each with the
 * name the channels report it under.
 */
package com.lanmevia.sdk.business.push

enum class PushEventType(val key: String) {
    /** A new player registered. */
    Reg("reg"),
    /** A player logged in. */
    Login("login"),
    /** An ad earned revenue. */
    AdRevenue("ad_revenue"),
    /** An ad was clicked. */
    AdClick("ad_click"),
}
