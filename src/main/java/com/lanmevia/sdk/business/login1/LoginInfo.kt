package com.lanmevia.sdk.business.login1

/**
 * The region a user belongs to: [code] is the backend region (the host prefix of the user's API),
 * [name] the country. The session's regionCode and regionName come from here.
 */
data class LoginInfo(val code: String?, val name: String?) {

    /** True once both the code and the name are known. */
    val isValid: Boolean get() = hasCode() && hasName()

    fun hasCode(): Boolean = !code.isNullOrEmpty()

    fun hasName(): Boolean = !name.isNullOrEmpty()
}
