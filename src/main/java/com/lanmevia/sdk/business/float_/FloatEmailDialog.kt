/*
 * Shows a non-cancelable dialog with a close button and an email text view. Tapping the text view
 * copies the given email string to the system clipboard as plain text. The email is used only by
 * the copy handler; nothing here writes it into the text view. Both buttons act on views found by
 * resource name in the inflated layout.
 */
package com.lanmevia.sdk.business.float_

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * 邮箱弹窗
 */
class FloatEmailDialog {
    /**
     * @param email         邮件地址
     */
    fun showEmailDialog(
        email: String,
    ) {
        // —— 1. 创建 AlertDialog ——
        val builder = AlertDialog.Builder(ActivityHolder.activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        val res = ResourceHelper

        // resId 在对话框外只计算一次
        val resId: Int = res.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_float_email_view_layout")
        // The layout is inflated without a parent; the window size is applied at the end.
        val dialogView = LayoutInflater.from(ActivityHolder.activity).inflate(resId,null)

        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.setView(dialogView)
        alertDialog.show()

        // —— 2. 初始化关闭按钮 ——
        val btnClose = FloatViewUtils.findViewByName(
            ActivityHolder.activity, res, ActivityHolder.activity,
            "btn_float_email_close", dialogView) as Button
        btnClose.setOnClickListener { dismissDialog(alertDialog, it) }

        // —— 3. 初始化邮箱文本，点击复制到剪贴板 ——
        val textEmail = FloatViewUtils.findViewByName(
            ActivityHolder.activity, res, ActivityHolder.activity,
            "tv_float_email_text", dialogView) as android.widget.TextView
        // Each tap replaces the current primary clip. No feedback is shown to the user.
        textEmail.setOnClickListener { copyEmailToClipboard(email, it) }

        // —— 4. 设置 Dialog 背景与宽高 ——
        alertDialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    }

    // ——— 工具方法 ———
    companion object {
        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        /**
         * Reads ActivityHolder.activity at tap time, so a current activity must still exist when
         * the user taps, not only when the dialog opened.
         */
        private fun copyEmailToClipboard(email: String, view: View) {
            val clipboard = ActivityHolder.activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "label" is only the clip's description; the copied content is the email string.
            val clip = ClipData.newPlainText("label", email)
            clipboard.setPrimaryClip(clip)
        }
    }
}
