/*
 * Starts the bug report mail from the account settings screen.
 */
package com.lanmevia.sdk.business.xingyinqing

import com.lanmevia.sdk.common.ActivityHolder

class SendMailHelper {

    /**
     * Opens the bug report form over the current activity; its mail subject names the app, so
     * support can tell which game a report is about.
     */
    fun send() {
        val activity = ActivityHolder.activity!!
        val appName = activity.applicationInfo.loadLabel(activity.packageManager)
        BugReportDialog().showBugReportDialog("$appName 不具合報告")
    }
}
