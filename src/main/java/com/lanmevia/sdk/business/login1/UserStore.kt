package com.lanmevia.sdk.business.login1

/**
 * Keeps the server account logged in on this device (UserSessionManager).
 */
internal interface UserStore {
    /**
     * Keeps [data] as the current user: with [update] false, a user of the same uid takes the new
     * data into its object; otherwise the user is replaced.
     */
    fun storeUser(data: PlatformUserSelfData, update: Boolean): RemoteLoginUser?

    fun getCurrentUser(): RemoteLoginUser?

    /** Runs [fn] on the current user when its uid is [uid] and keeps the result; false otherwise. */
    fun runIfUserMatches(uid: String, fn: (RemoteLoginUser) -> Unit): Boolean

    fun clearUser()
}
