/*
 * Logs in with an account tied to the device, kept as one cached string in shared preferences.
 * onLogin loads or creates that user, saves its record, notifies the manager and then asks
 * TokenFetcher for region and country. When the token arrives, the user's loginInfo is filled and
 * saved, and user info is requested. Account switching is not supported and is reported as an
 * error event.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.ChargeStorageKeys
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.util.DebugUtil

internal class DeviceLogin(
    override val manager: LoginManager
) : AbstractLogin() {

    /**
     * Volatile, so a write made in onLogin is visible to readers on any thread.
     */
    @Volatile
    private var cachedUser: LocalLoginUser? = null

    /** 从缓存或新建设备用户 */
    private fun loadCachedUser(isSilent: Boolean): LocalLoginUser? {
        val cached = PrefsProvider.get(KeyValueStore).getString(ChargeStorageKeys.localLoginUserKey)
        if (!cached.isNullOrEmpty()) {
            // The cache holds time and user id joined by '^'. For "123^abc" the user is abc,
            // created at 123. An unparsable time falls back to the current time.
            val parts = cached.split('^')
            if (parts.size >= 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                val creationTime = parts[0].toLongOrNull() ?: DebugUtil.now()
                return LocalLoginUser(parts[1], creationTime, false)
            }
        }
        // Silent loads only read the cache, so the user getter never creates or stores an account.
        if (isSilent) {
            return null
        }
        // new device user
        val uid = SdkRuntime.deviceInfo.did
        val userId = LoginFactory.LoginSupport.getAccountName(uid)
        val creationTime = DebugUtil.now()
        val user = LocalLoginUser(userId, creationTime, true)
        user.saveToStorage()
        return user
    }

    override val user: LoginUser?
        get() {
            if (cachedUser != null) return cachedUser
            cachedUser = loadCachedUser(true)
            return cachedUser
        }

    override fun onLogin(type: BindType, isSilent: Boolean) {
        logger.debug { "login start" }

        // A non-silent load always returns a user, either from the cache or newly created and
        // written to storage.
        val user = loadCachedUser(false)!!
        cachedUser = user

        SdkRuntime.loginManager.bind(user.userId, user.toLoginRecord())
        manager.notifyChanged()
        manager.onMessage("device")
        requestUserToken()
        EventBus.post(BusinessEvent.PushRoleData.ordinal)
    }

    override fun onLogout(isSwitchRole: Boolean) {
        manager.notifyChanged()
    }

    override fun checkLogin(def: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    override fun onUserLogin(user: LoginUser, isSilent: Boolean) {
        saveUser(user, "token", true)
        val uid = SdkRuntime.loginManager.getUid()!!
        manager.notifyChanged()
        doRequestUserInfo(uid, user)
        EventBus.post(BusinessEvent.PushRoleData.ordinal)
    }

    override fun onSwitchAccount(type: BindType) {
        EventBus.post(BusinessEvent.SwitchAccount.ordinal, 0, LoginError.LoginNoSupport.ordinal)
    }

    /**
     * Saves under the uid normalized by LoginSession. fromUserLogin tells bindUserDetails whether
     * the call came from onUserLogin.
     */
    private fun saveUser(user: LoginUser, message: String?, fromUserLogin: Boolean) {
        val uid = LoginSession.normalizePlatformUid(user.userId)
        logger.debug { "doSomethingWhenSuccess,uid=$uid,regionInfo=${user.loginInfo}" }
        SdkRuntime.loginManager.bindUserDetails(uid, fromUserLogin, user)
        if (message != null) {
            manager.onMessage(message)
        }
    }

    private fun requestUserToken() {
        logger.debug { "requestUserToken start" }
        // A null result unregisters the callback and stops. Otherwise cachedUser must already have
        // been set by onLogin, because it is dereferenced with !!.
        val cb = EventBus.callbacks().register { id, data, context ->
            if (data == null) {
                context.callbacks.unregister(id)
                return@register
            }
            val tokenData = data as TokenFetcher.TokenData
            cachedUser!!.setLoginInfo(LoginInfo(tokenData.region, tokenData.country))
            saveUser(cachedUser!!, null, false)
            val uid = SdkRuntime.loginManager.getUid()!!
            doRequestUserInfo(uid)
        }
        TokenFetcher().requestToken(Int.MAX_VALUE, cb)
    }
}
