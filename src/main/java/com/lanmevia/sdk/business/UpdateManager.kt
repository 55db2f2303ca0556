package com.lanmevia.sdk.business

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * Asks the player to update the game when the online config turns updates on.
 */
object UpdateManager {

    /**
     * With [enabled], shows a dialog whose button opens [url], or the game's store page when
     * [url] is null or blank. Does nothing otherwise.
     */
    fun onUpdateConfig(enabled: Boolean, url: String?) {
        if (!enabled) return
        TaskExecutor.post {
            val activity = ActivityHolder.activity ?: return@post
            if (!ToastHelper.canShow(activity)) return@post
            val target = url?.trim()?.takeIf { it.isNotEmpty() }
                ?: "market://details?id=${activity.packageName}"
            AlertDialog.Builder(activity)
                .setMessage(ResourceHelper.getString(activity, "lanmevia_res_text_core_update_tips"))
                .setPositiveButton(ResourceHelper.getString(activity, "lanmevia_res_text_core_update")) { _, _ ->
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                }
                .show()
        }
    }
}
