/*
 * Common contract for local and remote login users, giving identity, session info and conversion
 * to a LoginRecord.
 */
package com.lanmevia.sdk.business.login1

/**
 * 登录用户接口
 *
 * Desc: 定义登录用户的统一接口
 */
interface LoginUser {

    val userId: String
    val token: String
    val name: String
    val tags: List<String>
    val loginInfo: LoginInfo?
    fun setLoginInfo(info: LoginInfo)

    /**
     * 转换为登录记录
     */
    fun toLoginRecord(): LoginRecord
}
