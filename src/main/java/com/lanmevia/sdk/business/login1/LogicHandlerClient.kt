package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.LoginError

/**
 * Client mode: the player's account is the device's own (DeviceLogin); there is no platform login,
 * link or account switch.
 */
internal class LogicHandlerClient(module: LoginModule) : LoginManager(module) {
    private val login: AbstractLogin = DeviceLogin(this)

    override fun currentUser(): LoginUser? = login.user

    override fun loginAuto(def: Boolean) {
        login.checkLogin(def) { ok ->
            if (ok) module.handleLoginSuccess() else loginFailed(false, LoginError.LoginFail)
        }
    }

    override fun loginWithUser(user: LoginUser, isToken: Boolean) {
        login.onUserLogin(user, isToken)
    }

    override fun loginWithType(type: BindType?, explicit: Boolean) {
        // Only the device account: a named type other than guest (or one that did not parse) is
        // refused.
        if (explicit && type != BindType.guest) {
            loginFailed(false, LoginError.LoginNoSupport)
            return
        }
        module.loginState.bindType = BindType.guest
        login.onLogin(BindType.guest, false)
    }

    override fun login(type: BindType?) {
        login.onSwitchAccount(type ?: BindType.guest)
    }

    override fun logout(deleteAccount: Boolean, fn: (Boolean) -> Unit) {
        login.onLogout(deleteAccount)
        fn(true)
    }
}
