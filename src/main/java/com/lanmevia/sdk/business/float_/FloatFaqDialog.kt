/*
 * Shows a non-cancelable full-screen dialog with a close button and a WebView that loads the given
 * url with JavaScript enabled. Its window is stretched to MATCH_PARENT both ways and given a white
 * background. The other floating dialogs use transparent wrap-content windows instead.
 */
package com.lanmevia.sdk.business.float_

import android.app.AlertDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * FAQ 弹窗
 */
class FloatFaqDialog {
    /**
     * @param url        FAQ WebView 加载地址
     */
    fun showFaqDialog(
        url: String,
    ) {

        // —— 1. 创建 AlertDialog ——
        val builder = AlertDialog.Builder(ActivityHolder.activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        val res = ResourceHelper

        // resId 在对话框外只计算一次
        val resId: Int = res.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_float_faq_view_layout")
        // The layout is inflated without a parent; sizing is done later through the window.
        val dialogView = LayoutInflater.from(ActivityHolder.activity).inflate(resId,null)

        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.setView(dialogView)
        alertDialog.show()

        // —— 2. 初始化关闭按钮 ——
        val btnClose = FloatViewUtils.findViewByName(
            ActivityHolder.activity, res, ActivityHolder.activity,
            "btn_float_faq_close", dialogView) as Button
        btnClose.setOnClickListener { dismissDialog(alertDialog, it) }

        // —— 3. 初始化 WebView ——
        val wvContent = FloatViewUtils.findViewByName(
            ActivityHolder.activity, res, ActivityHolder.activity,
            "wv_float_faq_content", dialogView) as android.webkit.WebView
        wvContent.settings.javaScriptEnabled = true
        // With a plain WebViewClient set, links are loaded inside this WebView instead of being
        // handed to another app.
        wvContent.webViewClient = android.webkit.WebViewClient()
        wvContent.loadUrl(url)

        // —— 4. 设置 Dialog 全屏 & 居中 ——
        alertDialog.window?.apply {
            // The window is sized after show(), and the dialog fills the screen in both
            // directions.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(android.R.color.white)
        }
    }

    // ——— 工具方法 ———
    companion object {
        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }
    }
}
