/*
 * Builds a bug-report form dialog, checks the form when sent, and passes a composed report to an
 * email app chosen by the user. showBugReportDialog inflates the layout by resource name and looks
 * up each widget through findViewByName. It wires the close, privacy, OS-picker and send
 * listeners, then fills carrierCheckBoxes, which the send handler later reads through
 * hasAnyChecked and joinCheckedKeys. The companion handlers take the dialog instance and its views
 * as parameters, so they read the field values only when clicked. ActivityHolder.activity must be
 * non-null while the dialog is built and sent, because each access is forced with !!.
 */
package com.lanmevia.sdk.business.xingyinqing

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanmevia.sdk.Lanmevia_SDK
import com.lanmevia.sdk.business.ToastHelper
import com.lanmevia.sdk.business.float_.FloatViewUtils
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.helper.ResourceHelper
import com.safedk.android.utils.Logger
import java.util.LinkedHashMap

class BugReportDialog {

    /**
     * Index 0 is the default shown in the system field. The OS picker reports a chosen index,
     * which is mapped back to a name through this array.
     */
    private val OPERATING_SYSTEMS = arrayOf("Android", "iOS")
    /**
     * Each showBugReportDialog call fills this map with five checkboxes. LinkedHashMap keeps
     * insertion order, so the joined carrier list follows the order of the puts below. A second
     * call on the same instance replaces the values under the same keys and keeps the first order.
     */
    private val carrierCheckBoxes: MutableMap<String, CheckBox> = LinkedHashMap()


    /**
     * The dialog cannot be cancelled by back or by touching outside it. Only the close button or a
     * send that reaches an email app dismisses it. subject is used unchanged as the mail subject.
     */
    fun showBugReportDialog(subject: String) {
        val activity = ActivityHolder.activity!!
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Each cast below assumes that the view with that name has that widget type. If it has
        // another type, the cast throws before the dialog is shown.
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_xingyinqing_account_mail_bugs_dialog")
        val dialogView = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)

        val closeButton = findViewByName("btn_send_mail_bugs_close",dialogView) as Button
        closeButton.setOnClickListener {
            dismissDialog(dialog, it)
        }
        val playerName = findViewByName("ed_send_mail_user_name",dialogView) as EditText

        val userID = findViewByName("ed_send_mail_uid",dialogView) as EditText

        val startTime = findViewByName("ed_send_mail_start_time",dialogView) as EditText

        val startOperate = findViewByName("ed_send_mail_user_start_operate",dialogView) as EditText

        val describe = findViewByName("ed_send_mail_user_operate_desc",dialogView) as EditText

        val deviceName = findViewByName("ed_send_mail_device_name",dialogView) as EditText

        val systemName = findViewByName("tv_send_mail_system",dialogView) as TextView

        val systemVersion = findViewByName("ed_send_mail_device_system_version",dialogView) as EditText

        val checkbox1 = findViewByName("cb_mail_bugs_operator_1_check_box",dialogView) as CheckBox

        val checkbox2 = findViewByName("cb_mail_bugs_operator_2_check_box",dialogView) as CheckBox

        val checkbox3 = findViewByName("cb_mail_bugs_operator_3_check_box",dialogView) as CheckBox

        val checkbox4 = findViewByName("cb_mail_bugs_operator_4_check_box",dialogView) as CheckBox

        val checkbox5 = findViewByName("cb_mail_bugs_operator_5_check_box",dialogView) as CheckBox

        val logText = findViewByName("ed_send_mail_bugs_log",dialogView) as EditText

        val privacyCheckBox = findViewByName("cb_mail_bugs_check_box",dialogView) as CheckBox

        val privacyStatement = findViewByName("tv_send_mail_bugs_privacy",dialogView) as TextView
        privacyStatement.setOnClickListener {
            openPrivacyPolicy(it)
        }

        val os = findViewByName("rl_send_mail_system_desc_layout",dialogView) as RelativeLayout

        // Opens the OS picker, which writes the chosen name into systemName. That text later
        // precedes the version in the mail.
        os.setOnClickListener{
            showOsPicker(this@BugReportDialog,dialogView,systemName,it)
        }

        systemName.text = OPERATING_SYSTEMS[0]

        // These keys are the labels joined into the mail's network line. They are put in checkbox
        // order, 1 to 5.
        carrierCheckBoxes["NTTドコモ"] = checkbox1
        carrierCheckBoxes["au"] = checkbox2
        carrierCheckBoxes["Softbank"] = checkbox3
        carrierCheckBoxes["Wi-Fi"] = checkbox4
        carrierCheckBoxes["その他"] = checkbox5

        val sendButton = findViewByName("btn_send_mail_bugs_send",dialogView) as Button
        sendButton.setOnClickListener {
            // The views are captured rather than their text, so validation and the mail use the
            // values present at click time.
            sendBugMail(privacyCheckBox,playerName,userID,deviceName,startTime,describe,systemVersion,this@BugReportDialog,startOperate,systemName,logText,subject,dialog,it)
        }

        dialog.setView(dialogView)
        // This check runs after the whole form is built and wired. A finishing activity therefore
        // gets a dialog that is never shown.
        if (ActivityHolder.activity!!.isFinishing) {
            return
        }
        // The transparent background and WRAP_CONTENT size are applied to the window after show().
        TaskExecutor.post {
            dialog.show()
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    // Looks up a view of the dialog layout by its resource name.
    private fun findViewByName(name: String, view: View): View {
        val activity = ActivityHolder.activity
        return FloatViewUtils.findViewByName(activity, ResourceHelper, activity, name, view)
    }

    /**
     * Joins the keys of the checked boxes in map order with ";". For example, if the second and
     * fourth boxes are checked, the loop builds ";K2;K4", and this returns "K2;K4". With no box
     * checked, it returns "".
     */
    fun joinCheckedKeys(checkBoxMap: Map<String, CheckBox>): String {
        var result = ""
        for ((key, value) in checkBoxMap.entries) {
            if (value.isChecked) {
                result += ";$key"
            }
        }

        // Only the first separator is removed, because each key is preceded by ";".
        if (result.startsWith(";")) {
            result = result.substring(1)
        }

        return result.trim()
    }

    /**
     * Returns true if at least one checkbox is checked. An empty map gives false.
     */
    fun hasAnyChecked(checkBoxMap: Map<String, CheckBox>): Boolean {
        val list: MutableList<String> = mutableListOf()
        for ((key, value) in checkBoxMap.entries) {
            if (value.isChecked) {
                list.add(key)
            }
        }
        return list.isNotEmpty()
    }

    companion object {

        private fun dismissDialog(dialog: AlertDialog, view: View?) {
            dialog.dismiss()
        }

        private fun openPrivacyPolicy(view: View) {
            // Any Throwable is swallowed, including when no app handles the URL or no activity is
            // held, so a click can silently do nothing.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Lanmevia_SDK.getPrivacyURL()))
            try {
                startActivitySafely(ActivityHolder.activity!!, intent)
            } catch (ignored: Throwable) {

            }
        }

        /**
         * The picker is anchored to the form's root view rather than to the clicked row.
         */
        private fun showOsPicker(reportDialog: BugReportDialog, dialogView: View, systemName: TextView, view: View) {
            val osPicker = OsPicker()
            val operatingSystems = reportDialog.OPERATING_SYSTEMS
            val activity = ActivityHolder.activity!!
            val anchor = dialogView.findViewById<View>(ResourceHelper.getViewId(activity, "rel_send_mail_bugs"))
            // selectedOS indexes OPERATING_SYSTEMS, so the picker must only report indices 0 or 1.
            osPicker.show(operatingSystems, anchor) { selectedOS: Int ->
                systemName.text = reportDialog.OPERATING_SYSTEMS[selectedOS]
            }
        }

        private fun sendBugMail(
            privacyCheckBox: CheckBox,
            playerName: EditText,
            userID: EditText,
            deviceName: EditText,
            startTime: EditText,
            describe: EditText,
            systemVersion: EditText,
            reportDialog: BugReportDialog,
            startOperate: EditText,
            systemName: TextView,
            logText: EditText,
            subject: String,
            dialog: AlertDialog,
            view: View?
        ) {
            // Checks run in a fixed order, and the first failure shows its toast and returns with
            // the dialog still open. isNullOrEmpty accepts text that is only whitespace, which
            // then appears blank in the mail after trimming.
            if (false == privacyCheckBox.isChecked) {
                ToastHelper.showToast("プライバシーポリシーを確認してください。")
                return
            }
            if (playerName.text.isNullOrEmpty()) {
                ToastHelper.showToast("必須項目（プレイヤー名）が未入力です")
                return
            }
            if (userID.text.isNullOrEmpty()) {
                ToastHelper.showToast("必須項目（ユーザーID）が未入力です")
                return
            }
            if (deviceName.text.isNullOrEmpty()) {
                ToastHelper.showToast("必須項目（利用機種）が未入力です")
                return
            }
            if (startTime.text.isNullOrEmpty()) {
                ToastHelper.showToast("必須項目（発生した日時）が未入力です")
                return
            }
            if (describe.text.isNullOrEmpty()) {
                ToastHelper.showToast("必須項目（発生した問題の詳細）が未入力です")
                return
            }
            if (systemVersion.text.isNullOrEmpty()) {
                ToastHelper.showToast("必須項目（ご利用OSのバージョン）が未入力です")
                return
            }
            // At least one network checkbox must be ticked. The text fields are checked before the
            // checkboxes, so a missing text field is reported first.
            if (false == reportDialog.hasAnyChecked(reportDialog.carrierCheckBoxes)) {
                ToastHelper.showToast("必須項目（通信環境）が未入力です")
                return
            }
            // startOperate and logText are optional and never validated. The template's own
            // indentation is cut from each line, also when the user's lines start at the margin.
            // The OS name precedes its version, e.g. "Android 13".
            val mailText = """
                プレイヤー名: ${playerName.text.trim()}
                
                ユーザーID: ${userID.text.trim()}
                
                発生した日時: ${startTime.text.trim()}
                
                発生前後に行った操作: ${startOperate.text.trim()}
                
                発生した問題の詳細: ${describe.text.trim()}
                
                利用機種: ${deviceName.text.trim()}
                
                ご利用OSのバージョン: ${systemName.text} ${systemVersion.text.trim()}
                
                通信環境: ${reportDialog.joinCheckedKeys(reportDialog.carrierCheckBoxes)}
                
                エラーメッセージ文（表示されている場合）:
                ${logText.text.trim()}
                
                内容:
            """.replace("\n" + " ".repeat(16), "\n").trim()

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.setData(Uri.parse("mailto:"))
            emailIntent.setType("message/rfc822")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailText)

            val activity = ActivityHolder.activity!!
            // If no app can take the intent, a toast asks the user to install a mail app and the
            // dialog stays open with its input kept.
            if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                val current = ActivityHolder.activity
                if (current != null) {
                    // The chooser has an empty title and lets the user pick among the matching
                    // apps.
                    startActivitySafely(current, Intent.createChooser(emailIntent, ""))
                }
                // The dialog is dismissed once the mail intent resolves, without waiting for the
                // mail to be sent.
                dialog.dismiss()
            } else {
                ToastHelper.showToast("メールアプリをインストールしてください")
            }
        }


        /**
         * A null intent returns silently. Exceptions from startActivity propagate:
         * openPrivacyPolicy catches them, but sendBugMail does not.
         */
        private fun startActivitySafely(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return
            activity.startActivity(intent)
        }
    }
}
