/*
 * The Android platform side of init, shared by InitHandler and AbTestConfigHandler. On create it
 * starts the install referrer report. At init it starts the session report and holds the init
 * result until this launch's online config download has finished, so the result's login types
 * and done flag come from that config. It fetches the remote config for AbTestConfigHandler,
 * tells the game when the online config changes the login types, and answers a review request
 * with the game's store page. It runs on the main thread, so its state needs no locking.
 */
package com.lanmevia.sdk.business.init

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.lanmevia.sdk.Lanmevia_InitOptions
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.down.DownloadHelper
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.TaggedLogger
import kotlin.time.Duration.Companion.seconds

/**
 * @param owner the module that owns this controller; the controller logs under its tag.
 */
internal class InitController(owner: InitHandler) {
    private val logger = TaggedLogger(owner::class)

    /** Set once a download of the online config has succeeded in this launch. */
    private var configLoaded = false

    /** The init results that runAfterInit holds until the running download finishes. */
    private val pendingInits = ArrayList<() -> Unit>()

    /** Callback ids waiting for the outcome of the next download (requestRemoteConfig). */
    private val pendingRequests = ArrayList<Int>()

    init {
        OnlineConfig.addListener(::onConfigDownloaded)
    }

    /**
     * OnCreate with the game's [activity]: the install referrer of its app is read and reported.
     * (Lanmevia_SDKAndroid.onCreate has already tied the heartbeat to the app's activities.)
     */
    fun attach(activity: Any?) {
        logger.debug { "attach,activity=$activity" }
        InstallReferrerTracker().connectAsync()
    }

    /** Init: makes sure a download of the online config runs, unless one has already loaded. */
    fun prepare() {
        if (!configLoaded) DownloadHelper.start()
    }

    /** Init with the game's [options]: the session starts, reported now and by heartbeat. */
    fun configure(options: Lanmevia_InitOptions) {
        logger.info { "configure,appv=${options.appv}" }
        HeartBeatWorker.start(false)
        PushHeartBeatManager.getInstance().startHeartBeatAsync()
    }

    /** Whether this launch's online config has loaded. */
    fun isReady(): Boolean = configLoaded

    /**
     * Runs [run], which posts the init result, now when ready, or else once the running download
     * finishes, successful or not.
     */
    fun runAfterInit(run: () -> Unit) {
        if (isReady()) run() else pendingInits.add(run)
    }

    /**
     * RequestView: opens the game's page in the store app, where the player can review it, and
     * answers with status 1, or 0 when no activity is held or no store app takes the page.
     */
    fun finishInit() {
        val activity = ActivityHolder.activity
        if (activity == null) {
            EventBus.post(BusinessEvent.RequestView.ordinal, 0, LoginError.NotReady.ordinal)
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
            EventBus.post(BusinessEvent.RequestView.ordinal, 1, LoginError.Success.ordinal)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.report(e)
            EventBus.post(BusinessEvent.RequestView.ordinal, 0, LoginError.Fail.ordinal)
        }
    }

    /**
     * Posts the outcome of the next online config download to [callbackId] as a
     * RemoteConfigResult (status 1 loaded, 0 failed) and removes the callback. With
     * [delaySeconds] that download starts after so many seconds (0: now); with null the callback
     * waits for a download started elsewhere.
     */
    fun requestRemoteConfig(callbackId: Int, delaySeconds: Int?) {
        pendingRequests.add(callbackId)
        delaySeconds?.let { TaskExecutor.runDelayed(it.seconds) { DownloadHelper.start() } }
    }

    /**
     * The online config changed the login types: the game's event callback gets "login_types"
     * with the types joined by ",", as the init result gives them.
     */
    fun onLoginTypesUpdated() {
        SdkRuntime.dispatchEvent("login_types", SdkRuntime.manager.loginTypes().joinToString(","))
    }

    private fun onConfigDownloaded(status: Int) {
        logger.debug { "onConfigDownloaded,status=$status" }
        if (status == 1) configLoaded = true
        pendingRequests.forEach { EventBus.post(it, RemoteConfigResult(status), true) }
        pendingRequests.clear()
        if (pendingInits.isNotEmpty()) {
            SdkRuntime.initialized.value = configLoaded
            // Posted, so the listeners after this one (login types from the new config) run first.
            pendingInits.forEach { TaskExecutor.post(it) }
            pendingInits.clear()
        }
    }

    /** The events of the platform side: the game naming the player's role. */
    class InitControllerEvents : EventModule {
        override fun getEventBindings(): List<EventRule<*, *>> = listOf(
            EventBinding(BusinessEvent.PushRoleData.ordinal, ::onPushRoleData)
        )

        override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

        override fun registerEvents(queue: EventQueue) {}

        /**
         * Lanmevia_SDK.pushRoleData has put the role into the login session: the role's session
         * starts, so a start report carries it at once instead of the next heartbeat.
         */
        private fun onPushRoleData(id: Int, data: Any?, ctx: EventHandlerContext) {
            HeartBeatWorker.start(false)
        }
    }
}
