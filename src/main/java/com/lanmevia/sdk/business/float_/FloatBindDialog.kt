/*
 * Shows a non-cancelable dialog that lists third-party account bindings. For each BindType in
 * bindList it reveals the matching row and styles the row's button: gray with the "bound" text if
 * the type's name is in Lanmevia_SDK.getLinkedList(), red with the "bind" text if not. A tap calls
 * unbindType or bindType, which forward the type's name to Lanmevia_SDK.unlink or link. They call
 * the callback with true only when ret == 1; otherwise they show msg in a toast. Each row keeps
 * its own bound flag, and the flag and style change only after a reported success.
 */
package com.lanmevia.sdk.business.float_

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import com.lanmevia.sdk.Lanmevia_SDK
import com.lanmevia.sdk.business.login1.BindType
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * 绑定第三方账号弹窗
 */
class FloatBindDialog {
    /**
     * 显示绑定第三方账号弹窗。
     * @param bindList     候选绑定类型列表
     */
    fun showBindDialog(
        bindList: List<BindType>,
    ) {

        // —— 1. 创建 AlertDialog ——
        val builder = AlertDialog.Builder(ActivityHolder.activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        val res = ResourceHelper

        // resId 在对话框外只计算一次
        val resId: Int = res.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_float_bind_view_layout")
        // The layout is inflated without a parent, so the dialog's size comes from the window
        // settings applied at the end.
        val dialogView = LayoutInflater.from(ActivityHolder.activity).inflate(resId, null)
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.setView(dialogView)
        // Views are looked up and listeners attached after show(); the lookups only need
        // dialogView, which already exists.
        alertDialog.show()

        // —— 2. 初始化关闭按钮 ——
        val btnClose = FloatViewUtils.findViewByName(
            ActivityHolder.activity, res, ActivityHolder.activity,
            "btn_float_bind_close", dialogView) as Button
        // The clicked view is ignored; only this dialog is dismissed.
        btnClose.setOnClickListener { dismissDialog(alertDialog, it) }

        // —— 3. 已绑定的第三方列表 ——
        val linkedList: List<String?> = Lanmevia_SDK.getLinkedList()

        // —— 4. 遍历候选绑定列表，显示对应 item 并设置按钮样式 ——
        for (type in bindList) {
            // item 默认隐藏，按类型显示
            val itemLayout = dialogView.findViewById<RelativeLayout>(
                res.getViewId(ActivityHolder.activity!!, "rel_float_bind_item_" + type.name))
            // Every type in bindList needs ids named rel_float_bind_item_<name> and
            // btn_float_bind_item_<name>_btn in this layout, because the lookups are built from
            // type.name.
            itemLayout.visibility = View.VISIBLE

            val itemButton = dialogView.findViewById<Button>(
                res.getViewId(ActivityHolder.activity!!, "btn_float_bind_item_" + type.name + "_btn"))

            // The check is an exact string match of type.name against the linked list. The value
            // is a var so the listener below can flip it after each successful call.
            var bound = linkedList.contains(type.name)

            if (bound) {
                itemButton.setBackgroundResource(res.getDrawable(ActivityHolder.activity!!, "lanmevia_res_float_btn_gray"))
                itemButton.text = res.getString(ActivityHolder.activity!!, "lanmevia_res_text_ui_float_bind_bound")
            } else {
                itemButton.setBackgroundResource(res.getDrawable(ActivityHolder.activity!!, "lanmevia_res_float_btn_red"))
                itemButton.text = res.getString(ActivityHolder.activity!!, "lanmevia_res_text_ui_float_bind_bind")
            }

            // Which call runs depends on the current flag. A row therefore moves from bound to
            // unbound, or back, only when the matching SDK call reports ret == 1.
            itemButton.setOnClickListener {
                if (bound) {
                    unbindType(type) {
                        // On a false result the flag and style stay as they are. The helpers here
                        // never pass false: on failure they toast and skip the callback.
                        if (!it) {
                            return@unbindType
                        }
                        bound = false
                        itemButton.setBackgroundResource(res.getDrawable(ActivityHolder.activity!!, "lanmevia_res_float_btn_red"))
                        itemButton.text = res.getString(ActivityHolder.activity!!, "lanmevia_res_text_ui_float_bind_bind")
                    }
                } else {
                    bindType(type) {
                        if (!it) {
                            return@bindType
                        }
                        bound = true
                        itemButton.setBackgroundResource(res.getDrawable(ActivityHolder.activity!!, "lanmevia_res_float_btn_gray"))
                        itemButton.text = res.getString(ActivityHolder.activity!!, "lanmevia_res_text_ui_float_bind_bound")
                    }
                }
            }
        }

        // —— 5. 设置 Dialog 背景与宽高 ——
        alertDialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Calls callback(true) only on ret == 1. Any other result shows the returned msg as a short
     * toast, and the callback is never invoked, so the caller's row stays bound.
     */
    fun unbindType(
        type: BindType,
        callback: (Boolean) -> Unit
    ) {
        Lanmevia_SDK.unlink(type.name) { ret, msg, data ->
            Logger2.debug { "unBindThirdParty type=${type.name},ret=$ret" }
            if (ret == 1) {
                callback(true)
                return@unlink
            }
            // A current activity is required here; msg is shown exactly as the SDK returned it.
            Toast.makeText(
                ActivityHolder.activity!!,
                msg,
                Toast.LENGTH_SHORT
            ).show()

        }
    }

    /**
     * Works like unbindType but goes through Lanmevia_SDK.link. On failure the caller's row stays
     * in the unbound state.
     */
    fun bindType(
        type: BindType,
        callback: (Boolean) -> Unit
    ) {
        Lanmevia_SDK.link(type.name) { ret, msg, data ->
            // 接口语义：ret == 1 表示成功
            Logger2.debug { "bindThirdParty type=${type.name},ret=$ret" }
            if (ret == 1) {
                callback(true)
                return@link
            }
            Toast.makeText(
                ActivityHolder.activity!!,
                msg,
                Toast.LENGTH_SHORT
            ).show()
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
    }
}
