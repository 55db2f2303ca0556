/*
 * Builds the account settings screen on the current host activity and routes each row to an SDK
 * action: linking accounts, issuing transfer credentials, recovery, deletion, logout and sending
 * mail. onCreate must run first, because it stores the finish callback and the activity that every
 * other method uses. Logout, deletion and linking each start a dialog or an SDK call whose result
 * callback updates the views or shows a toast. Success is always tested as a result code equal to
 * 1. Every path that leaves the screen goes through runFinishCallback.
 */
package com.lanmevia.sdk.business.xingyinqing

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lanmevia.sdk.Lanmevia_ReceiverActivity
import com.lanmevia.sdk.Lanmevia_SDK
import com.lanmevia.sdk.Lanmevia_TransferInfoOptions
import com.lanmevia.sdk.MessageBuilder
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.login1.BindType
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * Has no visible state of its own; it relies on the host to supply the current activity and to act
 * on the finish callback.
 */
class AccountSettingsActivity : Lanmevia_ReceiverActivity.InternalActivity() {

    /**
     * Set by onCreate and cleared nowhere; before onCreate it is null, so runFinishCallback does
     * nothing.
     */
    private var onFinish: (() -> Unit)? = null
    /**
     * Used by every view lookup, toast and dialog, so no method may be called before onCreate
     * assigns it.
     */
    private lateinit var activity: Activity
    override fun onCreate(finish: () -> Unit) {
        this.onFinish = finish
        // The !! throws if ActivityHolder has no current activity, so the screen can only open
        // while one is held.
        activity = ActivityHolder.activity!!
        // Lock the screen to portrait.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The layout must be set before bindViews, since the findViewById calls below return
        // nothing until the content view exists.
        activity.setContentView(
            ResourceHelper.getLayoutId(activity, "lanmevia_res_xingyinqing_account_dialog")
        )
        bindViews()
    }

    private fun runFinishCallback() {
        onFinish?.invoke()
    }

    /**
     * Every view is looked up by resource name at runtime through ResourceHelper, so renaming a
     * layout id breaks the matching line here.
     */
    private fun bindViews() {
        val btnBindView = activity.findViewById<RelativeLayout>(
            ResourceHelper.getViewId(activity, "rel_account_bind")
        )
        val btnGetTransferView = activity.findViewById<RelativeLayout>(
            ResourceHelper.getViewId(activity, "rel_account_get_transfer")
        )
        val btnRecoveryView = activity.findViewById<RelativeLayout>(
            ResourceHelper.getViewId(activity, "rel_account_recovery")
        )
        val btnDelView = activity.findViewById<RelativeLayout>(
            ResourceHelper.getViewId(activity, "rel_account_account_del")
        )
        val btnLogoutView = activity.findViewById<RelativeLayout>(
            ResourceHelper.getViewId(activity, "rel_account_logout")
        )
        val btnSendMailView = activity.findViewById<RelativeLayout>(
            ResourceHelper.getViewId(activity, "rel_account_send_mail")
        )
        // When the channel equals "dmm", only the transfer and recovery rows and the close button
        // stay visible.
        if (LogConfig.channel == "dmm") {
            btnBindView.visibility = View.GONE
            btnDelView.visibility = View.GONE
            btnLogoutView.visibility = View.GONE
            btnSendMailView.visibility = View.GONE
        }
        btnBindView.setOnClickListener {
            showBindDialog()
        }
        btnGetTransferView.setOnClickListener {
            showTransferDialog()
        }
        // Recovery and send mail use function references, so those handlers take the clicked View,
        // which they ignore.
        btnRecoveryView.setOnClickListener(::onRecoveryClick)
        btnDelView.setOnClickListener {
            showDeleteDialog()
        }
        btnSendMailView.setOnClickListener(::onSendMailClick)
        btnLogoutView.setOnClickListener {
            // On success the finish callback runs before the logout event is logged. On failure
            // the screen stays open and the SDK message is shown.
            Lanmevia_SDK.logout { isSuccess, msg, err ->
                if (isSuccess == 1) {
                    runFinishCallback()
                    SdkRuntime.dispatchEvent("logout", null)
                } else {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        activity.findViewById<Button>(ResourceHelper.getViewId(activity, "btn_account_close")).setOnClickListener {
            runFinishCallback()
        }
    }

    @SuppressLint("InflateParams")
    private fun showBindDialog() {
        val bindDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create().apply {
            setCanceledOnTouchOutside(false)
        }
        val bindDialogLayoutId = ResourceHelper.getLayoutId(activity,
            "lanmevia_res_xingyinqing_account_bind_dialog"
        )
        val contentView =
            LayoutInflater.from(activity).inflate(bindDialogLayoutId, null)
        // Read once when the dialog opens, and used only to set each row's starting state.
        val linkedList = Lanmevia_SDK.getLinkedList()
        contentView.findViewById<Button>(ResourceHelper.getViewId(activity, "btn_bind_close"))
            .setOnClickListener { bindDialog.dismiss() }
        val loginTypes = SdkRuntime.manager.loginTypes().joinToString(",")

        // A bind row appears only when loginTypes contains its key. For example, loginTypes
        // containing "fb" but not "gg" yields one BindType and shows one row.
        val availableTypes =
            listOf("gg", "fb").mapNotNull { if (loginTypes.contains(it)) BindType.parse(it) else null }
        // View ids are built from the bind type's string form, while linked status is checked
        // against its name.
        availableTypes.forEach { bindType ->
            val btnView = contentView.findViewById<RelativeLayout>(
                ResourceHelper.getViewId(activity, "rel_bind_bind_view_$bindType")
            )
            val relBtn = contentView.findViewById<Button>(
                ResourceHelper.getViewId(activity, "btn_bind_bind_state_$bindType")
            )
            btnView.visibility = View.VISIBLE
            // Each row holds its own isBind, captured by the click listener. It keeps the row's
            // state between clicks while the dialog stays open.
            var isBind = false
            if (linkedList.contains(bindType.name)) {
                isBind = true
                relBtn.text = "連携解除"
            } else {
                relBtn.text = "連携"
            }
            // isBind and the label change only inside the success callback, so a failed link or
            // unlink leaves the row as it was.
            relBtn.setOnClickListener {
                if (isBind) {
                    unlinkThirdParty(bindType) { isSuccess ->
                        if (isSuccess) {
                            isBind = false
                            relBtn.text = "連携"
                        }
                    }
                } else if (!isBind) {
                    linkThirdParty(bindType) { isSuccess ->
                        if (isSuccess) {
                            isBind = true
                            relBtn.text = "連携解除"
                        }
                    }
                }
            }
        }

        bindDialog.setView(contentView)
        // The show is skipped entirely if the activity is already finishing; the same guard is
        // used in the other two dialogs.
        if (!activity.isFinishing) {
            TaskExecutor.post {
                bindDialog.show()
                // apply returns the window itself, which may be null. The transparent background
                // and the wrap-content size are therefore applied only when a window exists, after
                // show.
                bindDialog.window.apply {
                    this?.setBackgroundDrawableResource(android.R.color.transparent)
                }?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showDeleteDialog() {
        val alertDel = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create().apply {
            setCanceledOnTouchOutside(false)
        }
        val delDialogLayoutId = ResourceHelper.getLayoutId(activity, "lanmevia_res_xingyinqing_account_del_tip")
        val delView = LayoutInflater.from(activity).inflate(delDialogLayoutId, null)
        val delBtnOk = delView.findViewById<Button>(ResourceHelper.getViewId(activity,"btn_del_ok"))
        val delBtnNo = delView.findViewById<Button>(ResourceHelper.getViewId(activity,"btn_del_cancel"))

        delBtnOk.setOnClickListener {
            // Unlike the logout row, this passes true to logout. On success the dialog is
            // dismissed, the message is shown and logged, and then the screen closes.
            Lanmevia_SDK.logout(true) { isSuccess, msg, err ->
                if (isSuccess == 1) {
                    alertDel.dismiss()
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    SdkRuntime.dispatchEvent("logout", null)
                    runFinishCallback()
                }else{
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        delBtnNo.setOnClickListener {
            alertDel.dismiss()
        }

        alertDel.setView(delView)
        if (!activity.isFinishing) {
            TaskExecutor.post {
                alertDel.show()
                alertDel.window.apply {
                    this?.setBackgroundDrawableResource(android.R.color.transparent)
                }?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showTransferDialog() {
        val alertTransfer = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create().apply {
            setCanceledOnTouchOutside(false)
        }
        val transferLayoutId = ResourceHelper.getLayoutId(activity, "lanmevia_res_xingyinqing_account_get_transfer")
        val transferView = LayoutInflater.from(activity).inflate(transferLayoutId, null)

        val progressBar =
            transferView.findViewById<ProgressBar>(ResourceHelper.getViewId(activity, "pb_transfer_view"))
        val btnReset =
            transferView.findViewById<Button>(ResourceHelper.getViewId(activity, "btn_transfer_reset_paw"))
        val btnClose =
            transferView.findViewById<Button>(ResourceHelper.getViewId(activity, "btn_transfer_close"))
        val tvId = transferView.findViewById<TextView>(ResourceHelper.getViewId(activity, "tv_transfer_transfer_id"))
        val tvPw = transferView.findViewById<TextView>(ResourceHelper.getViewId(activity, "tv_transfer_transfer_pwd"))

        // The progress bar and the disabled button show a request in flight. Both are restored
        // in the result callback, or at once when the session lacks the role.
        btnReset.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            btnReset.isEnabled = false
            val loginSession = SdkRuntime.loginManager
            val roleName = loginSession.getRoleName()
            val roleId = loginSession.getRoleId()
            // Both values come from the login session. The request is sent only when both are
            // non-empty, and otherwise the problem is reported through ErrorReporter.
            if (roleId.isNullOrEmpty() || roleName.isNullOrEmpty()) {
                ErrorReporter.report(
                    Exception("btnReset onClick - roleName or roleId is null")
                )
                progressBar.visibility = View.GONE
                btnReset.isEnabled = true
                return@setOnClickListener
            }
            // The flag passed as true is fixed; this screen never sends any other value.
            val option = Lanmevia_TransferInfoOptions(roleName, roleId, true)
            Lanmevia_SDK.getTransferInfo(option) { code, msg, info ->
                progressBar.visibility = View.GONE
                // Success is judged by the returned info, not by code: both id and pwd must be
                // non-empty. Otherwise the button is re-enabled and a generic failure message is
                // shown.
                if (info?.id.isNullOrEmpty() || info?.pwd.isNullOrEmpty()) {
                    btnReset.isEnabled = true
                    Toast.makeText(activity, ErrorReporter.messageFor(LoginError.Fail.ordinal), Toast.LENGTH_SHORT).show()
                } else {
                    tvId.text = info?.id
                    tvPw.text = info?.pwd
                    // On success the button stays disabled and its background is removed, so
                    // credentials can be issued only once per dialog.
                    btnReset.text = "引継ぎパスワード発行完了"
                    btnReset.setTextColor(Color.GREEN)
                    btnReset.background = null
                }
            }
        }
        btnClose.setOnClickListener {
            alertTransfer.dismiss()
        }

        alertTransfer.setView(transferView)
        if (!activity.isFinishing) {
            TaskExecutor.post {
                alertTransfer.show()
                alertTransfer.window.apply {
                    this?.setBackgroundDrawableResource(android.R.color.transparent)
                }?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * Calls the callback only with true and only on result code 1. On failure it shows the SDK
     * message instead, so the caller needs no failure branch.
     */
    private fun linkThirdParty(bindType: BindType, callback: (Boolean) -> Unit) {

        Lanmevia_SDK.link(bindType.name) { isSuccess, msg, err ->
            Logger2.debug {
                MessageBuilder
                    .start("bindThirdParty, type: ")
                    .append(bindType.name).append(", isSuccess: ")
                    .append(isSuccess)
                    .append(" }")
                    .toString()
            }
            if (isSuccess == 1) {
                callback(true)
            } else {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Mirrors linkThirdParty: the debug log is built lazily inside Logger2.debug, and only success
     * reaches the callback.
     */
    private fun unlinkThirdParty(bindType: BindType, callback: (Boolean) -> Unit) {

        Lanmevia_SDK.unlink(bindType.name) { isSuccess, msg, err ->
            Logger2.debug {
                MessageBuilder
                    .start("unBindThirdParty, type: ")
                    .append(bindType.name).append(", isSuccess: ")
                    .append(isSuccess)
                    .append(" }")
                    .toString()
            }
            if (isSuccess == 1) {
                callback(true)
            } else {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Delegates entirely to the SDK; nothing on this screen changes afterwards.
     */
    private fun onRecoveryClick(view: View) {
        Lanmevia_SDK.chargeRecovery()
    }

    /**
     * A new SendMailHelper is created on each click; no instance is kept by the screen.
     */
    private fun onSendMailClick(view: View) {
        val sendMailHelper = SendMailHelper()
        sendMailHelper.send()
    }
}
