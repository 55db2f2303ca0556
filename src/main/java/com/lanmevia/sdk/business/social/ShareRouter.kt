/*
 * Picks a share path from options.type: "fb" and "messenger" use FacebookShare, with the flag true
 * only for messenger, and any other type uses the system share sheet.
 */
package com.lanmevia.sdk.business.social

import com.lanmevia.sdk.Lanmevia_SocialShareOptions
import com.lanmevia.sdk.business.fb.FacebookShare

// 社交分享闭环：根据分享类型路由系统或 Facebook 处理器。
class ShareRouter {

    fun route(options: Lanmevia_SocialShareOptions, fn: (code: Int) -> Unit){
        when(options.type){
            "fb" -> FacebookShare().share(false, options, fn)
            "messenger" -> FacebookShare().share(true, options, fn)
            else -> SystemShareLauncher.share(options, fn)
        }
    }
}
