/*
 * Runs Google's User Messaging Platform consent flow and reduces every outcome to one integer code
 * passed to a callback. requestConsent refreshes consent info, loadConsentForm checks that a form
 * exists and loads it, and doConsent picks a code from the consent status, showing the form only
 * when consent is required. Codes in the 100s mean no form was loaded, 200s mean the form failed
 * to load or was loaded but not needed, and 300s mean the form was shown or failed to show.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.helper.ResourceHelper
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

internal object ConsentManager {

    /**
     * Runs only when the manifest carries the AdMob application id, and logs js_consent only for
     * codes 300 to 302, the outcomes of an attempt to show the form.
     */
    fun checkAndRequest() {
        val googleAdUnionCode = ResourceHelper.getMetaData("com.google.android.gms.ads.APPLICATION_ID")
        if (googleAdUnionCode.isEmpty()) {
            return
        }

        requestConsent {
            if (it in 300..399) {
                SdkRuntime.pushClient.push(
                    "js_consent", mapOf("tab_a" to it)
                )
            }
        }
    }

    fun requestConsent(fn: (Int) -> Unit) {
        val consentRequestParameters = ConsentRequestParameters.Builder()
            .build()
        val consentInformation =
            UserMessagingPlatform.getConsentInformation(ActivityHolder.activity!!)
        consentInformation.requestConsentInfoUpdate(
            ActivityHolder.activity!!,
            consentRequestParameters,
            { loadConsentForm(consentInformation, fn) },
            { logRequestError(fn, it) }
        )
    }

    private fun loadConsentForm(consentInformation: ConsentInformation, fn: (Int) -> Unit) {
        if (!consentInformation.isConsentFormAvailable) {
            fn(101)
            return
        }
        UserMessagingPlatform.loadConsentForm(
            ActivityHolder.activity!!,
            { doConsent(consentInformation, fn, it) },
            { logLoadError(fn, it) }
        )
    }

    @Suppress("DEPRECATION")
    private fun doConsent(
        consentInformation: ConsentInformation,
        fn: (Int) -> Unit,
        consentForm: ConsentForm
    ) {
        Logger2.debug { "doConsent loadConsentForm-${consentInformation.consentStatus}" }
        // Statuses other than the four listed never call fn.
        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.UNKNOWN -> fn(203)
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> fn(202)
            ConsentInformation.ConsentStatus.REQUIRED -> {
                // The status is read again after the form closes: OBTAINED gives 301 and anything
                // else 302, while a FormError gives 300.
                consentForm.show(ActivityHolder.activity!!) {
                    if (it != null) {
                        logShowError(fn, it)
                    } else {
                        Logger2.debug { "doConsent show-${consentInformation.consentStatus}" }
                        fn(
                            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                                301
                            } else 302
                        )
                    }
                }
            }

            ConsentInformation.ConsentStatus.OBTAINED -> {
                fn(201)
            }

            else -> {}
        }
    }

    /**
     * Each error helper reports the form error message to ErrorReporter before passing its code,
     * so the callback still fires on failure.
     */
    private fun logLoadError(fn: (Int) -> Unit, it: FormError) {
        ErrorReporter.report(Exception("consent::load err-${it.message}"))
        fn(200)
    }

    private fun logShowError(fn: (Int) -> Unit, it: FormError) {
        ErrorReporter.report(Exception("consent::show err-${it.message}"))
        fn(300)
    }

    private fun logRequestError(fn: (Int) -> Unit, it: FormError) {
        ErrorReporter.report(Exception("consent::request err-${it.message}"))
        fn(100)
    }
}
