/*
 * Defines platform login hooks with default bodies, so an implementer overrides only what it
 * needs. The callback-style defaults answer at once on the calling thread. Registration reports 0,
 * the agreement check reports true, and the button dialog reports no choice with false.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.common.util.JsonFactory

/**
 * LoginHelper — 平台登录辅助接口
 */
interface LoginHelper {

    /**
     * 注册回调，默认立即回调 0
     */
    fun registerCallback(fn: (code: Int) -> Unit) {
        fn(0)
    }

    /**
     * 获取账号名
     *
     * 默认实现：d:{did}_{random30}
     */
    fun getAccountName(did: String): String {
        // The name is built by plain concatenation: for did "abc" it is "d:abc_" followed by the
        // result of JsonFactory.randomString(30).
        return "d:$did"+"_"+JsonFactory.randomString(30)
    }

    /**
     * 创建远程账号
     */
    fun createUser(data: PlatformUserSelfData): RemoteLoginUser {
        return RemoteLoginUser(data)
    }

    /**
     * 检查同意协议
     */
    fun checkAgreement(checked: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    /**
     * 展示登录按钮对话框
     *
     * @param types 可用的绑定类型列表
     * @param fn 选择回调
     */
    fun showLoginButtonsDialog(types: List<BindType>, fn: (BindType?, Boolean) -> Unit){
        fn(null, false)
    }

    /**
     * 绑定账号
     *
     * @param data 平台登录自身数据
     * @param type 绑定类型
     */
    fun bindUser(data: PlatformUserSelfData, type: BindType) {}

    /**
     * 用户消息
     */
    fun onMessage(s: String) {}

    /**
     * 账号变更回调
     */
    fun onAccountChanged(uid: String, bindType: String?) {}

    /**
     * 是否可忽略登录
     */
    fun isCancelable(): Boolean = true

    /**
     * 用户ID
     */
    fun getUid(): String? = null

    /**
     * 登录接口关闭
     */
    fun onDismiss(){}

}
