/*
 * Keeps the signed-in user's session as separate atomic references, so any thread can read or set
 * one field without locking. The bind methods fill the fields from a login result: bind sets uid,
 * encoded uid and registration record, while bindUserProfile and bindUserDetails copy name, token
 * and region and post a SetRegion event on the EventBus. clear resets everything to null before
 * another user is bound. The companion UidUtil parses region data out of uid strings, builds the
 * salted encoded uid and normalizes platform uids.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.util.DebugUtil
import kotlinx.atomicfu.atomic

internal class LoginSession {

    /**
     * Each field is its own atomic and no lock spans several of them, so methods that write many
     * fields do not publish them as one unit.
     */
    private val uid = atomic<String?>(null)
    private val encodedUid = atomic<String?>(null)
    private val userName = atomic<String?>(null)
    private val userToken = atomic<String?>(null)
    private val regionCode = atomic<String?>(null)
    private val regionName = atomic<String?>(null)
    private val regInfo = atomic<LoginRecord?>(null)
    private val roleName = atomic<String?>(null)
    private val roleId = atomic<String?>(null)
    private val serverId = atomic<String?>(null)
    
    fun getUid(): String? = uid.value
    
    fun getUserName(): String? = userName.value
    
    fun getUserToken(): String? = userToken.value
    
    fun setEncodedUid(value: String?) {
        encodedUid.value = value
    }
    
    fun getRegionCode(): String? = regionCode.value
    
    fun getRegionName(): String? = regionName.value
    
    fun getRegInfo(): LoginRecord? = regInfo.value
    
    fun setRoleId(value: String?) {
        roleId.value = value
    }
    
    fun getRoleId(): String? = roleId.value
    
    fun getRoleName(): String? = roleName.value
    
    fun setRoleName(value: String?) {
        roleName.value = value
    }
    
    fun getServerId(): String? = serverId.value
    
    fun setServerId(value: String?) {
        serverId.value = value
    }
    
    fun getEncodedUid(): String? = encodedUid.value
    
    /**
     * Region checks treat an empty string as absent, while hasUid only tests for null, so an empty
     * uid still counts as bound.
     */
    fun hasRegionName(): Boolean = !regionName.value.isNullOrEmpty()
    
    fun hasUid(): Boolean = uid.value != null
    
    fun hasRegionCode(): Boolean = !regionCode.value.isNullOrEmpty()
    
    fun clear() {
        uid.value = null
        encodedUid.value = null
        userName.value = null
        userToken.value = null
        regionCode.value = null
        regionName.value = null
        regInfo.value = null
        roleName.value = null
        roleId.value = null
        serverId.value = null
    }
    
    /**
     * A caller-supplied encodedUid wins; when it is null, one is derived from uid and the
     * configured salt. Name, token and region are left untouched.
     */
    fun bind(uid: String, regInfo: LoginRecord, encodedUid: String? = null) {
        this.uid.value = uid
        this.encodedUid.value = encodedUid ?: UidUtil.buildEncodedUid(uid)
        this.regInfo.value = regInfo.forUid(uid)
    }
    
    /**
     * Unlike bindUserDetails, this leaves uid and encodedUid alone, overwrites both region fields
     * whatever their value, and always posts SetRegion.
     */
    fun bindUserProfile(user: RemoteLoginUser) {
        regInfo.value = user.toLoginRecord().forUid(user.userId)
        userName.value = user.name
        userToken.value = user.token
        val loginInfo = user.loginInfo
        regionCode.value = loginInfo.code
        regionName.value = loginInfo.name
        EventBus.post(BusinessEvent.SetRegion.ordinal, loginInfo.code)
    }
    
    fun bindUserDetails(uid: String, isDebug: Boolean, user: LoginUser) {
        this.uid.value = uid
        // Outside debug mode the encoded uid is not touched, so any earlier value stays.
        if (isDebug) {
            encodedUid.value = UidUtil.buildEncodedUid(uid)
        }
        
        regInfo.value = user.toLoginRecord().forUid(uid)
        userName.value = user.name
        userToken.value = user.token
        
        val loginInfo = user.loginInfo ?: return
        // Region values are replaced only when present, and SetRegion is posted only with a code.
        if (loginInfo.hasCode()) {
            regionCode.value = loginInfo.code
            EventBus.post(BusinessEvent.SetRegion.ordinal, loginInfo.code)
        }
        if (loginInfo.hasName()) {
            regionName.value = loginInfo.name
        }
    }
    
    fun bindRegion(region: LoginInfo) {
        if (region.hasCode()) {
            regionCode.value = region.code
        }
        if (region.hasName()) {
            regionName.value = region.name
        }
    }
    
    /**
     * Also true when no uid is bound, since null never equals a String.
     */
    fun isOtherUser(uid: String): Boolean = uid != this.uid.value
    
    fun hasCapability(bitFlag: Int): Boolean {
        val current = regInfo.value ?: return false
        return current.hasFlag(bitFlag)
    }
    
    companion object UidUtil {
        fun parseUid(uid: String): LoginInfo? {
            // Form u:code:name:rest, where limit 4 keeps later colons inside the last part. For
            // example, "u:ab:cd:x:y" gives u, ab, cd, x:y and returns LoginInfo("ab", "CD"),
            // while "u:ab:cd" has three parts and returns null.
            if (uid[0] == 'u' && uid[1] == ':') {
                val parts = uid.split(':', limit = 4)
                return if (parts.size != 4) {
                    null
                } else {
                    val code = parts[1]
                    val name = parts[2]
                    if (code.isNotEmpty() && name.isNotEmpty()) {
                        return LoginInfo(code, name.uppercase())
                    } else {
                        null
                    }
                }
            } else if (uid[0] == '1' && uid.length > 7) {
                val code = uid.substring(1, 3)
                val charA = uid.substring(3, 5).toIntOrNull(16)?.toChar()
                val charB = uid.substring(5, 7).toIntOrNull(16)?.toChar()
                if (charA == null || charB == null) {
                    return null
                }
                val name = charArrayOf(charA, charB).concatToString().uppercase()
                return LoginInfo(code, name)
            }
            return null
        }
        
        fun buildEncodedUid(uid: String): String {
            val config = SdkRuntime.manager
            // The digest covers uid and salt joined by &, and the x: prefix marks the encoded
            // form.
            return "x:" + DebugUtil.digest("$uid&${config.salt}")
        }
        
        fun normalizePlatformUid(platformUid: String): String {
            // Uids already prefixed d: or u: pass unchanged; others get f: only when debug logging
            // is on, so "123" becomes "f:123".
            return if (platformUid.length >= 2 && (platformUid[0] == 'd' || platformUid[0] == 'u') && platformUid[1] == ':') {
                platformUid
            } else {
                if (LogConfig.debugEnabled) "f:$platformUid" else platformUid
            }
        }
    }
}
