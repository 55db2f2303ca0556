package com.lanmevia.sdk.business

import android.content.Intent
import android.net.Uri
import com.lanmevia.sdk.business.xingyinqing.NoticeDialog
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.executor.TaskExecutor

/**
 * Asks the player to update the game when the online config turns updates on.
 */
object UpdateManager {

    /**
     * With [enabled], shows the update notice (NoticeDialog, recommended update: the player may
     * close it); its button opens [url], or the game's store page when [url] is null or blank.
     * Does nothing otherwise.
     */
    fun onUpdateConfig(enabled: Boolean, url: String?) {
        if (!enabled) return
        TaskExecutor.post {
            val activity = ActivityHolder.activity ?: return@post
            if (!ToastHelper.canShow(activity)) return@post
            val target = url?.trim()?.takeIf { it.isNotEmpty() }
                ?: "market://details?id=${activity.packageName}"
            NoticeDialog(null, "", false).apply {
                forceUpdate = true
                onOk = {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                }
            }.show()
        }
    }
}
