/*
 * Opens the Android share sheet and reports an outcome code through a callback. A non-empty URL is
 * shared as plain text; otherwise the image file path is shared as a stream. Any failure becomes
 * an error report and code 0, including a missing image path, an image outside the folders of
 * res/xml/lanmevia_res_share_paths.xml or no current activity.
 */
package com.lanmevia.sdk.business.social

import android.content.Intent
import androidx.core.content.FileProvider
import com.lanmevia.sdk.Lanmevia_SocialShareOptions
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.util.JsonMapParser
import java.io.File

// 社交分享：调用系统分享，有链接时分享链接，否则分享图片。
class SystemShareLauncher {

    companion object{
        fun share(options: Lanmevia_SocialShareOptions, fn: (code: Int) -> Unit){
            try {
                var hasUrl = false
                options.url?.apply {
                    if (this.isNotEmpty()){
                        hasUrl = true
                    }
                }
                if (hasUrl){
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/plain"
                    share.putExtra(Intent.EXTRA_TEXT, options.url)
                    ActivityHolder.activity!!.startActivityForResult(Intent.createChooser(share, null),6003)

                }else{
                    if (options.imgPath.isNullOrEmpty()) throw Exception("options invalid")
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "image/*"
                    // Another app may read a file only through a content URI that grants it (Android 7+).
                    val activity = ActivityHolder.activity!!
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.lanmevia.share", File(options.imgPath))
                    share.putExtra(Intent.EXTRA_STREAM, uri)
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    ActivityHolder.activity!!.startActivityForResult(Intent.createChooser(share, null),6003)
                }
                // Code 1 is reported as soon as the chooser intent has been started, before the
                // user has finished or cancelled sharing.
                fn(1)
            }catch (t: Throwable){
                ErrorReporter.report(JsonMapParser.errorInfo(t, "system_share_error"))
                fn(0)
            }
        }
    }

    
}

/**
 * Serves the shared images to the app that takes them, as {package}.lanmevia.share (the SDK's
 * manifest declares it).
 */
class SharedFileProvider : FileProvider()
