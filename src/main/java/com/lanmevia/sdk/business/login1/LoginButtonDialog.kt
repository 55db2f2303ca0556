/*
 * Builds and shows a full-width, undimmed, non-cancelable dialog of login buttons for the
 * requested BindTypes, unless the XingyinqingManager instance handles the buttons first. Views are
 * looked up by resource name through ResourceHelper, and a "ja" or "def" suffix picks the
 * agreement variant. The callback fn receives (chosen type, false) when a login button is tapped
 * with the agreement box checked, or (null, true) from the cancel button, and either path
 * dismisses the dialog. The other LoginHelper overrides either forward to the default
 * implementation, return fixed values, or do nothing, except registerCallback, which hands the
 * callback to LoginMessageCallbacks.
 */
package com.lanmevia.sdk.business.login1

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lanmevia.sdk.Lanmevia_SDK
import com.lanmevia.sdk.MessageBuilder
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.float_.FloatViewUtils
import com.lanmevia.sdk.business.xingyinqing.XingyinqingManager
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.LanguageHelper
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * 登录按钮列表对话框
 *
 * Desc: 显示游客/渠道登录按钮列表，用户可选择登录方式
 */
open class LoginButtonDialog : LoginHelper {
    override fun showLoginButtonsDialog(
        types: List<BindType>,
        fn: (BindType?, Boolean) -> Unit
    ) {
        Logger2.debug { "showLoginButtonListDialog, type - $types" }
        val protocol = XingyinqingManager.getInstance()
        // When an instance exists and its handleLoginButtons returns true, no dialog is built and
        // fn is not called from here.
        if (protocol != null && protocol.handleLoginButtons(types, fn)) {
            return
        }
        // Requires a current activity, because the !! throws when ActivityHolder holds none.
        val activity = ActivityHolder.activity!!

        val dialog = Dialog(activity)
        val inflater = LayoutInflater.from(ActivityHolder.activity!!)
        val view =
            inflater.inflate(ResourceHelper.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_login_dialog"), null)

        val lan = LanguageHelper.currentLanguage()
        // Any language string containing "ja", such as "ja_JP", selects the ja views, and every
        // other language uses def. The casts below throw if the inflated layout lacks the suffixed
        // ids.
        val type = if (lan.contains("ja")) "ja" else "def"

        val loginAgreeLayout =
            view.findViewById<View>(ResourceHelper.getViewId(ActivityHolder.activity!!, "lanmevia_res_login_agree_$type")) as RelativeLayout
        loginAgreeLayout.visibility = View.VISIBLE
        val cancelButton =
            FloatViewUtils.findViewByName(
                ActivityHolder.activity,
                ResourceHelper,
                ActivityHolder.activity!!,
                "lanmevia_res_login_button_cancel",
                view
            ) as Button
        // setCancelable(false) and setCanceledOnTouchOutside(false) below block back and outside
        // touches, so when this button is hidden the dialog closes only through a login choice.
        if (SdkRuntime.manager.isCancelEnabled()) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }
        cancelButton.setOnClickListener { v -> onCancelClick(fn, dialog, v) }

        val cbAgreement = view.findViewById<View>(
            ResourceHelper.getViewId(
                ActivityHolder.activity!!,
                "lanmevia_res_login_cb_$type"
            )
        ) as CheckBox
        val userAgreementTextView =
            view.findViewById<View>(
                ResourceHelper.getViewId(
                    ActivityHolder.activity!!,
                    "lanmevia_res_login_text_agreement_$type"
                )
            ) as TextView
        val privacyTextView =
            view.findViewById<View>(
                ResourceHelper.getViewId(
                    ActivityHolder.activity!!,
                    "lanmevia_res_login_text_privacy_$type"
                )
            ) as TextView
        userAgreementTextView.setOnClickListener { v ->
            openUserAgreement(v)
        }
        privacyTextView.setOnClickListener { v ->
            openPrivacyPage(v)
        }

        // 按需要显示的按钮
        for (bindType in types) {
            // The id is built from bindType's string form, so fb looks up
            // lanmevia_res_login_button_fb. A type with no matching view is skipped and keeps the
            // layout's default visibility.
            val button =
                view.findViewById<View>(ResourceHelper.getViewId(ActivityHolder.activity!!, "lanmevia_res_login_button_$bindType"))
                    ?: continue
            button.visibility = View.VISIBLE
            when (bindType) {
                BindType.fb -> {
                    button.setBackgroundResource(
                        ResourceHelper.getDrawable(ActivityHolder.activity!!, "lanmevia_res_login_btn_fb")
                    )
                }

                BindType.gg -> {
                    button.setBackgroundResource(
                        ResourceHelper.getDrawable(ActivityHolder.activity!!, "lanmevia_res_login_btn_gg")
                    )
                }

                // For huawei the button background is left unchanged, and the drawable goes onto a
                // separate ImageView found by name in the same layout.
                BindType.huawei -> {
                    val huaweiImageView =
                        FloatViewUtils.findViewByName(
                            ActivityHolder.activity,
                            ResourceHelper,
                            ActivityHolder.activity!!,
                            "flow_998_res_login_button_huawei_res",
                            view
                        ) as ImageView
                    huaweiImageView.setImageResource(
                        ResourceHelper.getDrawable(ActivityHolder.activity!!, "lanmevia_res_login_btn_huawei")
                    )
                }

                // Guest keeps the layout's own styling.
                BindType.guest -> {}
                else -> {
                    Logger2.error { "showLoginButtonsDialog type not support set background type=$bindType" }
                    continue
                }
            }

            // Each listener captures its own bindType, so the callback receives the type that was
            // tapped.
            button.setOnClickListener { v -> onLoginButtonClick(cbAgreement, fn, bindType, dialog, v) }
        }

        dialog.setContentView(view)
        // This must come after setContentView: a view inflated with a null root has no
        // layoutParams until the dialog window adds it, and the width is then forced to the screen
        // width in pixels.
        val layoutParams = view.layoutParams
        // 宽度与屏幕一致
        layoutParams.width =
            ActivityHolder.activity!!.getResources().getDisplayMetrics().widthPixels

        view.layoutParams = layoutParams
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.show()
        // After showing, the window background is made transparent and the dim removed, so only
        // the inflated layout appears over the activity.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setDimAmount(0.0f)

        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }

    companion object {
        private fun onCancelClick(callback: (BindType?, Boolean) -> Unit, mask: Dialog, view: View?) {
            // Cancel reports a null type with true and then closes the dialog.
            callback(null, true)
            mask.dismiss()
        }


        private fun onLoginButtonClick(
            cbAgreement: CheckBox,
            callback: (BindType?, Boolean) -> Unit,
            bindType: BindType,
            mask: Dialog,
            view: View?
        ) {
            // If the agreement box is unchecked, a short toast is built from three string
            // resources as "<tips> <user agreement>&<privacy agreement>". In that case fn is not
            // called and the dialog stays open for another attempt.
            if (!cbAgreement.isChecked) {
                Toast.makeText(
                    ActivityHolder.activity!!,
                    MessageBuilder.start("").apply {
                        append(
                            ResourceHelper.getString(
                                ActivityHolder.activity!!,
                                "lanmevia_res_test_ui_login_confirm_tips"
                            )
                        )
                        append(' ')
                        append(
                            ResourceHelper.getString(
                                ActivityHolder.activity!!,
                                "lanmevia_res_text_ui_login_checkbox_user_agreement"
                            )
                        )
                        append('&')
                        append(
                            ResourceHelper.getString(
                                ActivityHolder.activity!!,
                                "lanmevia_res_text_ui_login_checkbox_privacy_agreement"
                            )
                        )
                    }.toString(), Toast.LENGTH_SHORT
                ).show()
                return
            }

            // The callback runs before dismiss, and false marks a real selection rather than a
            // cancel.
            callback(bindType, false)
            mask.dismiss()
        }

        /**
         * 打开用户协议页面
         */
        private fun openUserAgreement(v: View) {
            // The URL comes from Lanmevia_SDK. Failures inside the try, such as a null activity or
            // no app handling ACTION_VIEW, are swallowed so the dialog remains usable.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Lanmevia_SDK.getUserURL()))
            try {
                val activity = ActivityHolder.activity!!
                activity.startActivity(intent)
            } catch (_: Throwable) {
                // ignore
            }
        }

        /**
         * 打开隐私协议页面
         */
        private fun openPrivacyPage(v: View) {
            // Same handling as openUserAgreement, but with the privacy URL.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Lanmevia_SDK.getPrivacyURL()))
            try {
                val activity = ActivityHolder.activity!!
                activity.startActivity(intent)
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    override fun createUser(data: PlatformUserSelfData): RemoteLoginUser {
        return super.createUser(data)
    }

    override fun onMessage(msgId: String) {

    }

    override fun bindUser(
        data: PlatformUserSelfData,
        bindType: BindType
    ) {
        super.bindUser(data, bindType)
    }

    /**
     * 注册回调
     */
    override fun registerCallback(
        fn: (msgId: Int) -> Unit
    ) {
        // The callback is kept by LoginMessageCallbacks, not by this instance.
        LoginMessageCallbacks.registerCallback(fn)
    }

    override fun onAccountChanged(uid: String, bindType: String?) {

    }

    override fun checkAgreement(checked: Boolean, fn: (Boolean) -> Unit) {
        super.checkAgreement(checked, fn)
    }

    override fun onDismiss() {

    }

    override fun getUid(): String? {
        // This helper never exposes a uid.
        return null
    }

    override fun isCancelable(): Boolean {
        // Always true, independent of isCancelEnabled, which only controls the cancel button's
        // visibility.
        return true
    }

}
