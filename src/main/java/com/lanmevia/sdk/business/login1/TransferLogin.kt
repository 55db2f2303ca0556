package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.appauth.Lanmevia_AuthorizationActivity

/**
 * Login with the transfer id and password issued on the player's earlier device (TransferGet).
 * The player enters them on the backend's web page (web sign-in type "ty"), which answers with the
 * credentials for the login.
 */
class TransferLogin : SignInProvider {
    override fun signIn(cb: (Map<String, String>?, Throwable?) -> Unit) {
        Lanmevia_AuthorizationActivity.login(Lanmevia_AuthorizationActivity.TYPE_TRANSFER, cb)
    }

    override fun signOut() {
        // Nothing is kept on the device once the page has answered.
    }
}
