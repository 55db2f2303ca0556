package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime

/**
 * The login logic LoginModule hands its events to: LogicHandlerServer (accounts of the backend)
 * or LogicHandlerClient (the device's own account). Each login ends in [loginDone] or
 * [loginFailed], which answer the Login or SwitchAccount event through the module.
 */
abstract class LoginManager(protected val module: LoginModule) {

    /** The account this device can log in with again, or null. */
    abstract fun currentUser(): LoginUser?

    /** Login while the session is bound already; [def] is the answer when nothing needs checking. */
    abstract fun loginAuto(def: Boolean)

    /** Login with [user], the stored account; [isToken] when the game asked for a token login. */
    abstract fun loginWithUser(user: LoginUser, isToken: Boolean)

    /**
     * Login of [type]; null lets the player choose. [explicit] when the game named a type, so a
     * null [type] is one that could not be parsed.
     */
    abstract fun loginWithType(type: BindType?, explicit: Boolean)

    /** Switches to an account of [type] (the player chooses when null), answering SwitchAccount. */
    abstract fun login(type: BindType?)

    /** Logs out, deleting the account first when [deleteAccount]; [fn] gets whether it worked. */
    abstract fun logout(deleteAccount: Boolean, fn: (Boolean) -> Unit)

    /** The logged-in account changed: tells the platform's login helper. */
    fun notifyChanged() {
        LoginFactory.LoginSupport.onAccountChanged(
            SdkRuntime.loginManager.getUid() ?: "",
            module.loginState.bindType?.name
        )
    }

    /** A login of [type] ("device", "token" or a BindType name) succeeded. */
    fun onMessage(type: String) {
        loginDone(type, false)
    }

    protected fun loginDone(type: String, isSwitch: Boolean) {
        LoginFactory.LoginSupport.onMessage(type)
        module.trackLogin(type)
        module.handleLoginSuccess(isSwitch)
        LoginMessageCallbacks.dispatch(LoginError.Success.ordinal)
    }

    protected fun loginFailed(isSwitch: Boolean, error: LoginError) {
        module.handleLoginFail(isSwitch, error)
        LoginMessageCallbacks.dispatch(error.ordinal)
    }
}
