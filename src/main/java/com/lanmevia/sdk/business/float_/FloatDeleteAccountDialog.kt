/*
 * Shows a non-cancelable confirmation dialog for deleting the logged-in account. The cancel button
 * only closes it. The confirm button calls Lanmevia_SDK.logout(true), and on ret == 1 it sends a
 * "logout" event through SdkRuntime.eventCallback. It then dismisses both this dialog and the
 * caller's main floating dialog, and finally invokes the optional ActionCallback. On any other
 * result nothing happens, and both dialogs stay open without a message.
 */
package com.lanmevia.sdk.business.float_

import android.app.AlertDialog
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lanmevia.sdk.Lanmevia_SDK
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * 注销账号弹窗
 * 注销当前登录的账号
 */
class FloatDeleteAccountDialog {
    /**
     * @param mainDialog    主浮窗 Dialog，确认注销后用于 dismiss
     * @param callback      注销完成回调，可为 null
     */
    fun showDeleteAccountDialog(
        mainDialog: Dialog,
        callback: ActionCallback?
    ) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(ActivityHolder.activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        val res: ResourceHelper = ResourceHelper

        // resId 在对话框外只计算一次
        val resId: Int =
            res.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_float_del_account_view_layout")
        // The layout is inflated without a parent; the size is set later through the dialog
        // window.
        val dialogView: View = LayoutInflater.from(ActivityHolder.activity).inflate(resId, null)


        val alertDialog: AlertDialog = builder.create()

        alertDialog.setCanceledOnTouchOutside(false)

        alertDialog.setCancelable(false)

        alertDialog.setView(dialogView)

        alertDialog.show()

        // 关闭按钮
        val btnClose: Button = FloatViewUtils.findViewByName(
            ActivityHolder.activity,
            res,
            ActivityHolder.activity,
            "btn_float_del_ac_no",
            dialogView
        ) as Button

        btnClose.setOnClickListener {
            dismissDialog(alertDialog, it)
        }

        // 确认按钮
        val btnConfirm: Button = FloatViewUtils.findViewByName(
            ActivityHolder.activity,
            res,
            ActivityHolder.activity,
            "btn_float_del_ac_confirm",
            dialogView
        ) as Button

        btnConfirm.setOnClickListener {
            // The main dialog and the callback are passed along so the helper can close everything
            // only after the SDK confirms.
            confirmLogout(alertDialog, mainDialog, callback, it)
        }

        // 设置 Dialog 背景与宽高
        alertDialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    // ——— 工具方法 ———
    companion object {
        private fun dismissDialog(
            dialog: AlertDialog,
            view: View
        ) {
            dialog.dismiss()
        }


        /**
         * The view argument is unused. The event is sent before either dialog is dismissed, and
         * the callback runs last.
         */
        private fun confirmLogout(
            dialog: AlertDialog,
            mainDialog: Dialog,
            callback: ActionCallback?,
            view: View
        ) {

            Lanmevia_SDK.logout(true) { ret, msg, data ->
                // 接口语义：ret == 1 表示成功
                if (ret != 1) {
                    return@logout
                }

                // The safe call means no event is sent when no event callback is registered. The
                // second argument is always null.
                SdkRuntime.eventCallback.value?.invoke("logout", null)

                // 注销成功，关闭弹窗与主浮窗
                dialog.dismiss()
                mainDialog.dismiss()
                callback?.onComplete()
            }

        }
    }
}
