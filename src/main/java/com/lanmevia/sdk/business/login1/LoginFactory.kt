/*
 * Creates a login handler per bind type and starts or ends it. The companion doubles as the
 * default LoginHelper and login dialog. Its init registers "gg_web" and "ty" with
 * Lanmevia_AuthorizationActivity.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.appauth.Lanmevia_AuthorizationActivity
import com.lanmevia.sdk.business.fb.FacebookLogin

class LoginFactory {

    companion object LoginSupport : LoginButtonDialog(), LoginHelper {
        fun isLoginSupported(type: BindType): Boolean {
            return when (type) {
                BindType.guest, BindType.fb, BindType.gg, BindType.transfer -> true
                else -> false
            }
        }

        init {
            Lanmevia_AuthorizationActivity.register("gg_web")
            Lanmevia_AuthorizationActivity.register( "ty")
        }
    }

    fun login(type: BindType, fn: (Map<String, String>?, Throwable?) -> Unit) {

        // Each call builds a new handler. Unsupported types, guest included, fail at once through
        // fn with an exception, and no handler starts.
        val handler = when (type) {
            BindType.gg -> GoogleSignInHelper()
            BindType.fb -> FacebookLogin()
            BindType.transfer -> TransferLogin()
            else -> {
                fn(null, Exception("not support"))
                return
            }
        }
        handler.signIn(fn)
    }

    fun logout(type: BindType) {
        when(type) {
            BindType.gg -> GoogleSignInHelper().signOut()
            BindType.fb -> FacebookLogin().signOut()
            BindType.transfer -> TransferLogin()
            else -> { return }
        }
    }
}
