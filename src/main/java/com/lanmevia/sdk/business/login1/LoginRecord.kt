package com.lanmevia.sdk.business.login1

/**
 * A user's registration: when it happened ([regTime], ms), whether that time stays out of login
 * reports (a device user's own creation time), and whether this login created the account.
 * [forUid] ties the record to the uid the session binds.
 */
data class LoginRecord(
    val regTime: Long,
    val skipRegTime: Boolean,
    val isNewReg: Boolean,
    val uid: String? = null,
) {
    fun forUid(uid: String): LoginRecord = copy(uid = uid)

    /** Whether all bits of [flag] are set: [FLAG_NEW_REG] while the login created the account. */
    fun hasFlag(flag: Int): Boolean {
        val flags = if (isNewReg) FLAG_NEW_REG else 0
        return (flags and flag) == flag
    }

    companion object {
        const val FLAG_NEW_REG = 1
    }
}
