/*
 * Implements the Google sign-in provider: it gets an ID token through Play Services when possible
 * and otherwise falls back to a web login. signIn checks availability on a background executor,
 * then switches to the UI thread to try a silent sign-in. That attempt registers an EventBus
 * callback, then either posts the successful task to it or launches the interactive sign-in
 * intent, whose activity result reaches the same callback. handleSignInTask turns the final task
 * into a map holding id_token, or into an error for cb. signOut applies the same availability
 * check before signing the client out.
 */
package com.lanmevia.sdk.business.login1

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.lanmevia.sdk.MessageBuilder
import com.lanmevia.sdk.appauth.Lanmevia_AuthorizationActivity
import com.lanmevia.sdk.business.ActivityResultData
import com.lanmevia.sdk.business.GoogleConfig
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.LoginException
import com.lanmevia.sdk.business.ToastHelper
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.safedk.android.utils.Logger

internal class GoogleSignInHelper : SignInProvider {
    companion object {
        private val logger = TaggedLogger(GoogleSignInHelper::class)

        /**
         * Requests an ID token for the configured web client id plus the email scope. An activity
         * must be held, since both activity lookups use !!.
         */
        fun createSignInClient(): GoogleSignInClient {
            logger.debug { MessageBuilder.start("google web client-").append(GoogleConfig.webClientId).toString() }
            val dataBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            val opt = dataBuilder.requestIdToken(GoogleConfig.webClientId).requestEmail().build()
            
            return GoogleSignIn.getClient(ActivityHolder.activity!!, opt)
        }
        
        /**
         * Only ConnectionResult.SUCCESS counts; any other state, such as an update being required,
         * is treated as unavailable.
         */
        private fun isPlayServicesAvailable(context: Context): Boolean {
            val availability = GoogleApiAvailability.getInstance()
            return availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        /**
         * Logs the call and returns without action when the intent is null; otherwise starts the
         * activity for result with the given request code.
         */
        @JvmStatic
        fun startActivityForResultSafely(activity: Activity, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
    
    override fun signIn(cb: (Map<String, String>?, Throwable?) -> Unit) {
        // The availability check runs off the UI thread, and every step that touches the client or
        // activity is posted back to the UI thread.
        TaskExecutor.execute {
            if (!GoogleConfig.googleWebLoginEnabled && isPlayServicesAvailable(ActivityHolder.activity!!)) {
                TaskExecutor.post {
                    // silentSignIn reports either a task or an error, and a task is passed only
                    // when error is null.
                    silentSignIn(createSignInClient()) { task, error ->
                        if (error != null) {
                            cb(null, error)
                        } else {
                            handleSignInTask(task!!, cb)
                        }
                    }
                }
            } else {
                // Play services unavailable or silent sign-in disabled: fall back to web login
                TaskExecutor.post {
                    Lanmevia_AuthorizationActivity.loginWithGGWeb(cb)
                }
            }
        }
    }
    
    override fun signOut() {
        TaskExecutor.execute {
            // Sign-out is skipped entirely when the silent path would not be used, and the
            // returned task is ignored.
            if (!GoogleConfig.googleWebLoginEnabled && isPlayServicesAvailable(ActivityHolder.activity!!)) {
                TaskExecutor.post {
                    val client = createSignInClient()
                    client.signOut()
                }
            }
        }
    }
    
    private fun silentSignIn(client: GoogleSignInClient, cb: (Task<GoogleSignInAccount>?, Throwable?) -> Unit) {
        // The callback serves two routes: a Task posted directly after silent success, or an
        // ActivityResultData carrying the interactive flow's result intent, which is first parsed
        // into a new task.
        val callbackId = EventBus.callbacks().register { _, data, _ ->
            if (data is ActivityResultData) {
                val intent = data.data
                if (intent == null) {
                    cb(null, Exception("gp signIn callback but data intent is null"))
                } else {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
                    // Completion listeners are scoped to the current activity.
                    task.addOnCompleteListener(ActivityHolder.activity!!) {
                        cb(it, null)
                    }
                }
            } else {
                cb(data as Task<GoogleSignInAccount>, null)
            }
        }
        
        val task = client.silentSignIn()
        task.addOnCompleteListener(ActivityHolder.activity!!) {
            // The callback id is passed on so either outcome, silent or interactive, reaches the
            // callback registered above.
            handleSilentResult(callbackId, client, it)
        }
    }
    
    private fun handleSilentResult(callbackId: Int, client: GoogleSignInClient, task: Task<GoogleSignInAccount>) {
        if (task.isSuccessful) {
            // The task itself is the posted data, matching the callback branch that casts data to
            // a Task.
            EventBus.post(callbackId, task, true)
        } else {
            // Silent sign-in failed: launch the interactive sign-in flow
            ToastHelper.putCode(6008, callbackId)
            // 6008 serves as both the message id and the request code; a null signInIntent makes
            // the wrapper do nothing.
            startActivityForResultSafely(ActivityHolder.activity!!, client.signInIntent, 6008)
        }
    }
    
    private fun handleSignInTask(task: Task<GoogleSignInAccount>, cb: (Map<String, String>?, Throwable?) -> Unit) {
        if (task.isSuccessful) {
            // extractAccount returns null on any failure, which then yields the same empty-idToken
            // error.
            val account = extractAccount(task)
            val idToken = account?.idToken
            if (idToken == null) {
                cb(null, Exception("gg login idToken empty"))
            } else {
                // The only success result is a single-entry map keyed id_token.
                cb(mapOf("id_token" to idToken), null)
            }
        } else {
            val exception = task.exception
            if (exception is ApiException) {
                // An internal Play Services error retries through the web login instead of
                // failing. A user cancel maps to LoginCancel, and any other failure goes to cb
                // unchanged.
                if (exception.statusCode == CommonStatusCodes.INTERNAL_ERROR) {
                    TaskExecutor.post {
                        Lanmevia_AuthorizationActivity.loginWithGGWeb(cb)
                    }
                    return
                } else if (exception.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    cb(null, LoginException(LoginError.LoginCancel))
                    return
                }
            }
            cb(null, exception)
        }
    }
    
    private fun extractAccount(task: Task<GoogleSignInAccount>): GoogleSignInAccount? {
        try {
            // getResult throws the ApiException when the task failed; any throwable is reported
            // and mapped to null.
            return task.getResult(ApiException::class.java)
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            return null
        }
    }
}
