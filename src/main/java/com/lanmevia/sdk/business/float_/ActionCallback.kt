package com.lanmevia.sdk.business.float_

/**
 * Told when an action started from a floating dialog has finished, e.g. the account deletion of
 * FloatDeleteAccountDialog.
 */
fun interface ActionCallback {
    fun onComplete()
}
