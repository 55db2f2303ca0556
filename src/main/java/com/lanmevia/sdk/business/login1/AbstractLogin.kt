/*
 * Base for login implementations. Subclasses supply login, logout, account switching and the
 * current user, and all of them share a helper that fetches user info.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.ChargeData
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.logger.TaggedLogger

abstract class AbstractLogin {
    protected val logger = TaggedLogger(this::class)

    abstract fun onLogin(type: BindType, isSilent: Boolean)
    
    abstract fun onUserLogin(user: LoginUser, isSilent: Boolean)

    abstract fun onLogout(isSwitchRole: Boolean)


    internal abstract val manager: LoginManager

    abstract fun checkLogin(def: Boolean, fn: (Boolean) -> Unit)

    abstract fun onSwitchAccount(type: BindType)

    internal abstract val user: LoginUser?

    protected fun doRequestUserInfo(uid: String, user: LoginUser? = null, accountData: ChargeData? = null) {
        // The callback writes the info only when a user was passed and its loginInfo is not yet
        // valid, and then persists it. A null data or user leaves the user unchanged and saves
        // nothing.
        val cb = EventBus.callbacks().register { _, data, _ ->
            if (data != null && user != null && user.loginInfo?.isValid != true) {
                val info = data as LoginInfo
                user.setLoginInfo(info)
                SdkRuntime.loginManager.bindRegion(info)
            }
        }
        UserInfoRequest().request(uid, mapOf("data" to accountData), Int.MAX_VALUE, cb)
    }
}
