/*
 * Web sign-in. login starts this activity, which opens the backend's sign-in page for the type in
 * the browser: {backend}/sdk/user/web_login?type=...&redirect_uri={scheme}://auth. The page ends by
 * redirecting to that URI; the redirect comes back to this activity (singleTask, with an
 * intent-filter for the scheme of the string resource lanmevia_res_auth_scheme), and its query
 * parameters are the sign-in result, e.g. id_token. Returning here without a redirect is a cancel.
 */
package com.lanmevia.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.LoginException
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.helper.ResourceHelper

class Lanmevia_AuthorizationActivity : Activity() {
    /** Set once the browser was opened (or the activity was started by the redirect itself). */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        started = savedInstanceState?.getBoolean(KEY_STARTED) ?: (intent.data != null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!started) {
            started = true
            openPage(intent.getStringExtra(EXTRA_TYPE) ?: "")
            return
        }
        finishWith(intent.data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_STARTED, started)
    }

    private fun openPage(type: String) {
        val redirectUri = ResourceHelper.getString(this, "lanmevia_res_auth_scheme") + "://" + REDIRECT_HOST
        val page = Uri.parse(SdkRuntime.buildBaseUrl("/sdk/user/web_login")).buildUpon()
            .appendQueryParameter("type", type)
            .appendQueryParameter("redirect_uri", redirectUri)
            .build()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, page))
        } catch (e: Throwable) {
            // No browser to show the page.
            ErrorReporter.report(e)
            answer(null, e)
            finish()
        }
    }

    /** [uri] is the redirect, or null when the player came back without finishing the page. */
    private fun finishWith(uri: Uri?) {
        if (uri == null) {
            answer(null, LoginException(LoginError.LoginCancel))
        } else {
            val params = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
            val error = params["error"]
            when {
                error != null -> answer(null, Exception("web sign-in failed: $error"))
                params.isEmpty() -> answer(null, Exception("web sign-in answered nothing"))
                else -> answer(params, null)
            }
        }
        finish()
    }

    companion object {
        /** Google sign-in on the web, where Play services can't sign in. */
        const val TYPE_GG_WEB = "gg_web"

        /** Login with transfer id and password. */
        const val TYPE_TRANSFER = "ty"

        private const val EXTRA_TYPE = "lanmevia_auth_type"
        private const val KEY_STARTED = "started"
        private const val REDIRECT_HOST = "auth"

        private val types = HashSet<String>()

        /** The caller of the sign-in in progress; a new sign-in replaces it. */
        @Volatile
        private var pending: ((Map<String, String>?, Throwable?) -> Unit)? = null

        /** Makes [type] a sign-in this activity may run. */
        @Synchronized
        fun register(type: String) {
            types.add(type)
        }

        /** Runs the web sign-in of [type]; [cb] gets the redirect's parameters or an error. */
        fun login(type: String, cb: (Map<String, String>?, Throwable?) -> Unit) {
            if (!synchronized(this) { type in types }) {
                cb(null, Exception("web sign-in $type not registered"))
                return
            }
            val activity = ActivityHolder.activity!!
            pending = cb
            activity.startActivity(
                Intent(activity, Lanmevia_AuthorizationActivity::class.java).putExtra(EXTRA_TYPE, type)
            )
        }

        fun loginWithGGWeb(cb: (Map<String, String>?, Throwable?) -> Unit) {
            login(TYPE_GG_WEB, cb)
        }

        private fun answer(params: Map<String, String>?, error: Throwable?) {
            val cb = pending ?: return
            pending = null
            cb(params, error)
        }
    }
}
