/*
 * Reads the install referrer once per install and reports it to the backend, retrying until the
 * referrer service answers. connectAsync runs connect on a background task. connect does nothing
 * when the persisted install_ref_sent flag is set; otherwise it opens the referrer connection and
 * acts on the response code. On success, a referrer carrying a gclid goes through trackGclid and
 * reportReferrer to the tracking endpoint, and any other referrer goes straight to reportInstall,
 * which posts the install_ref event and may set the flag. Retry counts and the one-time report
 * guard are atomics because retries and callbacks run on other threads.
 */
package com.lanmevia.sdk.business.init

import android.content.pm.PackageManager
import android.os.Build
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.ReportEvent
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.storage.KeyValueStore
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

class InstallReferrerTracker {

    /**
     * The client is built on first access, so constructing the tracker never touches the referrer
     * library, and every reconnect reuses this same client.
     */
    private val referrerClientLazy = lazy { InstallReferrerClient.newBuilder(ActivityHolder.appContext()).build() }
    private val referrerClient by referrerClientLazy

    /**
     * Counts failures from all retry paths together and is never reset, so an error report fires
     * on the 5th, 10th and later multiples of five failures overall.
     */
    private val installRetryCount = atomic(0)
    /**
     * Stays true until the first tracking response arrives; the compareAndSet in reportReferrer
     * flips it, so the install event from that path is sent at most once per tracker however many
     * retries follow.
     */
    private val reportPending = atomic(true)

    //启动获取installReferer并上报
    fun connectAsync() {
        TaskExecutor.execute {
            connect()
        }
    }

    /**
     * Every retry re-enters here, and the flag check makes a retry stop once an earlier attempt
     * has persisted the sent flag.
     */
    private fun connect() {
        // 已上报过则不再连接
        if (KeyValueStore.getInstance()!!.getBoolean("install_ref_sent")) {
            return
        }
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Logger2.debug { "InstallReferrer onInstallReferrerSetupFinished-$responseCode" }
                when(responseCode){
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // A service that dies before the details are read ends the connection here.
                        val response = try { referrerClient.installReferrer } catch (e: RemoteException) { referrerClient.endConnection(); return }
                        // trackGclid returns true whenever a gclid is present, even if its time
                        // check later sends nothing, so the plain install event and the flag are
                        // written here only for referrers without a gclid.
                        if (!trackGclid(response)) {
                            reportInstall(response.installBeginTimestampSeconds,true){
                                mapOf(
                                    "r" to response.installReferrer,
                                    "c" to response.referrerClickTimestampSeconds,
                                    "b" to response.installBeginTimestampSeconds,
                                    "sc" to response.referrerClickTimestampServerSeconds)
                            }
                        }
                        // The details were already read above, so the connection can close right
                        // away while the gclid request runs on.
                        referrerClient.endConnection()
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        ErrorReporter.report(ReportEvent("install_ref_fail-$responseCode"))
                        referrerClient.endConnection()
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        // Retries every 5 seconds with no limit; the fifth and tenth failures, for
                        // example, each send one error report.
                        if (installRetryCount.incrementAndGet() % 5 == 0) { // 每累计 5 次失败上报一次异常
                            ErrorReporter.report(ReportEvent("install_ref_disconnected"))
                        }
                        TaskExecutor.runDelayed(5.0.toDuration(DurationUnit.SECONDS)) { connect() } // 重试
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED ->{
                        if (installRetryCount.incrementAndGet() % 5 == 0) { // 每累计 5 次失败上报一次异常
                            ErrorReporter.report(ReportEvent("install_ref_disconnected"))
                        }
                        TaskExecutor.runDelayed(5.0.toDuration(DurationUnit.SECONDS)) { connect() } // 重试
                    }
                    else -> {
                        ErrorReporter.report(ReportEvent("install_ref_fail-$responseCode"))
                        referrerClient.endConnection()
                    }
                }
            }

            // Fires when an established connection drops and is handled like SERVICE_DISCONNECTED,
            // with a fresh connect after 5 seconds.
            override fun onInstallReferrerServiceDisconnected() {
                Logger2.debug { "InstallReferrer onInstallReferrerServiceDisconnected" }
                if (installRetryCount.incrementAndGet() % 5 == 0) { // 每累计 5 次失败上报一次异常
                    ErrorReporter.report(ReportEvent("install_ref_disconnected"))
                }
                TaskExecutor.runDelayed(5.0.toDuration(DurationUnit.SECONDS)) { connect() } // 重新开始连接
            }
        })
    }

    private fun trackGclid(response: ReferrerDetails): Boolean {
        val regex = "gclid=([^&]+)".toRegex()
        // Takes the first gclid value up to the next '&'; for example, utm_source=x&gclid=abc&k=1
        // yields abc. Without a match the caller falls back to reportInstall.
        val matchResult = regex.find(response.installReferrer) ?: return false
        val gclid = matchResult.groupValues.getOrNull(1) ?: return false
        TaskExecutor.execute {
            val adId = SdkRuntime.deviceInfo.adid ?: DeviceInfo.readAdId()
            // lat becomes "1" when the ad id is null, empty or made only of zeros and hyphens.
            val isZeroId = adId.isNullOrEmpty() || adId.matches("[0-]+".toRegex())
            val rdid = if (adId.isNullOrEmpty()) "00000000-0000-0000-0000-000000000000" else adId
            val limitAdTracking = if(isZeroId) "1" else "0" // 广告 ID 为空或全零时标记为限制广告追踪
            // Any failure here, including a null context, yields an empty version string instead
            // of aborting the report.
            val versionName = try {
                val pm = ActivityHolder.appContext()!!.packageManager
                pm.getPackageInfo(ActivityHolder.appContext()!!.packageName, PackageManager.GET_META_DATA).versionName
            } catch (e: Throwable) {
                ""
            }
            val lang = Locale.getDefault()
            // For language en and country US this gives "en_US; <model>; Build/<id>;" with the
            // device model and build id filled in.
            val ua = "${lang.language}_${lang.country}; ${Build.MODEL}; Build/${Build.ID};"
            // When the install time fails this check, no request is sent, and because true was
            // already returned, no install event is sent either.
            if (isPlausibleInstallTime(response.installBeginTimestampSeconds)) {
                reportReferrer(
                    response,
                    mapOf(
                        "ua" to ua,
                        "rdid" to rdid,
                        "lat" to limitAdTracking,
                        "appv1" to versionName,
                        "osv" to Build.VERSION.RELEASE,
                        "sdkv" to LogConfig.sdkVersion,
                        "gclid" to gclid,
                    )
                )
            }
        }
        return true
    }

    private fun reportReferrer(orgResp: ReferrerDetails, req: Map<String, Any?>) {
        // On failure this method calls itself again after 3 seconds with the same payload, with no
        // limit.
        HttpClient.send(HttpRequest("POST", SdkRuntime.buildBaseUrl("/sdk/api/tracking")), req, 0, true) { httpError, _, _ ->
            val isSuccess = httpError == null
            // Only the first response, success or failure, reports the install, and its outcome
            // decides whether the sent flag is saved. A first failure therefore leaves the flag
            // unset even if a later retry succeeds.
            if (reportPending.compareAndSet(expect =  true, update =  false)) {
                val msg = if (isSuccess) "req_succ" else "req_fail"
                reportInstall(orgResp.installBeginTimestampSeconds, isSuccess) { mapOf(
                    "r" to orgResp.installReferrer + "&msg=" + msg,
                    "c" to orgResp.referrerClickTimestampSeconds,
                    "b" to orgResp.installBeginTimestampSeconds,
                    "sc" to orgResp.referrerClickTimestampServerSeconds,
                )}
            }
            if (!isSuccess) {
                TaskExecutor.runDelayed(3.0.toDuration(DurationUnit.SECONDS)){ reportReferrer(orgResp, req) }
            }
        }
    }

    /**
     * refContent is evaluated only when the time check passes, and zero counts as passing. The
     * flag save does not depend on that check.
     */
    private fun reportInstall(installBeginTimestampSeconds: Long, isSetInstallRef: Boolean, refContent: () -> Map<String, Any?>) {
        if (isPlausibleInstallTime(installBeginTimestampSeconds))
            SdkRuntime.pushClient.post("/flowsdk/event", mapOf("event" to "install_ref", "data" to refContent()), retryTimes = 1)
        if (isSetInstallRef)
            KeyValueStore.getInstance()!!.putBoolean("install_ref_sent", true)
    }

    // 安装时间为 0 或晚于该时间点才视为有效
    private fun isPlausibleInstallTime(timestampSecond: Long) = timestampSecond == 0L || timestampSecond > 1687795200

}
