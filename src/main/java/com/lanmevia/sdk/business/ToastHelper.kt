/*
 * Groups helpers shared by the SDK: building SessionInfo, checking an installed package, one
 * shared LoadingDialog, a concurrent code map, exception-guarded execution, a cached resource flag
 * and toasts. Dialog and toast work is posted to the UI thread through TaskExecutor. Within this
 * object the dialog field is only touched inside those posted blocks, so show and dismiss requests
 * from any thread run in order there.
 */
package com.lanmevia.sdk.business

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.helper.DeviceHelper
import com.lanmevia.sdk.helper.NetworkHelper
import com.lanmevia.sdk.helper.ResourceHelper
import com.lanmevia.sdk.helper.dialog.LoadingDialog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.atomicfu.atomic

object ToastHelper {
    val hostSuffix: String get() = LogConfig.hostSuffix
    val commonValueTwo: String get() = LogConfig.commonValueTwo
    val commonValueThree: String get() = LogConfig.commonValueThree

    /** Builds the device info; screen and network values are filled in on a background task. */
    fun createDeviceInfo(): SessionInfo {
        // The constructor's pkgv is the package version with "-r" appended.
        val pkgv = DeviceHelper.packageVersion() + "-r"
        val sessionInfo = SessionInfo(
            DeviceHelper.deviceId(),
            DeviceHelper.osVersion(),
            DeviceHelper.deviceName(),
            pkgv
        )
        // ss and net start null and are filled in later, so JSON built right after creation omits
        // them.
        TaskExecutor.execute {
            sessionInfo.ss = DeviceHelper.screenSize()
            sessionInfo.net = NetworkHelper.networkType(ActivityHolder.activity!!)
        }
        return sessionInfo
    }

    fun isPlayStoreInstalled(): Boolean {
        val ctx = ActivityHolder.activity!!
        val packageManager = ctx.packageManager
        val intent = Intent(Intent.ACTION_VIEW)
        // Returns false early when no activity resolves a plain ACTION_VIEW intent, before the
        // package is queried.
        if (intent.resolveActivity(packageManager) == null) return false
        return try {
            // getPackageInfo throws NameNotFoundException when com.android.vending is not
            // installed, and the catch below maps that to false.
            packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    var dialog: LoadingDialog? = null

    fun dismissDialog() {
        TaskExecutor.post {
            dialog?.let {
                it.dismiss()
                // Clearing the field makes the next showDialogMessage build a new LoadingDialog.
                dialog = null
            }
        }
    }

    fun showDialogMessage(message: String? = null) {
        TaskExecutor.post {
            val activity = ActivityHolder.activity!!
            // Nothing is created or shown while the current activity is finishing.
            if (activity.isFinishing) return@post

            if (dialog == null) {
                dialog = LoadingDialog()
            }

            // A dialog that is already showing always gets the message, even null. A hidden one
            // keeps its previous message when null is passed.
            if (dialog!!.isShowing) {
                dialog!!.setMessage(message)
            } else {
                if (message != null) {
                    dialog!!.setMessage(message)
                }
                dialog!!.show()
            }
        }
    }

    /**
     * Keyed by keyCode. putCode overwrites an existing entry, and removing an absent key does
     * nothing.
     */
    val codeMap = ConcurrentHashMap<Int, Int>()

    fun putCode(keyCode: Int, codeValue: Int) {
        codeMap[keyCode] = codeValue
    }

    fun removeCode(keyCode: Int) {
        codeMap.remove(keyCode)
    }

    /** Executes [block]; on any exception reports it and posts [code]. */
    fun runSafely(code: Int, block: () -> Unit) {
        try {
            block.invoke()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            EventBus.post(code, 0, LoginError.Fail.ordinal)
        }
    }

    private val admobEnabled = atomic<Boolean?>(null)

    /** Whether AdmobEnable is "1"; cached after the first read. */
    fun isAdmobEnabled(context: Context): Boolean {
        // Null means the resource has not been read yet. After the first call the stored result is
        // returned even for a different context.
        admobEnabled.value?.let { return it }
        val flag = "1" == ResourceHelper.getString(context, "AdmobEnable")
        admobEnabled.value = flag
        return flag
    }

    /**
     * Whether [activity] can still show a toast or dialog: it is neither finishing nor destroyed.
     */
    fun canShow(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed

    /** The privacy policy page, from the `lanmevia_res_privacy_url` meta-data; "" when unset. */
    fun getPrivacyUrl(): String = ResourceHelper.getMetaData("lanmevia_res_privacy_url")

    /** The user agreement page, from the `lanmevia_res_user_url` meta-data; "" when unset. */
    fun getUserUrl(): String = ResourceHelper.getMetaData("lanmevia_res_user_url")

    fun showToast(txt: String) {
        TaskExecutor.post {
            val activity = ActivityHolder.activity!!
            Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show()
        }
    }
}
