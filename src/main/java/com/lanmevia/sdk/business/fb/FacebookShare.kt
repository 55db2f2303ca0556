/*
 * Shares to Facebook, or to Messenger, through the Facebook SDK's dialogs: a non-empty URL as a
 * link, otherwise the image file at imgPath as a photo. The code is 1 once the app reports the
 * share done, and 0 when it was cancelled, failed or could not be shown.
 */
package com.lanmevia.sdk.business.fb

import android.net.Uri
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.lanmevia.sdk.Lanmevia_SocialShareOptions
import com.lanmevia.sdk.business.ActivityResultData
import com.lanmevia.sdk.business.ToastHelper
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.util.JsonMapParser
import java.io.File

class FacebookShare {

    private val callbackManager = CallbackManager.Factory.create()

    fun share(messenger: Boolean, options: Lanmevia_SocialShareOptions, fn: (code: Int) -> Unit) {
        try {
            val activity = ActivityHolder.activity!!
            val content = if (!options.url.isNullOrEmpty()) {
                ShareLinkContent.Builder().setContentUrl(Uri.parse(options.url)).build()
            } else {
                if (options.imgPath.isNullOrEmpty()) throw Exception("options invalid")
                val photo = SharePhoto.Builder().setImageUrl(Uri.fromFile(File(options.imgPath!!))).build()
                SharePhotoContent.Builder().addPhoto(photo).build()
            }
            val dialog = if (messenger) MessageDialog(activity) else ShareDialog(activity)
            // No Facebook (or Messenger) app to take the content.
            if (!dialog.canShow(content)) {
                fn(0)
                return
            }
            // The app's answer comes back to the game's activity as an activity result, which is
            // handed to this callback by the dialog's request code and on to the Facebook callback.
            val resultCallback = EventBus.callbacks().register { _: Int, result: ActivityResultData, _ ->
                callbackManager.onActivityResult(dialog.requestCode, result.resultCode, result.data)
            }
            ToastHelper.putCode(dialog.requestCode, resultCallback)
            dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(result: Sharer.Result) {
                    fn(1)
                }

                override fun onCancel() {
                    fn(0)
                }

                override fun onError(error: FacebookException) {
                    ErrorReporter.report(JsonMapParser.errorInfo(error, "fb_share_error"))
                    fn(0)
                }
            })
            dialog.show(content)
        } catch (t: Throwable) {
            ErrorReporter.report(JsonMapParser.errorInfo(t, "fb_share_error"))
            fn(0)
        }
    }
}
