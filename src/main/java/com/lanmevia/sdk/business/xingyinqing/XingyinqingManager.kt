package com.lanmevia.sdk.business.xingyinqing

import com.lanmevia.sdk.business.login1.BindType
import com.lanmevia.sdk.helper.ResourceHelper

/**
 * The Xingyinqing integration, on while the manifest meta-data `lanmevia_res_xingyinqing` is "1".
 * Then its own LoginDialog shows the login buttons in place of the SDK's button dialog.
 */
class XingyinqingManager private constructor() {

    /** Shows the Xingyinqing login dialog for [types]; it answers [fn], so this returns true. */
    fun handleLoginButtons(types: List<BindType>, fn: (BindType?, Boolean) -> Unit): Boolean {
        LoginDialog(types, fn).show()
        return true
    }

    companion object {
        private val instance = XingyinqingManager()

        /** The manager while the integration is on, else null. */
        fun getInstance(): XingyinqingManager? =
            if (ResourceHelper.getMetaData("lanmevia_res_xingyinqing") == "1") instance else null
    }
}
