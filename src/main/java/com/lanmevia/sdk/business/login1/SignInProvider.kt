package com.lanmevia.sdk.business.login1

/**
 * A platform sign-in (Google, Facebook, transfer). signIn answers once: the credentials for the
 * backend's login (e.g. "id_token"), or an error; a LoginException(LoginCancel) when the player
 * cancelled.
 */
interface SignInProvider {
    fun signIn(cb: (Map<String, String>?, Throwable?) -> Unit)

    fun signOut()
}
