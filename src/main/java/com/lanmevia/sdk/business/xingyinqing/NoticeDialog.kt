/*
 * Builds and shows a non-cancelable notice dialog over the current activity, inflating its layout
 * and finding its views by resource name. show() takes one of two branches: an update notice with
 * fixed Japanese texts, or a general notice that renders HTML content with a resource-string
 * fallback title. The inherited forceUpdate and hideActions flags decide which texts and buttons
 * appear and what each button does. setConfirmCallback has to run before show() is used for an
 * optional update, or the confirm press only dismisses.
 */
package com.lanmevia.sdk.business.xingyinqing

import android.app.AlertDialog
import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.lanmevia.sdk.business.float_.FloatViewUtils
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.helper.ResourceHelper
import com.lanmevia.sdk.helper.dialog.BaseDialog

class NoticeDialog(title: String?, content: String, fullScreen: Boolean) : BaseDialog(title, content, fullScreen) {

    /**
     * Run by the optional-update close button just before dismissal; while null, that press only
     * dismisses.
     */
    var onConfirm: (() -> Unit)? = null
    /**
     * Stores the block only when isOne is true, so a false call keeps any earlier callback;
     * returns this so calls can chain.
     */
    fun setConfirmCallback(isOne: Boolean, onConfirmBlock : () -> Unit): BaseDialog {
        if (isOne){
            onConfirm = onConfirmBlock
        }
        return this
    }

    override fun show() {
        // The !! assertion throws when no current activity is held.
        val activity = ActivityHolder.activity!!
        val androidDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
            .create()
        // Back presses and outside taps are both disabled, so only the buttons can close it.
        androidDialog.setCancelable(false)
        androidDialog.setCanceledOnTouchOutside(false)

        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "lanmevia_res_xingyinqing_notice_dialog")
        val dialogView = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)
        androidDialog.setView(dialogView)

        // Default close behavior; the optional-update branch replaces this listener with one that
        // runs onConfirm first.
        val btnClose = FloatViewUtils.findViewByName(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_lanmevia_notice_close", dialogView) as Button
        btnClose.setOnClickListener { view ->
            closeDialog(androidDialog, view)
        }

        val tvTitle = FloatViewUtils.findViewByName(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "tv_lanmevia_notice_title", dialogView) as TextView
        val textView = FloatViewUtils.findViewByName(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "tv_lanmevia_notice_content", dialogView) as TextView
        val btnOk = FloatViewUtils.findViewByName(ActivityHolder.activity, ResourceHelper, ActivityHolder.activity, "btn_flow_998_notice_ok", dialogView) as Button
        // hideActions true keeps the mandatory-update text with no close button; false swaps in
        // the optional-update text and shows close.
        if (forceUpdate) {
            tvTitle.text = "強制アップデート通知"
            textView.text = "最新バージョンのご利用にはアプリストアからのアップデートが必要です。"
            textView.textSize = 16f
            if (!hideActions) {
                tvTitle.text = "新しいバージョンが利用可能です"
                textView.text = "アプリストアに最新バージョンが公開されました。※本アップデートは必須ではございませんが、パフォーマンス改善のため推奨します。"
                btnClose.visibility = View.VISIBLE
                btnClose.setOnClickListener { view ->
                    onConfirmClick(this, androidDialog, view)
                }
            } else {
                btnClose.visibility = View.GONE
            }
            // Ok only runs onOk and never dismisses, so the update dialog stays up after the
            // press.
            btnOk.setOnClickListener { view ->
                onOkClick(this, view)
            }
        } else {
            // Null or empty titles fall back to the notice-title string resource.
            if (title.isNullOrEmpty()) {
                tvTitle.text = ResourceHelper.getString(ActivityHolder.activity!!, "lanmevia_res_text_ui_notice_title")
            } else {
                tvTitle.text = title
            }

            // The regex allows any spacing around the colon, e.g. "text-align : right" becomes
            // "text-align:end".
            val htmlContent =
                content.replace(Regex("text-align\\s*:\\s*right"), "text-align:end")
            val sp: Spanned = Html.fromHtml(
                htmlContent,
                Html.FROM_HTML_MODE_COMPACT
            )
            // Sets LinkMovementMethod on the view so link spans respond to taps.
            makeLinksClickable(ActivityHolder.activity!!, textView)
            textView.text = sp

            // Both buttons hidden means the dialog has no button to close it.
            if (hideActions) {
                btnOk.visibility = View.GONE
                btnClose.visibility = View.GONE
            } else {
                btnOk.visibility = View.VISIBLE
                btnOk.setOnClickListener { view ->
                    dismissDialog(androidDialog, view)
                }
            }
        }

        // Skipped when the activity is finishing, so the dialog is not attached to a closing
        // window.
        if (!ActivityHolder.activity!!.isFinishing) {
            androidDialog.show()
            val window: Window? = androidDialog.window
            // Transparent background and wrap-content size are applied only after show().
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun closeDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Confirm callback runs before dismissal, so it sees the dialog still open.
     */
    private fun onConfirmClick(dialog: NoticeDialog, androidDialog: AlertDialog, view: View) {
        dialog.onConfirm?.invoke()
        androidDialog.dismiss()
    }

    /**
     * Throwables from onOk are logged, not rethrown, so the click handler does not crash on them.
     */
    private fun onOkClick(dialog: NoticeDialog, view: View) {
        try {
            dialog.onOk?.invoke()
        } catch (t: Throwable) {
            Logger2.error(t, messageBlock = { "NoticeDialog updateFn error" })
        }
    }

    // Re-applies existing LinkSpan ranges on a fresh copy of the text and enables link navigation.
    fun makeLinksClickable(context: Context, textView: TextView) {
        // Only LinkSpan instances are collected; clearSpans then strips every span from the copy,
        // so the copy keeps only those link ranges.
        textView.movementMethod = LinkMovementMethod.getInstance()
        val text = textView.text
        if (text is Spannable) {
            val end = text.length
            val spans: Array<LinkSpan> = text.getSpans(0, end, LinkSpan::class.java)
            val ssb = SpannableStringBuilder(text)

            ssb.clearSpans()
            for (span in spans) {
                val url = span.url
                // EXCLUSIVE_INCLUSIVE lets text inserted at a span's end join that span.
                ssb.setSpan(LinkSpan(url, context), text.getSpanStart(span), text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
            textView.text = ssb
        }
    }

    /**
     * Holds a link's url and context for the range it covers.
     */
    class LinkSpan(val url: String, val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
        }
    }

}
