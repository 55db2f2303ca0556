package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.LoginException
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.executor.TaskExecutor
import kotlinx.serialization.json.JsonObject

/**
 * Server mode: accounts live on the backend. A login sends the platform's credentials (none for
 * guest, which is the device) to /sdk/user/login and gets the user's data back; that user is kept
 * by the UserStore, so later logins only refresh its token. Link and unlink change the platforms
 * tied to the account.
 */
internal class LogicHandlerServer(module: LoginModule) : LoginManager(module) {
    private val userStore: UserStore = UserSessionManager()

    override fun currentUser(): LoginUser? = userStore.getCurrentUser()

    override fun loginAuto(def: Boolean) {
        if (userStore.getCurrentUser() != null) {
            module.handleLoginSuccess()
        } else {
            loginFailed(false, LoginError.LoginFail)
        }
    }

    override fun loginWithUser(user: LoginUser, isToken: Boolean) {
        val data = (user as RemoteLoginUser).data
        // A still valid id token needs no round trip.
        if (data.getValidIdToken() != null) {
            loggedIn(user, "token", false)
            return
        }
        val params = mapOf("uid" to data.uid, "token" to data.token)
        UserApi.post(SdkRuntime.buildBaseUrl("/sdk/user/refresh"), params) { content ->
            val self = selfData(content)
            when {
                self != null -> loggedIn(userStore.storeUser(self, false)!!, "token", false)
                // The game asked for the stored account only; a plain login lets the player log
                // in anew.
                isToken -> loginFailed(false, LoginError.LoginFail)
                else -> TaskExecutor.post { chooseType(false) }
            }
        }
    }

    override fun loginWithType(type: BindType?, explicit: Boolean) {
        when {
            type != null -> loginAs(type, false)
            explicit -> loginFailed(false, LoginError.LoginNoSupport)
            else -> chooseType(false)
        }
    }

    override fun login(type: BindType?) {
        if (type == null) chooseType(true) else loginAs(type, true)
    }

    override fun logout(deleteAccount: Boolean, fn: (Boolean) -> Unit) {
        if (!deleteAccount) {
            signOut()
            fn(true)
            return
        }
        val session = SdkRuntime.loginManager
        val params = mapOf("uid" to session.getUid(), "token" to session.getUserToken())
        UserApi.post(SdkRuntime.buildUserUrl("/sdk/user/delete"), params) { content ->
            if (content == null) {
                fn(false)
            } else {
                signOut()
                fn(true)
            }
        }
    }

    /** Links a platform account of [type] to the logged-in account; answers Link. */
    fun link(type: BindType) {
        val id = BusinessEvent.Link.ordinal
        LoginFactory().login(type) { credentials, error ->
            if (credentials == null) {
                EventBus.post(id, 0, cancelOr(error, LoginError.Fail).ordinal)
                return@login
            }
            changeLinks("/sdk/user/link", type, credentials, id)
        }
    }

    /** Unties the platform account of [type] from the logged-in account; answers Unlink. */
    fun unlink(type: BindType) {
        LoginFactory().logout(type)
        changeLinks("/sdk/user/unlink", type, emptyMap(), BusinessEvent.Unlink.ordinal)
    }

    private fun changeLinks(path: String, type: BindType, credentials: Map<String, String>, id: Int) {
        val session = SdkRuntime.loginManager
        val params = mapOf(
            "uid" to session.getUid(),
            "token" to session.getUserToken(),
            "type" to type.name
        ) + credentials
        UserApi.post(SdkRuntime.buildUserUrl(path), params) { content ->
            val self = selfData(content)
            // The answer is the account with its new links; it replaces the stored profile.
            if (self == null || !userStore.runIfUserMatches(self.uid) { PlatformUserSelfData.copyAllFrom(it, self) }) {
                EventBus.post(id, 0, LoginError.Fail.ordinal)
                return@post
            }
            if (id == BusinessEvent.Link.ordinal) {
                LoginFactory.LoginSupport.bindUser(self, type)
            }
            EventBus.post(id, 1, LoginError.Success.ordinal)
        }
    }

    /** Lets the player pick a login type from the configured ones. */
    private fun chooseType(isSwitch: Boolean) {
        LoginFactory.LoginSupport.showLoginButtonsDialog(SdkRuntime.manager.loginTypes()) { type, _ ->
            if (type == null) {
                loginFailed(isSwitch, LoginError.LoginCancel)
            } else {
                loginAs(type, isSwitch)
            }
        }
    }

    private fun loginAs(type: BindType, isSwitch: Boolean) {
        if (!LoginFactory.isLoginSupported(type)) {
            loginFailed(isSwitch, LoginError.LoginNoSupport)
            return
        }
        // A guest is the device itself: no platform to sign in with.
        if (type == BindType.guest) {
            requestLogin(type, emptyMap(), isSwitch)
            return
        }
        LoginFactory().login(type) { credentials, error ->
            if (credentials == null) {
                loginFailed(isSwitch, cancelOr(error, LoginError.LoginFail))
            } else {
                requestLogin(type, credentials, isSwitch)
            }
        }
    }

    private fun requestLogin(type: BindType, credentials: Map<String, String>, isSwitch: Boolean) {
        val params = mapOf("type" to type.name, "did" to SdkRuntime.deviceInfo.did) + credentials
        UserApi.post(SdkRuntime.buildBaseUrl("/sdk/user/login"), params) { content ->
            val self = selfData(content)
            if (self == null) {
                loginFailed(isSwitch, LoginError.LoginFail)
                return@post
            }
            module.loginState.bindType = type
            loggedIn(userStore.storeUser(self, true)!!, type.name, isSwitch)
            notifyChanged()
        }
    }

    private fun loggedIn(user: RemoteLoginUser, type: String, isSwitch: Boolean) {
        val session = SdkRuntime.loginManager
        session.bind(LoginSession.normalizePlatformUid(user.userId), user.toLoginRecord())
        session.bindUserProfile(user)
        loginDone(type, isSwitch)
    }

    /** Forgets the account and signs out of the platform it logged in with. */
    private fun signOut() {
        module.loginState.bindType?.let { LoginFactory().logout(it) }
        module.loginState.bindType = null
        userStore.clearUser()
        notifyChanged()
    }

    /** The user data in an answer's content, which holds PlatformUserSelfData's fields. */
    private fun selfData(content: JsonObject?): PlatformUserSelfData? =
        content?.let { PlatformUserSelfData.fromJson(it.toString()) }

    private fun cancelOr(error: Throwable?, other: LoginError): LoginError =
        if ((error as? LoginException)?.error == LoginError.LoginCancel) LoginError.LoginCancel else other
}
