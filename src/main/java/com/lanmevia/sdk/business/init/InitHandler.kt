/*
 * Connects SDK lifecycle events (create, resume, init, review request and FAID readiness) to
 * handlers that share one InitController and one AbTestConfigHandler. onCreate runs once per
 * instance. It sets name mappers for error reports, attaches the controller, can auto-start init
 * and then login, and starts downloads. callInit does the full setup only on its first call and
 * hands the result-posting step to the controller. Later calls post the result at once, using the
 * shared inited flag.
 */
package com.lanmevia.sdk.business.init

import com.lanmevia.sdk.Lanmevia_DataInit
import com.lanmevia.sdk.Lanmevia_InitOptions
import com.lanmevia.sdk.Lanmevia_SDK
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.ad.ConsentManager
import com.lanmevia.sdk.business.down.DownloadHelper
import com.lanmevia.sdk.business.resultName
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.Platform
import com.lanmevia.sdk.common.ReportEvent
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.util.DebugUtil

class InitHandler : EventModule {
    private var created = false
    private var inited = false
    private val controller = InitController(this)
    private val initFlow = AbTestConfigHandler(controller, logger)

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    /**
     * Init and FAIDReady carry dependsOn lists naming OnCreate and OnBecomeActive, and Login,
     * respectively.
     */
    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.OnCreate.ordinal, ::onCreate),
        EventBinding(BusinessEvent.OnResume.ordinal, ::onResume),
        EventBinding(BusinessEvent.Init.ordinal, ::callInit, 0)
            .dependsOn(BusinessEvent.OnCreate.ordinal, BusinessEvent.OnBecomeActive.ordinal),
        EventBinding(BusinessEvent.RequestView.ordinal, ::callRequestReview),
        EventBinding(BusinessEvent.FAIDReady.ordinal, ::onFAIDReady)
            .dependsOn(BusinessEvent.Login.ordinal),
    )

    override fun registerEvents(queue: EventQueue) {
        queue.register(initFlow)
        queue.register(InitController.InitControllerEvents())
    }

    private fun onResume(evtId: Int, args: Any?, ctx: EventHandlerContext) {
        logger.debug { "onResume" }
        ctx.bus.dispatch(intArrayOf(evtId))
    }

    private fun onCreate(evtId: Int, args: Any?, ctx: EventHandlerContext) {
        logger.debug { "onCreate - ${DebugUtil.isDebug()} - ${SdkRuntime.initTimeMillis}" }
        // A second OnCreate is reported and ignored, so mappers, controller attachment, auto-start
        // and downloads are set up only once.
        if (created) {
            ErrorReporter.report(ReportEvent("duplicate onCreate"))
            return
        }
        created = true
        // In debug builds a state code maps to its BusinessEvent name, or null if out of range;
        // otherwise the number is used as text.
        ErrorReporter.setStateNameMapper { code ->
            if (DebugUtil.isDebug()) BusinessEvent.entries.getOrNull(code)?.name
            else code.toString()
        }
        // Codes outside LoginError's range fall back to LoginError.Unknown.
        ErrorReporter.setResultNameMapper { code ->
            resultName(LoginError.entries.getOrNull(code) ?: LoginError.Unknown)
        }

        controller.attach(args)

        // Init runs on the task executor, and login is attempted only when the init callback
        // reports ret == 1.
        if (SdkRuntime.manager.isAutoStart) {
            TaskExecutor.execute {
                Lanmevia_SDK.init(SdkRuntime.deviceInfo.pkgv) { ret, _, _ ->
                    logger.info { "autoStart init callback, ret=$ret" }
                    if (ret == 1) {
                        Lanmevia_SDK.login { ret, _, _ ->
                            logger.debug { "autoStart login callback, ret=$ret" }
                        }
                    }
                }
            }
        }
        DownloadHelper.start()
    }

    private fun callInit(evtId: Int, args: Lanmevia_InitOptions, ctx: EventHandlerContext) {
        logger.debug { "callInit,inited=$inited" }

        // Builds the init payload and posts it with status 1 and LoginError.Success. done is true
        // only on Android once SdkRuntime.initialized holds true.
        val run = {
            val data = Lanmevia_DataInit(
                mid = Platform.uuid(),
                did = SdkRuntime.deviceInfo.did,
                appv = args.appv,
                pkgv = SdkRuntime.deviceInfo.pkgv,
                sdk = SdkRuntime.deviceInfo.sdkVersion,
                loginType = SdkRuntime.manager.loginTypes().joinToString(","),
                debug = DebugUtil.isDebug(),
                done = when (Platform.platform) {
                    "android" -> SdkRuntime.initialized.value
                    else -> false
                },
                false
            )

            inited = true
            logger.debug { "callInit,inited=$inited,data=$data" }
            EventBus.post(evtId, 1, LoginError.Success.ordinal, data)
        }
        // Repeat calls skip all setup and post a fresh payload immediately, with a new mid from
        // Platform.uuid().
        if (inited) {
            run()
            return
        }
        // Setup order: appv is stored, then stored remote config is loaded. The A/B settings,
        // login types and controller options are applied next. SdkRuntime.initialized is then set
        // from isReady, and the post is left to the controller.
        SdkRuntime.deviceInfo.appv = args.appv
        RemoteConfigManager.loadFromStorage()
        controller.prepare()
        initFlow.applyAbTestSettings()
        initFlow.applyLoginTypes()
        controller.configure(args)
        SdkRuntime.initialized.value = controller.isReady()
        initFlow.setupEventHandlers()
        ConsentManager.checkAndRequest()
        controller.runAfterInit(run)
    }

    private fun callRequestReview(evtId: Int, evtData: Any?, ctx: EventHandlerContext) {
        // A review request only asks the controller to finish init; the event data is unused.
        controller.finishInit()
    }

    private fun onFAIDReady(
        evtId: Int,
        args: Pair<Int, String?>?,
        ctx: EventHandlerContext,
    ) {
        // For example, (2, "a") sends {mst=a} and (3, "b") sends {rg=b}. For code 3, any other
        // code, or null args, nothing is sent when login mode 2 is suppressed. Otherwise other
        // codes send an empty map.
        val eventData: Map<String, Any?> = when (args?.first) {
            1 -> emptyMap()
            2 -> mapOf("mst" to args.second)

            3 -> if (SdkRuntime.loginManager.hasCapability(2)) return
            else mapOf("rg" to args.second)

            else -> if (SdkRuntime.loginManager.hasCapability(2)) return
            else emptyMap()
        }
        // The FAID event goes to the push client in mode 1, with the chosen map under "data".
        SdkRuntime.pushClient.post(
            "/flowsdk/event",
            mapOf("event" to "faid", "data" to eventData),
            retryTimes = 1
        )
    }

    companion object {
        private val logger = TaggedLogger(InitHandler::class)
    }

}
