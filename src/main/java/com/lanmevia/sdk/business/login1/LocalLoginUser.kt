/*
 * Represents a user created on the device, whose token, name and tags are always empty and whose
 * only mutable state is an optional LoginInfo. Setting that info writes the user at once to the
 * key-value store under the local login key, using toString as the stored form.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.ChargeStorageKeys
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.common.storage.KeyValueStore

class LocalLoginUser(
    override val userId: String,
    val creationTime: Long,
    val isNewReg: Boolean,
) : LoginUser {
    private var storedLoginInfo: LoginInfo? = null

    override val token: String
        get() = ""

    override val name: String
        get() = ""

    override val tags: List<String>
        get() = emptyList()

    override val loginInfo: LoginInfo
        get() {
            // Before setLoginInfo is called, each read returns a new LoginInfo with both fields
            // null, and the stored field stays null.
            return storedLoginInfo ?: LoginInfo(null, null)
        }

    override fun setLoginInfo(info: LoginInfo) {
        storedLoginInfo = info
        saveToStorage()
    }

    override fun toLoginRecord(): LoginRecord {
        // Passes true as the second argument for every local user, whereas RemoteLoginUser takes
        // its record from the platform data.
        return LoginRecord(this.creationTime, true, this.isNewReg)

    }

    fun saveToStorage() {
        val value = this.toString()
        PrefsProvider.get(KeyValueStore).putString(
            ChargeStorageKeys.localLoginUserKey,
            value
        )
    }

    // 存储格式: creationTime^userId^token^name
    override fun toString(): String {
        val loginInfo = this.storedLoginInfo
        // Missing info gives empty segments: creationTime 1000 and userId u1 with no info yield
        // "1000^u1^^".
        val token = loginInfo?.code ?: ""
        val name = loginInfo?.name ?: ""
        return this.creationTime.toString() + "^" + this.userId + "^" + token + "^" +
                name
    }
}
