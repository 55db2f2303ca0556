/*
 * A loader that never yields an ad. fetch always fails with AdNotSupport, doShow reports the same
 * error to the show task, and auto retry is off, so these failures never schedule another load.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.LoginException

object NoopAdLoader : AdLoader() {
    private const val SUPPORTED = false
    private const val NAME = "";
    override val networkName: String get() = NAME;

    override val isAutoRetry: Boolean get() = SUPPORTED

    override fun fetch(fn: (resource: AdPlatformApi?, throwable: Throwable?) -> Unit) {
        fn.invoke(null, LoginException(LoginError.AdNotSupport))
    }

    override fun doShow(ad: AdIdentifier, pad: AdPlatformApi, listener: AdShowTask) {
        listener.onShowError(LoginException(LoginError.AdNotSupport))
    }
}
