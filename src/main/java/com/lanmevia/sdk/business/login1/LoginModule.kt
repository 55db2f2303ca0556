/*
 * Routes login-related bus events (login, logout, account switch, link, unlink, region, transfer)
 * to one login handler and reports each outcome back on the same event id, with status 1 or 0 and
 * a LoginError ordinal. The handler is chosen once from the configured login mode. getEventHooks
 * registers the rules, and each callback either delegates to that handler or replies at once on
 * bad input. handleLoginSuccess and handleLoginFail are the common exits that fire Login or
 * SwitchAccount. All of this works through the shared SdkRuntime.loginManager, which
 * subscribeEvents clears and trackLogin reads to push login and reg events.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.Lanmevia_DataLogin
import com.lanmevia.sdk.Lanmevia_TransferInfoOptions
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.eventHookCanNotLogout
import com.lanmevia.sdk.business.push.PushEventDispatcher
import com.lanmevia.sdk.business.push.PushEventType
import com.lanmevia.sdk.business.push.PushParamKey
import com.lanmevia.sdk.common.LanguageHelper
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.event.HookEventRule
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.logger.TaggedLogger

class LoginModule() : EventModule {
    companion object {
        private val logger = TaggedLogger(LoginModule::class)
        //单例
        val instance by lazy { LoginModule() }
    }

    val loginState = LoginState()

    /**
     * Chosen lazily on first access, so config.loginMode must already be set by then, and later
     * changes are ignored. Example: mode 2 gives LogicHandlerServer, while mode 0 or 4 gives
     * LogicHandlerClient. Every server/client branch below depends on this choice.
     */
    val logicHandler by lazy {
        val ltype = SdkRuntime.manager.loginMode
        //登录模式 1、2、3 走服务端逻辑，其余走客户端逻辑
        if (ltype == 1 || ltype == 2 || ltype == 3) {
            LogicHandlerServer(this)
        } else {
            LogicHandlerClient(this)
        }
    }

    /**
     * Re-asks the handler on every read, and the first read also fixes which handler is used.
     */
    val currentUser: LoginUser?
        get() = logicHandler.currentUser()

    override fun registerEvents(queue: EventQueue) {}

    override fun getSubscriptions(): List<EventSpec<*>> {
        return emptyList()
    }

    /**
     * CanLogout is fired as true before the rules are returned, so the state needed by the Logout
     * and SwitchAccount bindings is already in place. Login is accepted only once Init has
     * happened, and TransferGet and SwitchAccount also require a prior Login.
     */
    override fun getEventBindings(): List<EventRule<*, *>> {
        //允许退出/切换帐号
        EventBus.post(BusinessEvent.CanLogout.ordinal, null, true)
        return listOf(
            HookEventRule(BusinessEvent.Login.ordinal, ::callLogin, ::eventHookCanNotLogout, 0).dependsOn(BusinessEvent.Init.ordinal),
            EventBinding(BusinessEvent.Logout.ordinal, ::callLogout).dependsOn(BusinessEvent.CanLogout.ordinal),
            EventBinding(BusinessEvent.SetRegion.ordinal,::onSetRegion),
            HookEventRule(BusinessEvent.Link.ordinal, ::callLink, ::eventHookCanNotLogout),
            HookEventRule(BusinessEvent.Unlink.ordinal, ::callUnlink, ::eventHookCanNotLogout),
            EventBinding(BusinessEvent.TransferGet.ordinal, ::callTransferGet).dependsOn(BusinessEvent.Login.ordinal),
            EventBinding(BusinessEvent.SwitchAccount.ordinal, ::callSwitchAccount).dependsOn(BusinessEvent.Login.ordinal,BusinessEvent.CanLogout.ordinal),
        )
    }

    /**
     * Clears the session before subscribing again, so the next Login starts with no uid and takes
     * the full login path instead of loginAuto.
     */
    fun subscribeEvents(){
        SdkRuntime.loginManager.clear()
        EventBus.subscribeEvents(BusinessEvent.Login.ordinal,BusinessEvent.SetRegion.ordinal)
    }

    private fun callLogin(id: Int, txt: String?, ctx: EventHandlerContext){
        logger.debug { "callLogin - $txt" }
        val loginSession = SdkRuntime.loginManager
        // An existing uid short-circuits the call: it skips the server login_req push and type
        // parsing, and only passes whether any text was given.
        if(loginSession.hasUid()) {
            logger.warning { "callLogin,login already,uid=${SdkRuntime.loginManager.getUid()}" }
            logicHandler.loginAuto(txt!=null)
            return
        }
        if(logicHandler is LogicHandlerServer){
            SdkRuntime.pushClient.push("login_data", mapOf(
                "login_step" to "login_req"
            ))
        }
        var switch = false
        // Null or "token" first tries the cached user. "token" without a user fails at once, while
        // null without a user falls through with a null type. Any other text is parsed as a
        // BindType and marks the call as a switch, and the parse result, even null, is passed on
        // unchanged.
        val type = when{
            txt==null || txt=="token" ->{
                val user = logicHandler.currentUser()
                logger.debug { "callLogin,currentUser - ${user?.userId}" }
                if (user != null) {
                    logicHandler.loginWithUser(user,txt!=null)
                    return
                }
                if (txt == "token") {
                    //失败
                    handleLoginFail()
                    return
                }
                null
            }
            else -> {
                switch = true
                BindType.parse(txt)
            }
        }
        this.logicHandler.loginWithType(type,switch)
    }

    private fun callLogout(id: Int, deleteAccount: Boolean, ctx: EventHandlerContext){
        logger.debug { "callLogout data=$deleteAccount" }
        // Failure replies on the logout id with 0 and Fail. Success first clears the session and
        // resubscribes, then replies with 1 and Success.
        logicHandler.logout(deleteAccount){ success->
            if(!success) {
                EventBus.post(id,0,LoginError.Fail.ordinal)
            }else{
                subscribeEvents()
                EventBus.post(id,1, LoginError.Success.ordinal)
            }
        }
    }

    private fun callSwitchAccount(id: Int, txt: String?, ctx: EventHandlerContext){
        // Null or empty text means switching with no type. Text that BindType cannot parse is
        // answered with LoginNoSupport, and no login is attempted.
        val type = if (txt.isNullOrEmpty()) null else{
            val type = BindType.parse(txt)
            if(type==null){
                EventBus.post(id,0,LoginError.LoginNoSupport.ordinal)
                return
            }
            type
        }
        logicHandler.login(type)
    }

    private fun callLink(id: Int, txt: String, ctx: EventHandlerContext){
        // Linking works only with the server handler, so client mode answers NotReady. Guest and
        // unparseable types are refused with LinkTypeInValid.
        if(logicHandler !is LogicHandlerServer){
            EventBus.post(id,0,LoginError.NotReady.ordinal)
            return
        }
        val type = BindType.parse(txt)
        if(type==null || type==BindType.guest){
            EventBus.post(id,0,LoginError.LinkTypeInValid.ordinal)
            return
        }
        (logicHandler as LogicHandlerServer).link(type)
    }

    private fun callUnlink(id: Int, txt: String, ctx: EventHandlerContext){
        // Uses the same guards and error codes as callLink before unlinking.
        if(logicHandler !is LogicHandlerServer){
            EventBus.post(id,0,LoginError.NotReady.ordinal)
            return
        }
        val type = BindType.parse(txt)
        if(type==null || type==BindType.guest){
            EventBus.post(id,0,LoginError.LinkTypeInValid.ordinal)
            return
        }
        (logicHandler as LogicHandlerServer).unlink(type)
    }

    private fun onSetRegion(id: Int, txt: String, ctx: EventHandlerContext){
        // Server mode ignores this event. Client mode fires FAIDReady again with the region text
        // paired with 3.
        if(logicHandler is LogicHandlerClient){
            //Client 模式，补发一次FAIDReady
            EventBus.post(BusinessEvent.FAIDReady.ordinal,Pair<Int,String>(3,txt),true)
        }
    }

    private fun callTransferGet(id: Int, info: Lanmevia_TransferInfoOptions, ctx: EventHandlerContext){
        TransferService.get(info)
    }

    /**
     * regInfo and its isNewReg must be non-null, because the !! operators throw otherwise. The
     * login event always goes out, and regtime is included unless skipRegTime is set.
     */
    fun trackLogin(loginType: String){
        val loginSession = SdkRuntime.loginManager
        val info = loginSession.getRegInfo()
        val data = mutableMapOf<String,Any>(
                "login_type" to loginType,
                "language" to LanguageHelper.currentLanguage())
        if(!info!!.skipRegTime){
            data["regtime"] = info.regTime.toString()
        }
        SdkRuntime.pushClient.post(
                "/flowsdk/event",
                mapOf("event" to "login",
                        "data" to data),
                false,
                2
        )
        // The reg event is built on a copy, so the map already handed over for the login event is
        // not changed. For example, login_type "google" becomes reg_type "google".
        if (info.hasFlag(LoginRecord.FLAG_NEW_REG)) {
            //reg消息，login_type改成reg_type
            val regData = data.toMutableMap()
            regData["reg_type"] = loginType
            regData.remove("login_type")
            SdkRuntime.pushClient.post(
                    "/flowsdk/event",
                    mapOf("event" to "reg",
                            "data" to regData),
                    false,
                    2
            )
        }
        val param = mapOf(
                PushParamKey.UserId to loginSession.getUid()!!,
                PushParamKey.UserMethod to loginType,
                PushParamKey.UserRegTime to info.regTime
        )

        // A new registration dispatches Reg before Login, and everyone else gets only Login, with
        // the same parameters either way.
        if (info.isNewReg!!) {
            PushEventDispatcher.dispatch(PushEventType.Reg, param)
            PushEventDispatcher.dispatch(PushEventType.Login, param)
        } else {
            PushEventDispatcher.dispatch(PushEventType.Login, param)
        }
    }

    public fun handleLoginSuccess(isSwitch: Boolean = false, sid: String = ""){
        val session = SdkRuntime.loginManager
        // Missing session fields become empty strings, so listeners always receive non-null
        // values, and sid is empty unless the caller passes one.
        val data = Lanmevia_DataLogin(
                session.getUid()?:"",
                sid,
                session.getUserName()?:"",
                session.getUserToken()?:"",
                session.getRegionCode()?:"",
                session.getRegionName()?:"")
        logger.debug { "handleLoginSuccessCallback,data=$data,switch=$isSwitch" }
        EventBus.post(if(isSwitch) BusinessEvent.SwitchAccount.ordinal else BusinessEvent.Login.ordinal, 1, LoginError.Success.ordinal,data)
    }

    public fun handleLoginFail(isSwitch: Boolean = false, txt: LoginError = LoginError.LoginFail){
        // The server-side login_fail push happens only for a plain LoginFail on a non-switch
        // login. Switch failures and other error codes are only fired on the bus.
        if(logicHandler is LogicHandlerServer && !isSwitch && txt == LoginError.LoginFail) {
            SdkRuntime.pushClient.push("login_data", mapOf(
                    "login_step" to "login_fail"
            ))
        }
        EventBus.post(if(isSwitch) BusinessEvent.SwitchAccount.ordinal else BusinessEvent.Login.ordinal, 0, txt.ordinal)
    }
}
