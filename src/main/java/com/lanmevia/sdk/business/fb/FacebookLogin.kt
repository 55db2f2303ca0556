/*
 * Facebook sign-in through the Facebook SDK's LoginManager. The login comes back to the game's
 * activity as an activity result, which is handed to this callback by its request code and on to
 * the SDK; the credentials are the access token.
 */
package com.lanmevia.sdk.business.fb

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.lanmevia.sdk.business.ActivityResultData
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.LoginException
import com.lanmevia.sdk.business.ToastHelper
import com.lanmevia.sdk.business.login1.SignInProvider
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.event.EventBus

class FacebookLogin : SignInProvider {

    override fun signIn(cb: (Map<String, String>?, Throwable?) -> Unit) {
        val callbackManager = CallbackManager.Factory.create()
        val requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
        val resultCallback = EventBus.callbacks().register { _: Int, result: ActivityResultData, _ ->
            callbackManager.onActivityResult(requestCode, result.resultCode, result.data)
        }
        ToastHelper.putCode(requestCode, resultCallback)
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                cb(mapOf("access_token" to result.accessToken.token), null)
            }

            override fun onCancel() {
                cb(null, LoginException(LoginError.LoginCancel))
            }

            override fun onError(error: FacebookException) {
                cb(null, error)
            }
        })
        loginManager.logInWithReadPermissions(ActivityHolder.activity!!, listOf("public_profile"))
    }

    override fun signOut() {
        LoginManager.getInstance().logOut()
    }
}
