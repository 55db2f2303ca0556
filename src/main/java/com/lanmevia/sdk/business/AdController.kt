/*
 * Declares the hooks an ad or login backend can supply, each defaulting to an inert answer so an
 * implementer overrides only what it supports. Callback defaults answer at once: checkRole passes
 * false and fetchConfig passes null to fn, while showDialog returns false without ever calling fn.
 */
package com.lanmevia.sdk.business

import com.lanmevia.sdk.business.login1.BindType

interface AdController {
    fun isLoaded(): Boolean = false
    fun isClosed(): Boolean = false
    fun isShowing(): Boolean = false
    fun getAdObject(): Any? = null
    fun checkRole(uid: String, roleName: String, fn: (Boolean) -> Unit) { fn(false) }
    fun applyParams(map: Map<String, String>) {}
    fun showDialog(id: Int, title: String, content: String, bl: Boolean, fn: (Boolean) -> Unit) = false
    fun dispatchNotice(title: String?, content: String, exploring: Boolean): Boolean = false
    fun requestPermissions(types: List<BindType>, fn: (BindType, Boolean) -> Unit): Boolean = false
    fun queryStatus(fn: (status: Int) -> Unit): Boolean = false
    fun openUrl(notice: Boolean, url: String, arg3: Any?): Boolean = false
    fun isEnabled(): Boolean  = false
    fun fetchConfig(fn: (cfg: SdkConfig?) -> Unit) { fn.invoke(null) }
}
