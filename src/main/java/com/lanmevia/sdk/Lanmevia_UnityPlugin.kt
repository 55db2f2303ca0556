/*
 * Bridges calls from the Unity engine into Lanmevia_SDK. Each bridged function takes plain Int or
 * String arguments, turns Int flags into booleans by comparing them with 1 and parses JSON strings
 * into option objects before forwarding them. Results come back through
 * Lanmevia_UnityCallback.onFinish as a (ret, msg, string) triple, where a null payload becomes an
 * empty string and structured data is serialized with toString, JSONObject or an encode helper.
 * nativeAdShow instead replies through UnityPlayer.UnitySendMessage to the object named by
 * LogConfig.unityObjectName. The object keeps no fields of its own; long-lived callbacks such as
 * those from activeSetCallback and chargeSetCallback are handed straight to the SDK.
 */
package com.lanmevia.sdk

import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.util.JsonMapParser
import com.lanmevia.sdk.common.util.JsonUtil
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject

object Lanmevia_UnityPlugin {
    @JvmStatic
    fun abtestConfig(timeoutSeconds: Int, useCache: Int, cb: Lanmevia_UnityCallback) {
        // Only useCache 1 requests the cache; 0, 2 or any other value passes false.
        Lanmevia_SDK.abtestConfig(timeoutSeconds, useCache == 1) { ret, msg, data ->
            Logger2.debug { "UnityPlugin abtest: $data" }
            // The SDK payload is wrapped in a JSONObject and serialized, and a null payload
            // reaches Unity as an empty string.
            val s = data?.let { JSONObject(it).toString() } ?: ""
            cb.onFinish(ret, msg, s)
        }
    }

    @JvmStatic
    fun abtestConfigStop() {
        Lanmevia_SDK.abtestConfigStop()
    }

    @JvmStatic
    fun activeSetCallback(cb: Lanmevia_UnityCallback) {
        Logger2.info { "UnityPlugin activeSetCallback" }
        // The Unity side always receives ret 1. The SDK's first value travels in the msg slot, and
        // its message travels in the data slot, turned into an empty string when null.
        Lanmevia_SDK.activeSetCallback { ret, msg ->
            cb.onFinish(1, ret, msg ?: "")
        }
    }

    fun appOpenAdLoad() = Lanmevia_SDK.appOpenAdLoad()

    @JvmStatic
    fun appOpenAdLoad(cb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.appOpenAdLoad { ret, msg, data ->
            cb.onFinish(ret, msg, data ?: "")
        }
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, cb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.appOpenAdStart(pname) { ret, msg, data ->
            cb.onFinish(ret, msg, data ?: "")
        }
    }

    @JvmStatic
    fun appOpenAdStop() = Lanmevia_SDK.appOpenAdStop()

    @JvmStatic
    fun bannerAdHide() = Lanmevia_SDK.bannerAdHide()

    @JvmStatic
    fun bannerAdInit() = Lanmevia_SDK.bannerAdInit()

    @JvmStatic
    fun bannerAdShow(pname: String, closeBtn: Int) = Lanmevia_SDK.bannerAdShow(pname, closeBtn == 1)

    @JvmStatic
    fun charge(s: String?) {
        // Null input, or options that fail to parse, ends the call here without touching the SDK
        // or calling any callback.
        val chargeOpt = s?.let { Lanmevia_ChargeOptions.parse(it) } ?: return
        Lanmevia_SDK.charge(chargeOpt)
    }

    @JvmStatic
    fun chargeFinish(s: String?) = Lanmevia_SDK.chargeFinish(s ?: "")

    @JvmStatic
    fun chargeProducts(jsonArray: String?, cb: Lanmevia_UnityCallback) {
        // A parse failure is passed to ErrorReporter and reported to cb with ret 0.
        runCatching {
            Logger2.debug { "UnityPlugin chargeProducts: $jsonArray" }

            // Malformed JSON throws at this point, and the onFailure branch handles it.
            val json = JSONArray(jsonArray)
            val productIds = mutableListOf<String>()
            for (i in 0 until json.length()) {
                // Elements are read as strings, so a number such as 42 is collected as "42";
                // continue skips an element only when optString yields null.
                val id = json.optString(i, null) ?: continue
                productIds.add(id)
            }
            Logger2.debug { "UnityPlugin productIds: $productIds" }

            // An exception thrown synchronously by this SDK call is also caught by runCatching,
            // but one raised later inside the callback is not.
            Lanmevia_SDK.chargeProducts(productIds) { ret, msg, products ->
                var data: String? = null
                if (products != null) {
                    products.forEach {
                        Logger2.debug { "UnityPlugin it: $it" }
                    }

                    // The product list is serialized with Lanmevia_DataChargeProduct.encode; when
                    // products is null, Unity receives an empty string instead.
                    data = Lanmevia_DataChargeProduct.encode(products)
                    Logger2.debug { "UnityPlugin chargeProducts data: $data" }
                }
                cb.onFinish(ret, msg, data ?: "")
            }
        }.onFailure {
            ErrorReporter.report(it)
            // The raw input string is echoed in msg so the Unity side can see what failed to
            // parse.
            cb.onFinish(0, "chargeProducts option invalid - $jsonArray", "")
        }
    }

    @JvmStatic
    fun chargeRecovery() = Lanmevia_SDK.chargeRecovery()

    @JvmStatic
    fun chargeSetCallback(chargeCb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.chargeSetCallback { ret, msg, data ->
            Logger2.debug { "UnityPlugin charge callback data: $data" }
            // This registers the purchase-result listener with the SDK; each result's data is
            // delivered as its toString form.
            chargeCb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun customLogin(type: String, loginCb: Lanmevia_UnityCallback, chargeCb: Lanmevia_UnityCallback?) {
        // With a charge callback, the two-lambda overload routes both login and charge results to
        // Unity; without one, only login results are forwarded.
        if (chargeCb != null) {
            Lanmevia_SDK.customLogin(type, { ret, msg, data ->
                Logger2.debug { "UnityPlugin customLogin: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }, { ret, msg, data ->
                Logger2.debug { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(ret, msg, data?.toString() ?: "")
            })
        } else {
            Lanmevia_SDK.customLogin(type) { ret, msg, data ->
                Logger2.debug { "UnityPlugin customLogin: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun customLoginToken(loginCb: Lanmevia_UnityCallback, chargeCb: Lanmevia_UnityCallback?) {
        // This uses the same two-way split as customLogin: charge results go to chargeCb only when
        // one was supplied.
        if (chargeCb != null) {
            Lanmevia_SDK.customLoginToken({ ret, msg, data ->
                Logger2.debug { "UnityPlugin customLoginToken: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }, { ret, msg, data ->
                Logger2.debug { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(ret, msg, data?.toString() ?: "")
            })
        } else {
            Lanmevia_SDK.customLoginToken { ret, msg, data ->
                Logger2.debug { "UnityPlugin customLoginToken: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun fullVideoAdPreload(cb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.fullVideoAdPreload { ret, msg, data ->
            Logger2.debug { "UnityPlugin fullVideoAdPreload callback data: $ret" }
            cb.onFinish(ret, msg, data ?: "")
        }
    }

    @JvmStatic
    fun getLinkedList(): String {
        val list = Lanmevia_SDK.getLinkedList()
        Logger2.debug { "UnityPlugin getLinkedList list=$list, size=${list.size}" }

        // Each list element is put into the JSONArray in order, so an empty list comes back as
        // "[]".
        val jsonAry = JSONArray()
        list.forEach {
            jsonAry.put(it)
        }
        Logger2.debug { "UnityPlugin getLinkedList jsonAry=$jsonAry" }

        return jsonAry.toString()
    }

    @JvmStatic
    fun getPlatform(): String {
        return Lanmevia_SDK.getPlatform()
    }

    @JvmStatic
    fun getPrivacyURL(): String {
        return Lanmevia_SDK.getPrivacyURL()
    }

    @JvmStatic
    fun getTime1(cb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.getTime1 { ret, msg, data ->
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun getTransferInfo(roleId: String, roleName: String, isRoleIdFirst: Int, cb: Lanmevia_UnityCallback) {
        // The constructor receives roleName before roleId, which is the reverse of this function's
        // parameter order. Only isRoleIdFirst 1 maps to true.
        val opt = Lanmevia_TransferInfoOptions(roleName, roleId, isRoleIdFirst == 1)
        Lanmevia_SDK.getTransferInfo(opt) { ret, msg, data ->
            Logger2.debug { "UnityPlugin getTransferInfo: $data" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun getUser(): String {
        return Lanmevia_SDK.getUser().toString()
    }

    @JvmStatic
    fun getUserURL(): String {
        return Lanmevia_SDK.getUserURL()
    }

    @JvmStatic
    fun init(data: String?, cb: Lanmevia_UnityCallback) {
        // Null input falls back to Lanmevia_InitOptions(""), so init still runs.
        val options = data?.let { Lanmevia_InitOptions.parse(it) } ?: Lanmevia_InitOptions("")
        // The lambda's data shadows the input string, so the log and the reply both refer to the
        // SDK's result.
        Lanmevia_SDK.init(options) { ret, msg, data ->
            Logger2.debug { "UnityPlugin init data: $data" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun lbGlobalQuery(direction: Int, cb: Lanmevia_UnityCallback) {
        // Only direction 1 passes true; every other value passes false.
        Lanmevia_SDK.lbGlobalQuery(direction == 1) { ret, msg, data ->
            Logger2.debug { "UnityPlugin lbGlobalQuery callback data - $ret" }

            // A non-null result is encoded with Lanmevia_DataLbQuery.encode; a null result reaches
            // Unity as an empty string.
            val s = data?.let { Lanmevia_DataLbQuery.encode(it) }
            cb.onFinish(ret, msg, s ?: "")
        }
    }

    @JvmStatic
    fun lbQueryInit(s: String?) {
        // This call has no callback, so a null or unparsable input is only logged and the caller
        // gets no signal.
        if (s == null) {
            Logger2.error { "lbQueryInit options empty" }
            return
        }

        val opt = Lanmevia_LbQueryInitOptions.parse(s)
        if (opt == null) {
            Logger2.error { "lbQueryInit option invalid - $s" }
            return
        }

        Lanmevia_SDK.lbQueryInit(opt)
    }

    @JvmStatic
    fun lbScore(value: Int) {
        Lanmevia_SDK.lbScore(value)
    }

    @JvmStatic
    fun lbUserUpdate(s: String?, cb: Lanmevia_UnityCallback) {
        // Unlike lbQueryInit, invalid input here is reported back to Unity with ret 0.
        if (s == null) {
            Logger2.error { "UnityPlugin lbUserUpdate options empty" }
            cb.onFinish(0, "lbUserUpdate options empty", "")
            return
        }

        val opt = Lanmevia_LbUserUpdateOptions.parse(s)
        if (opt == null) {
            Logger2.error { "UnityPlugin lbUserUpdate option invalid - $s" }
            cb.onFinish(0, "lbUserUpdate option invalid - $s", "")
            return
        }

        Lanmevia_SDK.lbUserUpdate(opt) { ret, msg, data ->
            Logger2.info { "UnityPlugin lbUserUpdate ret:$ret, msg:$msg" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun link(type: String, cb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.link(type) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }

    @JvmStatic
    fun localGetString(k: String): String {
        // A missing key reaches Unity as an empty string rather than null.
        return Lanmevia_SDK.localGetString(k) ?: ""
    }

    @JvmStatic
    fun localSetString(k: String, v: String) {
        Lanmevia_SDK.localSetString(k, v)
    }

    @JvmStatic
    fun login(loginCb: Lanmevia_UnityCallback, chargeCb: Lanmevia_UnityCallback?) {
        // The charge callback is optional, and the same two-way split is used as in customLogin.
        if (chargeCb != null) {
            Lanmevia_SDK.login({ ret, msg, data ->
                Logger2.debug { "UnityPlugin login: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }, { ret, msg, data ->
                Logger2.debug { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(ret, msg, data?.toString() ?: "")
            })
        } else {
            Lanmevia_SDK.login { ret, msg, data ->
                Logger2.debug { "UnityPlugin login: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun logout(deleteAccount: Int, cb: Lanmevia_UnityCallback) {
        // Only deleteAccount 1 maps to true.
        Lanmevia_SDK.logout(deleteAccount == 1) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }

    @JvmStatic
    fun manageSubscriptions(sku: String?) = Lanmevia_SDK.manageSubscriptions(sku)

    @JvmStatic
    fun nativeAdShow(type: Int, unionId: String, pname: String, data: String) {
        Logger2.debug { "UnityPlugin nativeAdShow - $type,$unionId,$pname,$data" }
        // Type 1 shows a reward ad and any other type shows a full-screen video. unionId is only
        // logged.
        when (type) {
            1 -> {
                Lanmevia_SDK.rewardAdShow(pname) { ret, msg, _ ->
                    Logger2.debug { "UnityPlugin nativeAdShow reward callback data: $ret" }
                    // The reply has the form "status,type,data", where status is 1 only when ret
                    // is 1. For example, ret 1 with type 1 and data "abc" sends "1,1,abc", while
                    // ret 2 sends "0,1,abc".
                    val s = "${if (ret == 1) 1 else 0}" +
                            ",${type}" +
                            ",${data}"
                    // The result goes to the Unity method OnAdCallback on the object named in
                    // LogConfig, not through a Lanmevia_UnityCallback.
                    UnityPlayer.UnitySendMessage(LogConfig.unityObjectName, "OnAdCallback", s)
                }
            }

            else -> {
                Lanmevia_SDK.fullVideoAdShow(pname) { ret, _, _ ->
                    Logger2.debug { "UnityPlugin nativeAdShow inter callback data: $ret" }
                    val s = "${if (ret == 1) 1 else 0}" +
                            ",${type}" +
                            ",${data}"
                    UnityPlayer.UnitySendMessage(LogConfig.unityObjectName, "OnAdCallback", s)
                }
            }
        }
    }

    @JvmStatic
    fun onBackPressed() {
        Logger2.info { "UnityPlugin onBackPressed" }
        // Back presses are handled by Lanmevia_SDKAndroid rather than Lanmevia_SDK.
        Lanmevia_SDKAndroid.onBackPressed()
    }

    @JvmStatic
    fun pushEvent(event: String?, params: String?) {
        if (event == null) return
        // An event sent with null params, or with params that fail to parse, is dropped without
        // being pushed.
        val json = params?.let { JsonMapParser.parse(it) } ?: return

        // Convert each JSON element of the parsed object into a plain value
        val data = LinkedHashMap<String, Any?>()
        for ((key, value) in json) {
            data[key] = JsonUtil.toAny(value)
        }

        Lanmevia_SDK.pushEvent(event, data)
    }

    @JvmStatic
    fun pushRoleInfo(roleId: String, roleName: String, serverId: String) = Lanmevia_SDK.pushRoleData(roleId, roleName, serverId)

    @JvmStatic
    fun requestReview() = Lanmevia_SDK.requestReview()

    @JvmStatic
    fun rewardAdPreLoad(cb: Lanmevia_UnityCallback?) {
        // With no callback, the preload is started through the SDK overload that takes no
        // listener.
        if (cb != null) {
            Lanmevia_SDK.rewardAdPreload { ret, msg, data ->
                Logger2.debug { "UnityPlugin rewardAdPreLoad callback data: $ret" }
                cb.onFinish(ret, msg, data ?: "")
            }
        } else {
            Lanmevia_SDK.rewardAdPreload()
        }
    }

    @JvmStatic
    fun showAccountCenter() = Lanmevia_SDK.showAccountCenter()


    @JvmStatic
    fun socialShare(opt: String?, cb: Lanmevia_UnityCallback) {
        // parse receives the possibly null string directly; a null result is reported to Unity
        // with ret 0 and the SDK is not called.
        val options = Lanmevia_SocialShareOptions.parse(opt)
        if (options == null) {
            cb.onFinish(0, "options invalid", "")
            return
        }
        Lanmevia_SDK.socialShare(options) { ret, msg, data ->
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }


    @JvmStatic
    fun switchAccount(type: String, cb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.switchAccount(type) { ret, msg, data ->
            Logger2.debug { "UnityPlugin switchAccount: $data" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun transferLoad(cb: Lanmevia_UnityCallback) {
        // The loaded data is passed to Unity as is, or as an empty string when null.
        Lanmevia_SDK.transferLoad { ret, msg, data ->
            cb.onFinish(ret, msg, data ?: "")
        }
    }

    @JvmStatic
    fun transferSave(d: String, cb: Lanmevia_UnityCallback) {
        // Any data the SDK returns is discarded, so the reply carries only ret and msg.
        Lanmevia_SDK.transferSave(d) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }

    @JvmStatic
    fun unlink(type: String, cb: Lanmevia_UnityCallback) {
        Lanmevia_SDK.unlink(type) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }
}
