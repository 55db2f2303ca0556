package com.lanmevia.sdk

import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.ErrorMessages
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.ToastHelper
import com.lanmevia.sdk.business.ad1.AdBanner
import com.lanmevia.sdk.business.ad.VideoAdShowOptions
import com.lanmevia.sdk.business.login1.LoginModule
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.Platform
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.http.httpRetryCheckErrorStatus
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.storage.KeyValueStore

@Suppress("unused")
object Lanmevia_SDK {
    /**
     * Created on first use by localGetString or localSetString, so the "app" store is never opened
     * if the game does not use local strings.
     */
    private val gameKVHelper by lazy { KeyValueStore("app") }

    /**
     * Runs once, the first time anything touches Lanmevia_SDK, so the first call of any method below
     * also queues mainSDKInit on TaskExecutor rather than running it inline on the caller's
     * thread.
     */
    init {
        TaskExecutor.execute { mainSDKInit() }
    }

    @JvmStatic
    fun abtestConfig(fn: (code: Int, message: String, data: Map<String, String>) -> Unit) {
        // Default cache settings are 10 and true. The overload below packs them as Pair(mUseCache,
        // mCacheMsec), Boolean first, so this call sends (true to 10).
        abtestConfig(mCacheMsec = 10, mUseCache = true, fn)
    }


    @JvmStatic
    fun abtestConfigStop() {
        // Sends the stop event with a null payload and the extra true argument. Unlike
        // abtestConfig, it passes no result callback.
        EventBus.send(BusinessEvent.AbtestConfigStop.ordinal, null, true)
    }

    @JvmStatic
    fun activeSetCallback(fn: (event: String, data: String?) -> Unit) {
        // Plain assignment into the shared holder, so each call replaces the previously registered
        // callback rather than adding a second one.
        SdkRuntime.eventCallback.value = fn
    }

    @JvmStatic
    fun appOpenAdLoad() {
        // Passes null explicitly so the call resolves to the nullable-callback overload, which
        // sends a preload with no caller notification.
        appOpenAdLoad(null)
    }

    @JvmStatic
    fun appOpenAdLoad(fn: ((code: Int, message: String, data: String?) -> Unit)? = null) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """appOpenAdLoad""" }
        // The payload is false. The lambda always reaches the bus non-null and forwards to fn only
        // when one was given, so a handler can invoke its callback without checking for null.
        EventBus.send(BusinessEvent.AdAppOpenPreload.ordinal, false) { code: Int, message: String, data: String? ->
            fn?.invoke(code, message, data)
        }
    }

    @JvmStatic
    fun appOpenAdStart(fn: (code: Int, message: String, data: String) -> Unit) {
        // Uses "start" as the placement name. The overload wraps it in an AdShowRequest whose
        // third argument is true.
        appOpenAdStart("start", fn)
    }

    @JvmStatic
    fun appOpenAdStop() {
        EventBus.send(BusinessEvent.AdAppOpenStop.ordinal)
    }

    @JvmStatic
    fun bannerAdHide() {
        EventBus.send(BusinessEvent.AdBannerHide.ordinal)
    }

    @JvmStatic
    fun bannerAdInit() {
        EventBus.send(BusinessEvent.AdBannerInit.ordinal)
    }

    @JvmStatic
    fun bannerAdShow(pname: String) {
        // Defaults mCloseBtn to true, so the banner request is built with the close button flag
        // set.
        bannerAdShow(pname, true)
    }

    @JvmStatic
    fun charge(productId: String) {
        // Wraps the bare product id in Lanmevia_ChargeOptions so both charge entry points share one
        // path and one failure toast.
        charge(Lanmevia_ChargeOptions(productId))
    }

    @JvmStatic
    fun chargeFinish(orderSn: String) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """chargeFinish""" }
        // The order serial number is the whole payload. No callback is attached, so the caller
        // gets no confirmation.
        EventBus.send(BusinessEvent.ChargeFinished.ordinal, orderSn)
    }

    @JvmStatic
    fun chargeProducts(list: List<String>, fn: (code: Int, message: String, data: List<Lanmevia_DataChargeProduct>) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """chargeProducts $list -> $list""" }
        // The callback goes to the bus untouched, so its typed product list depends on the
        // ChargeProducts handler calling it with that shape.
        EventBus.send(BusinessEvent.ChargeProducts.ordinal, list, fn)
    }

    @JvmStatic
    fun chargeRecovery() {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """chargeRecovery""" }
        // The result is reported only by toast, never to the caller. Any code other than 1 shows
        // the message that came back, while code 1 shows the fixed ChargeNotItemRestored text from
        // ErrorMessages.
        EventBus.send(BusinessEvent.ChargeRecovery.ordinal) { code, message, _ ->
            if (code != 1) {
                ToastHelper.showToast(message)
            } else {
                ToastHelper.showToast(ErrorMessages.message(LoginError.ChargeNotItemRestored))
            }
        }
    }

    @JvmStatic
    fun chargeSetCallback(fn: (code: Int, message: String, data: Lanmevia_DataCharge) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """chargeSetCallback""" }
        // The callback itself is the payload. The deprecated login overloads below reuse this
        // method when given a chargeFn.
        EventBus.send(BusinessEvent.ChargeSetCallback.ordinal, fn)
    }

    @JvmStatic
    fun customLogin(type: String, fn: (code: Int, message: String, data: Lanmevia_DataLogin?) -> Unit) {
        // Passes null as chargeFn, so the deprecated overload sends the Login event and registers
        // no charge callback.
        customLogin(type, fn, null)
    }

    @JvmStatic
    fun customLoginToken(fn: (code: Int, message: String, data: Lanmevia_DataLogin?) -> Unit) {
        customLoginToken(fn, null)
    }

    @JvmStatic
    fun fullVideoAdPreload() {
        // The empty unionId picks the String overload, which ignores it and calls the
        // nullable-callback overload with null.
        fullVideoAdPreload("")
    }

    @JvmStatic
    fun fullVideoAdShow(pname: String, fn: (code: Int, message: String, data: String) -> Unit) {
        // Goes through the deprecated four-argument overload with mAutoPreload false. The empty
        // unionId is never read.
        fullVideoAdShow("", pname, fn)
    }

    @JvmStatic
    fun getLinkedList(): List<String> {
        // Reads tags from the current user held by LoginModule's logic handler. If there is no
        // user, the caller gets an empty list instead of null.
        return LoginModule.instance.logicHandler.currentUser()?.tags ?: emptyList()
    }

    @JvmStatic
    fun getPlatform(): String {
        return Platform.platform
    }

    @JvmStatic
    fun getPrivacyURL(): String {
        return ToastHelper.getPrivacyUrl();
    }

    @JvmStatic
    fun getTime1(fn: (code: Int, message: String, data: Long?) -> Unit) {
        // The request is marked for retry, and httpRetryCheckErrorStatus is passed as the check
        // that decides which failures are retried.
        val request = HttpRequest(method = "GET", url = SdkRuntime.buildBaseUrl("/proxygo/sdk/api/getTime1")).also { it.retry.value = true }
        HttpClient.send(request, { err, response ->
            if (err != null) {
                fn(0, ErrorReporter.messageFor(LoginError.Fail.ordinal), null)
            } else {
                // A success body is trimmed before parsing, so "  42\n" gives 42. The !! relies on
                // the client supplying a response whenever err is null.
                val value = response!!.body.trim().toLongOrNull()
                // Only a positive number counts as success. "abc", "0" and "-5" all end as code 0
                // with a null value, the same as a network error.
                if (value != null && value > 0) {
                    fn(1, ErrorReporter.messageFor(LoginError.Success.ordinal), value)
                } else {
                    fn(0, ErrorReporter.messageFor(LoginError.Fail.ordinal), null)
                }
            }
        }, ::httpRetryCheckErrorStatus)
    }

    @JvmStatic
    fun getTransferInfo(options: Lanmevia_TransferInfoOptions, fn: (code: Int, message: String, data: Lanmevia_DataTransferInfo?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """getTransferInfo""" }
        EventBus.send(BusinessEvent.TransferGet.ordinal, options, fn)
    }

    @JvmStatic
    fun getUser(): Lanmevia_DataGetUser {
        // Takes a snapshot of the session at call time. Every null field becomes "", so callers
        // cannot tell a missing value from an empty one.
        return SdkRuntime.loginManager.let {
            Lanmevia_DataGetUser(
                uid = it.getUid() ?: "",
                userName = it.getUserName() ?: "",
                userToken = it.getUserToken() ?: "",
                regionCode = it.getRegionCode() ?: "",
                regionName = it.getRegionName() ?: ""
            )
        }
    }


    @JvmStatic
    fun getUserURL(): String {
        return ToastHelper.getUserUrl();
    }

    @JvmStatic
    fun init(appv: String, fn: (code: Int, message: String, data: Lanmevia_DataInit) -> Unit) {
        // Builds Lanmevia_InitOptions from the app version alone and sends it through the full init
        // overload.
        init(Lanmevia_InitOptions(appv), fn)
    }

    @JvmStatic
    fun lbGlobalQuery(fn: (code: Int, message: String, data: List<Lanmevia_DataLbQuery>) -> Unit) {
        // Uses false for up, so the query is sent as (Type.global to false).
        lbGlobalQuery(false, fn)
    }

    @JvmStatic
    fun lbQueryInit(options: Lanmevia_LbQueryInitOptions) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """lbQueryInit""" }
        EventBus.send(BusinessEvent.LeaderboardQueryInit.ordinal, options)
    }

    @JvmStatic
    fun lbScore(score: Int) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """lbScore""" }
        EventBus.send(BusinessEvent.LeaderboardScore.ordinal, score)
    }

    @JvmStatic
    fun lbUserUpdate(options: Lanmevia_LbUserUpdateOptions, fn: (code: Int, message: String, data: Any?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """lbUserUpdate""" }
        EventBus.send(BusinessEvent.LeaderboardUserUpdate.ordinal, options, fn)
    }

    @JvmStatic
    fun link(type: String, fn: (code: Int, message: String, data: Any?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """link""" }
        EventBus.send(BusinessEvent.Link.ordinal, type, fn)
    }

    @JvmStatic
    fun localGetString(k: String): String? {
        return gameKVHelper.getString(k)
    }

    @JvmStatic
    fun localSetString(k: String, v: String) {
        // The third argument true is passed to the store as is. Its effect depends on
        // KeyValueStore.
        gameKVHelper.putString(k, v, true)
    }

    @JvmStatic
    fun login(fn: (code: Int, message: String, data: Lanmevia_DataLogin?) -> Unit) {
        // Goes through the deprecated overload with a null chargeFn, so no charge callback is
        // registered.
        login(fn, null)
    }

    @JvmStatic
    fun logout(fn: (code: Int, message: String, data: Any?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """logout""" }
        // Uses deleteAccount = false, so a plain logout never asks for account deletion.
        logout(false, fn)
    }

    @JvmStatic
    fun manageSubscriptions(s: String? = null) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """manageSubscriptions""" }
        EventBus.send(BusinessEvent.ManageSubscriptions.ordinal, s)
    }

    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any?>) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """pushEvent-$event""" }
        // Sent straight through SdkRuntime.pushClient with errorLimit = true, not through EventBus,
        // and no result reaches the caller.
        SdkRuntime.pushClient.push(event = event, data = data, errorLimit = true)
    }

    @JvmStatic
    fun pushRoleData(roleId: String, roleName: String, serverId: String) {
        // The role is posted as event "role" with short keys: rid is roleId, rnm is roleName and
        // sid is serverId.
        SdkRuntime.pushClient.post(
            uri = "/flowsdk/event",
            value = mapOf(
                "event" to "role",
                "data" to mapOf(
                    "rid" to roleId,
                    "rnm" to roleName,
                    "sid" to serverId
                )
            )
        )
        // The role is copied into the session only when it already has a uid. Before login the
        // data is posted but not kept locally.
        with(SdkRuntime.loginManager) {
            if (this.hasUid()) {
                this.setRoleName(roleName)
                this.setRoleId(roleId)
                this.setServerId(serverId)
            }
        }
        // Sent after the session fields are written, with no payload, so a handler must read the
        // role from the session.
        EventBus.send(BusinessEvent.PushRoleData.ordinal)
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "fn not support", replaceWith = ReplaceWith("requestReview()", "com.lanmevia.sdk.Lanmevia_SDK.requestReview"))
    @JvmStatic
    fun requestReview(fn: (code: Int, message: String, data: Any?) -> Unit) {
        // Triggers the review flow, then reports code 1 on TaskExecutor without waiting for it. fn
        // always sees success, whatever the review outcome.
        requestReview()
        TaskExecutor.execute {
            fn(1, ErrorMessages.message(LoginError.Success), null)
        }
    }

    @JvmStatic
    fun rewardAdPreload() {
        // Uses an empty unionId and a null callback, going through the deprecated two-argument
        // overload.
        rewardAdPreload("", null)
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "unionId not support")
    @JvmStatic
    fun rewardAdPreload(unionId: String) {
        rewardAdPreload(unionId, null)
    }

    @JvmStatic
    fun rewardAdPreload(fn: (code: Int, message: String, data: String?) -> Unit) {
        rewardAdPreload("", fn)
    }

    @JvmStatic
    fun rewardAdShow(pname: String, fn: (code: Int, message: String, data: String) -> Unit) {
        // Forwards to the deprecated overload. The empty unionId is dropped there and only pname
        // and fn reach AdShowRequest.
        rewardAdShow("", pname, fn)
    }

    @JvmStatic
    fun showAccountCenter() {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """showAccountCenter""" }
        EventBus.send(BusinessEvent.ShowAccountCenter.ordinal)
    }

    @JvmStatic
    fun socialShare(options: Lanmevia_SocialShareOptions, fn: (code: Int, message: String, data: Any?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """socialShare""" }
        EventBus.send(BusinessEvent.SocialShare.ordinal, options, fn)
    }

    @JvmStatic
    fun switchAccount(type: String, fn: (code: Int, message: String, data: Lanmevia_DataLogin?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """switchAccount""" }
        EventBus.send(BusinessEvent.SwitchAccount.ordinal, type, fn)
    }

    @JvmStatic
    fun transferLoad(fn: (code: Int, message: String, data: String) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """transferLoad""" }
        EventBus.send(BusinessEvent.TransferLoad.ordinal, fn)
    }

    @JvmStatic
    fun transferSave(d: String, fn: (code: Int, message: String, data: Any?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """transferSave""" }
        EventBus.send(BusinessEvent.TransferSave.ordinal, d, fn)
    }

    @JvmStatic
    fun unlink(type: String, fn: (code: Int, message: String, data: Any?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """unlink""" }
        EventBus.send(BusinessEvent.Unlink.ordinal, type, fn)
    }

    internal fun initialize() {
        // Only logs, with no other effect. The object's init block is what schedules mainSDKInit.
        Logger2.info { "${Lanmevia_SDK::class.simpleName}::initialize" }
    }

    @JvmStatic
    fun abtestConfig(mCacheMsec: Int, mUseCache: Boolean, fn: (code: Int, message: String, data: Map<String, String>) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """abtestConfig""" }
        // The Pair order is Boolean first, then Int, so abtestConfig(10, true, fn) sends (true to
        // 10).
        EventBus.send(BusinessEvent.AbtestConfig.ordinal, mUseCache to mCacheMsec, fn)
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, fn: (code: Int, message: String, data: String) -> Unit) {
        // The third AdShowRequest argument is true here. rewardAdShow uses the two-argument form,
        // and fullVideoAdShow passes mAutoPreload.
        EventBus.send(BusinessEvent.AdAppOpenShow.ordinal, VideoAdShowOptions(pname, fn, true))
    }

    @JvmStatic
    fun bannerAdShow(pname: String, mCloseBtn: Boolean) {
        EventBus.send(BusinessEvent.AdBannerShow.ordinal, AdBanner.ShowRequest(pname, mCloseBtn))
    }

    @JvmStatic
    fun charge(options: Lanmevia_ChargeOptions) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """charge""" }
        // Failures surface only as a toast when code is 0. Purchase results reach the game through
        // the callback registered with chargeSetCallback.
        EventBus.send(BusinessEvent.Charge.ordinal, options) { code, message, _: Any? ->
            if (code == 0) {
                ToastHelper.showToast(message)
            }
        }
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "use customLogin(type, fn)")
    @JvmStatic
    fun customLogin(type: String, fn: (code: Int, message: String, data: Lanmevia_DataLogin?) -> Unit, chargeFn: ((code: Int, message: String, data: Lanmevia_DataCharge) -> Unit)?) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """customLogin""" }
        // The login type is the payload. customLoginToken sends "token" and login sends null
        // through the same Login event.
        EventBus.send(BusinessEvent.Login.ordinal, type, fn)
        // The charge callback is registered after the Login event is sent, and only when one was
        // given. A null chargeFn leaves any earlier registration untouched.
        if (chargeFn != null) {
            chargeSetCallback(chargeFn)
        }
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "use customLoginToken(fn)")
    @JvmStatic
    fun customLoginToken(fn: (code: Int, message: String, data: Lanmevia_DataLogin?) -> Unit, chargeFn: ((code: Int, message: String, data: Lanmevia_DataCharge) -> Unit)?) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """customLoginToken""" }
        EventBus.send(BusinessEvent.Login.ordinal, "token", fn)
        if (chargeFn != null) {
            chargeSetCallback(chargeFn)
        }
    }

    @JvmStatic
    fun fullVideoAdPreload(fn: ((code: Int, message: String, data: String?) -> Unit)? = null) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """fullVideoAdPreload""" }
        // Mirrors appOpenAdLoad: the payload is false and the wrapper calls fn only when it is
        // non-null.
        EventBus.send(BusinessEvent.AdInterPreload.ordinal, false) { code: Int, message: String, data: String? ->
            fn?.invoke(code, message, data)
        }
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "unionId not support")
    @JvmStatic
    fun fullVideoAdPreload(unionId: String) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """fullVideoAdPreload""" }
        // unionId is only logged around and never forwarded. The null picks the nullable-callback
        // overload.
        fullVideoAdPreload(null)
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "unionId not support")
    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, fn: (code: Int, message: String, data: String) -> Unit) {
        // Fixes mAutoPreload to false. Callers that want the request built with it set to true
        // must use the four-argument overload.
        fullVideoAdShow(unionId, pname, false, fn)
    }

    @JvmStatic
    fun init(options: Lanmevia_InitOptions, fn: (code: Int, message: String, data: Lanmevia_DataInit) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """init""" }
        // Both the options and the callback go to the bus as they are. The result reaches the
        // caller only when the Init handler calls fn.
        EventBus.send(BusinessEvent.Init.ordinal, options, fn)
    }

    @JvmStatic
    fun lbGlobalQuery(up: Boolean, fn: (code: Int, message: String, data: List<Lanmevia_DataLbQuery>) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """lbGlobalQuery - $up""" }
        // The query type is always global from this entry point. up only changes the second half
        // of the Pair.
        EventBus.send(BusinessEvent.LeaderboardQuery.ordinal, Lanmevia_LbQueryInitOptions.Type.global to up, fn)
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "use login(fn)")
    @JvmStatic
    fun login(fn: (code: Int, message: String, data: Lanmevia_DataLogin?) -> Unit, chargeFn: ((code: Int, message: String, data: Lanmevia_DataCharge) -> Unit)?) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """login""" }
        EventBus.send(BusinessEvent.Login.ordinal, null, fn)
        if (chargeFn != null) {
            chargeSetCallback(chargeFn)
        }
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "unionId not support")
    @JvmStatic
    fun rewardAdPreload(unionId: String, fn: ((code: Int, message: String, data: String?) -> Unit)? = null) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """rewardAdPreload""" }
        // unionId never reaches the bus. Every reward preload sends false with a null-tolerant
        // wrapper around fn.
        EventBus.send(BusinessEvent.AdRewardPreload.ordinal, false) { code: Int, message: String, data: String? ->
            fn?.invoke(code, message, data)
        }
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "unionId not support")
    @JvmStatic
    fun rewardAdShow(unionId: String, pname: String, fn: (code: Int, message: String, data: String) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """rewardAdShow""" }
        // Uses the two-argument AdShowRequest, so any auto-preload behaviour comes from its
        // default.
        EventBus.send(BusinessEvent.AdRewardShow.ordinal, VideoAdShowOptions(pname, fn))
    }

    @Deprecated(level = DeprecationLevel.WARNING, message = "unionId not support")
    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, mAutoPreload: Boolean, fn: (code: Int, message: String, data: String) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """fullVideoAdShow""" }
        EventBus.send(BusinessEvent.AdInterShow.ordinal, VideoAdShowOptions(pname, fn, mAutoPreload))
    }

    @JvmStatic
    fun logout(deleteAccount: Boolean, fn: (code: Int, message: String, data: Any?) -> Unit) {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """logout, deleteAccount=$deleteAccount""" }
        // The Boolean is the whole payload, so the handler alone decides between a plain logout
        // and deleting the account.
        EventBus.send(BusinessEvent.Logout.ordinal, deleteAccount, fn)
    }

    @JvmStatic
    fun requestReview() {
        Logger2.debug(tag = Lanmevia_SDK::class.simpleName) { """requestReview""" }
        // A callback is attached only so the result gets logged. Nothing is reported to the game.
        EventBus.send(BusinessEvent.RequestView.ordinal) { _, _, _ ->
            Logger2.info(tag = Lanmevia_SDK::class.simpleName) { "requestReview callback" }
        }
    }

}
