package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.Lanmevia_DataTransferInfo
import com.lanmevia.sdk.Lanmevia_TransferInfoOptions
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.util.getString

/**
 * Account transfer through the backend, for the logged-in account: the transfer code (id and
 * password) the player takes to another device, and the game data kept for that move.
 */
internal object TransferService {

    /** Asks the backend for the transfer code of the options' role; answers TransferGet. */
    fun get(options: Lanmevia_TransferInfoOptions) {
        val params = account() + mapOf(
            "role_name" to options.roleName,
            "role_id" to options.roleId,
            "role_id_first" to options.isRoleIdFirst
        )
        UserApi.post(SdkRuntime.buildUserUrl("/sdk/user/transfer/get"), params) { content ->
            val id = content?.getString("id")
            val pwd = content?.getString("pwd")
            if (id.isNullOrEmpty() || pwd.isNullOrEmpty()) {
                EventBus.post(BusinessEvent.TransferGet.ordinal, 0, LoginError.Fail.ordinal)
            } else {
                EventBus.post(BusinessEvent.TransferGet.ordinal, 1, LoginError.Success.ordinal, Lanmevia_DataTransferInfo(id, pwd))
            }
        }
    }

    /** The game data saved for the account; [fn] gets it ("" when none was saved) or null on failure. */
    fun load(fn: (String?) -> Unit) {
        UserApi.post(SdkRuntime.buildUserUrl("/sdk/user/transfer/load"), account()) { content ->
            fn(content?.let { it.getString("data") ?: "" })
        }
    }

    /** Saves [data] as the account's game data; [fn] gets whether it was saved. */
    fun save(data: String, fn: (Boolean) -> Unit) {
        UserApi.post(SdkRuntime.buildUserUrl("/sdk/user/transfer/save"), account() + ("data" to data)) { content ->
            fn(content != null)
        }
    }

    private fun account(): Map<String, Any?> {
        val session = SdkRuntime.loginManager
        return mapOf("uid" to session.getUid(), "token" to session.getUserToken())
    }
}
