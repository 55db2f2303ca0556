/*
 * Builds and shows a non-cancelable dialog in which the user picks a login method from the given
 * BindType list. show inflates the layout and wires up the optional close button, the privacy
 * links and one button per type, then shows the dialog. Each exit calls fn once, either with
 * (type, false) or with (null, true), and dismisses the dialog. A method button only proceeds when
 * the agreement checkbox is ticked.
 */
package com.lanmevia.sdk.business.xingyinqing

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.lanmevia.sdk.Lanmevia_SDK
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.float_.FloatViewUtils
import com.lanmevia.sdk.business.login1.BindType
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.helper.ResourceHelper

// 兴银清集成：封装登录方式选择弹窗。
class LoginDialog(
    val types: List<BindType>,
    val fn:(bindType: BindType?, close: Boolean) -> Unit) {
    fun show(){
        val dialog = AlertDialog
            .Builder(
                ActivityHolder.activity!!,  android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // Back presses and taps outside the dialog cannot dismiss it, so the only exits are the
        // close button and a method button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val views = LayoutInflater
            .from(ActivityHolder.activity)
            .inflate(
                ResourceHelper.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_xingyinqing_login_dailog"),
                null
            )
        // The close button stays hidden unless the login config enables it. When it is shown,
        // pressing it reports no type and sets close to true.
        if (SdkRuntime.manager.showCloseButton()){
            val btnClose = FloatViewUtils.findViewByName(ActivityHolder.activity,
                ResourceHelper,
                ActivityHolder.activity,
                "btn_login_dialog_close", views) as Button
            btnClose.visibility = View.VISIBLE
            btnClose.setOnClickListener {
                fn(null, true)
                dialog.dismiss()
            }
        }

        val checkBox = FloatViewUtils.findViewByName(ActivityHolder.activity,
            ResourceHelper,
            ActivityHolder.activity,
            "cb_lanmevia_login_dialog_checkbox", views) as CheckBox
        val tvUserAgreement = FloatViewUtils.findViewByName(ActivityHolder.activity,
            ResourceHelper,
            ActivityHolder.activity,
            "tv_lanmevia_login_dialog_privacy_1", views) as TextView
        val tvPrivacyPolicy = FloatViewUtils.findViewByName(ActivityHolder.activity,
            ResourceHelper,
            ActivityHolder.activity,
            "tv_lanmevia_login_dialog_privacy_2", views) as TextView
        // Both privacy links open their URL through an ACTION_VIEW intent. Any failure to start
        // it, such as no app handling the link, is swallowed and the dialog stays open.
        tvUserAgreement.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Lanmevia_SDK.getUserURL()))
            try {
                ActivityHolder.activity!!.startActivity(intent)
            }catch (e: Throwable){

            }

        }
        tvPrivacyPolicy.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Lanmevia_SDK.getPrivacyURL()))
            try {
                ActivityHolder.activity!!.startActivity(intent)
            }catch (e: Throwable){

            }

        }

        // For each listed type, the code looks up the button whose id name is
        // "btn_lanmevia_login_dialog_" followed by the type's string form. For example, a type that
        // prints as X maps to btn_lanmevia_login_dialog_X. Buttons for unlisted types keep the
        // visibility set in the layout.
        types.forEach {
            val btn = views.findViewById<Button>(
                ResourceHelper.getViewId(
                    ActivityHolder.activity!!,
                    "btn_lanmevia_login_dialog_$it"
                )
            )!!
            btn.visibility = View.VISIBLE
            btn.setOnClickListener { _ ->
                if (!checkAgreement(checkBox)) return@setOnClickListener
                fn(it, false)
                dialog.dismiss()
            }
        }

        dialog.setView(views)
        // The dialog is only shown while the activity is not finishing; otherwise fn is never
        // called. After the dialog is shown, its window background is made transparent and the
        // window wraps its content.
        if (!ActivityHolder.activity!!.isFinishing) {
            TaskExecutor.post {
                dialog.show()

                val window = dialog.window
                window?.setBackgroundDrawableResource(
                    android.R.color.transparent
                )
                window?.setLayout(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    /**
     * Returns true when the agreement box is ticked. Otherwise it shows a short toast built from
     * three string resources and returns false, which leaves the dialog open.
     */
    private fun checkAgreement(checkBox: CheckBox): Boolean{
        if (!checkBox.isChecked) {
            val tips = "" + ResourceHelper.getString(ActivityHolder.activity!!, "lanmevia_res_test_ui_login_confirm_tips") + " " +
                    ResourceHelper.getString(ActivityHolder.activity!!, "lanmevia_res_text_ui_login_checkbox_user_agreement") + "&" +
                    ResourceHelper.getString(ActivityHolder.activity!!, "lanmevia_res_text_ui_login_checkbox_privacy_agreement")
            Toast.makeText(
                ActivityHolder.activity!!,
                tips,
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        return true
    }


}
