package com.lanmevia.sdk.business.login1

/** What LoginModule knows about the login in place. */
class LoginState {
    /** The type the current account logged in with on this device, or null before a login. */
    @Volatile
    var bindType: BindType? = null
}
