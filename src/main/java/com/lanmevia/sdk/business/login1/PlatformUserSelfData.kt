/*
 * Holds a signed-in user's tokens and profile, serialized to JSON under short key names. fromJson
 * is the only way to get an instance with a usable session: it decodes the text and attaches a
 * LoginInfo parsed from uid. copyFrom and copyAllFrom move tokens, and under conditions profile
 * fields, into the mutable data of a RemoteLoginUser.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.common.http.DomainProvider
import com.lanmevia.sdk.common.util.DebugUtil
import com.lanmevia.sdk.common.util.JsonConvertible
import com.lanmevia.sdk.common.util.JsonFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class PlatformUserSelfData(
    @SerialName("u") val uid: String,
    @SerialName("rt") val refreshTime: Long,
    @SerialName("rn") val realName: Boolean,

    @SerialName("tk") var token: String,
    @SerialName("te") var tokenExpireTime: Long,
    @SerialName("it") var idToken: String,
    @SerialName("ite") var idTokenExpireTime: Long,

    @SerialName("n") var name: String,
    @SerialName("p") var photo: String,
    @SerialName("e") var email: String,
    @SerialName("lk") var links: String,
    @SerialName("ex") var extra: JsonObject?,
) : JsonConvertible {
    /**
     * Transient, so toString and toJsonElement never write it, and it has to be rebuilt from uid
     * each time the JSON is decoded.
     */
    @Transient
    private var _session: LoginInfo? = null

    /**
     * Throws unless _session was set; only fromJson sets it, so instances built any other
     * way have no session.
     */
    val session: LoginInfo
        get() = _session!!

    fun toLoginRecord(): LoginRecord {
        return LoginRecord(refreshTime * 1000, false, realName)
    }

    // Returns null once the id token has expired, allowing a 20 s tolerance.
    fun getValidIdToken(): String? {
        val errorTolerance = 20000
        // Example: with idTokenExpireTime 100 the scaled expiry is 100000, so null is returned
        // only once now() exceeds 120000.
        return if (idTokenExpireTime * 1000 < DebugUtil.now() - errorTolerance) {
            null
        } else {
            idToken
        }
    }

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        return Json.encodeToString(this)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: String): PlatformUserSelfData? {
            return try {
                // A decode failure and a null from parseUid both end in the catch, so callers get
                // null rather than an instance without a session.
                val data = JsonFactory.create().decodeFromString<PlatformUserSelfData>(json)
                data._session = LoginSession.parseUid(data.uid)!!
                data
            } catch (e: Throwable) {
                null
            }
        }


        fun copyFrom(
            user: RemoteLoginUser,
            data: PlatformUserSelfData,
            refreshDetail: Boolean = true
        ) {
            user.data.token = data.token
            user.data.tokenExpireTime = data.tokenExpireTime
            user.data.idToken = data.idToken
            user.data.idTokenExpireTime = data.idTokenExpireTime

            // Profile fields are copied whenever refreshDetail is false; otherwise only when the
            // current domain matches the region code of data's session, which reads session and so
            // requires data to come from fromJson.
            val shouldRefreshDetail =
                (!refreshDetail) || DomainProvider.getDomain().matchesRegion(data.session.code)
            if (shouldRefreshDetail) {
                user.data.name = data.name
                user.data.photo = data.photo
                user.data.email = data.email
                user.data.links = data.links
                user.data.extra = data.extra
            }
        }

        fun copyAllFrom(
            user: RemoteLoginUser,
            data: PlatformUserSelfData
        ) {
            // Passing false skips the region check, so profile fields are always overwritten along
            // with the tokens.
            copyFrom(user, data, false)
        }
    }

}
