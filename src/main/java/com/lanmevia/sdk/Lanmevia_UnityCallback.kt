package com.lanmevia.sdk

/**
 * The callback Unity hands to [Lanmevia_UnityPlugin] (an AndroidJavaProxy on the C# side). [ret] is
 * 1 for success, [msg] the result's message and [data] the JSON payload, "" when there is none.
 */
interface Lanmevia_UnityCallback {
    fun onFinish(ret: Int, msg: String, data: String)
}
