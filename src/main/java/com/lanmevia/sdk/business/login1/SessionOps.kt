/*
 * Declares loading, creating, looking up and clearing a session. loadSession answers through its
 * callback and also returns a Boolean.
 */
package com.lanmevia.sdk.business.login1

interface SessionOps {
    fun loadSession(Uid:String,callback :(RemoteLoginUser?) -> Unit):Boolean //uid
    fun createSessionWithFlag(self: PlatformUserSelfData, isCurrent: Boolean):RemoteLoginUser
    fun getSession():RemoteLoginUser?
    fun clear()
}
