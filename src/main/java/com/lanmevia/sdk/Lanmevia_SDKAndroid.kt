package com.lanmevia.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.lanmevia.sdk.business.ActivityResultData
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.GoogleConfig
import com.lanmevia.sdk.business.ToastHelper
import com.lanmevia.sdk.business.ad.AppOpenAdEvents
import com.lanmevia.sdk.business.ad.InterAdModule
import com.lanmevia.sdk.business.ad.RewardVideoAd
import com.lanmevia.sdk.business.ad1.AdBanner
import com.lanmevia.sdk.business.charge.ChargeModule
import com.lanmevia.sdk.business.init.InitHandler
import com.lanmevia.sdk.business.init.PushHeartBeatManager
import com.lanmevia.sdk.business.leaderboard.LeaderboardModule
import com.lanmevia.sdk.business.login1.LoginModule
import com.lanmevia.sdk.business.login1.TransferModule
import com.lanmevia.sdk.business.social.SocialShareHandler
import com.lanmevia.sdk.business.xingyinqing.AccountCenterModule
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.AndroidLogSink
import com.lanmevia.sdk.common.logger.Logger2

/**
 * What the game's activity calls: its lifecycle and activity results reach the SDK here. The
 * first use also gives Logger2 its Logcat sink.
 */
object Lanmevia_SDKAndroid {

    init {
        Logger2.setSink(AndroidLogSink())
    }

    /**
     * Holds [activity], reads the Google settings from the manifest, starts the SDK (its event
     * modules) and posts OnCreate with the activity as a state, so Init can run once the activity
     * is also active.
     */
    @JvmStatic
    fun onCreate(activity: Activity) {
        ActivityHolder.activity = activity
        // Registered before the activity starts, so the heartbeat counts its start.
        PushHeartBeatManager.register(activity.application)
        val info = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
        GoogleConfig.loadFromMetaData(info.metaData ?: Bundle())
        Lanmevia_SDK.initialize()
        EventBus.post(BusinessEvent.OnCreate.ordinal, activity, true)
    }

    /**
     * Posts OnResume, whose handler makes it a state, and marks OnBecomeActive as a state. No
     * rule takes OnBecomeActive, so it is set with dispatch rather than queued as an event.
     */
    @JvmStatic
    fun onResume() {
        EventBus.post(BusinessEvent.OnResume.ordinal)
        EventBus.dispatch(intArrayOf(BusinessEvent.OnBecomeActive.ordinal))
    }

    /**
     * Hands a result to the callback that started the activity for [requestCode] (see
     * ToastHelper.putCode), as [ActivityResultData], and forgets the code. Other results are
     * ignored.
     */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callbackId = ToastHelper.codeMap[requestCode] ?: return
        ToastHelper.removeCode(requestCode)
        EventBus.post(callbackId, ActivityResultData(resultCode, data), true)
    }

    /**
     * The back key the game passed on: nothing in the SDK handles it (its dialogs take their own
     * back presses), so the game's task goes to the background as on the home key. Finishing
     * would destroy the Unity player, which ends the game's process.
     */
    @JvmStatic
    fun onBackPressed() {
        TaskExecutor.post {
            ActivityHolder.activity?.moveTaskToBack(true)
        }
    }
}

/**
 * Creates the SDK's event modules and registers them with the bus. Lanmevia_SDK's init block
 * queues it once.
 */
internal fun mainSDKInit() {
    EventBus.register(InitHandler())
    EventBus.register(LeaderboardModule())
    EventBus.register(LoginModule.instance)
    EventBus.register(TransferModule())
    EventBus.register(RewardVideoAd())
    EventBus.register(InterAdModule())
    EventBus.register(AppOpenAdEvents())
    EventBus.register(AdBanner())
    EventBus.register(SocialShareHandler())
    EventBus.register(AccountCenterModule())
    EventBus.register(ChargeModule())
}
