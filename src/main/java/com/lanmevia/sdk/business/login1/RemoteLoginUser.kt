/*
 * Wraps platform user data read-only, with identity, token and record all taken from data. Tags
 * come from splitting its links, and setLoginInfo ignores its argument, so loginInfo always
 * reflects data.session.
 */
package com.lanmevia.sdk.business.login1

/**
 * 远程登录用户
 *
 * Desc: 包装平台返回的用户数据。
 *
 * @param data PlatformUserSelfData 用户数据
 */
open class RemoteLoginUser(val data: PlatformUserSelfData) : LoginUser {

    override val userId: String get() = data.uid
    override val token get() = data.token
    override val name: String get() = data.name

    override fun toLoginRecord(): LoginRecord = data.toLoginRecord()
    override val tags: List<String>
        get() {
            val links = data.links
            if (links.isEmpty()) {
                return listOf()

            }
            // "a,b" gives [a, b], and the empty check above returns an empty list instead of [""].
            return links.split(',')

        }

    override fun setLoginInfo(info: LoginInfo) {

    }
    override val loginInfo: LoginInfo
        get() {
            return data.session!!
        }
}
