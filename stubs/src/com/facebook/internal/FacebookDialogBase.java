// Stand-in for the Facebook SDK (facebook-common, a sign-in and share service not rebuilt here): a
// dialog that starts a Facebook app for a result and hands that result to its registered callback.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private final Activity activity;
    private final int requestCode;
    private FacebookCallback<RESULT> callback;

    protected FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** The request code the dialog's activity result comes back with. */
    public int getRequestCode() {
        return requestCode;
    }

    /** True when an installed app takes [content]. */
    public boolean canShow(CONTENT content) {
        Intent intent = createIntent(content);
        return intent != null && intent.resolveActivity(activity.getPackageManager()) != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, this::onActivityResult);
    }

    /** Starts the app for [content]; without one the registered callback gets an error. */
    public void show(CONTENT content) {
        if (!canShow(content)) {
            if (callback != null) {
                callback.onError(new FacebookException("no app can show " + content));
            }
            return;
        }
        activity.startActivityForResult(createIntent(content), requestCode);
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(createResult(data));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("dialog result " + resultCode));
        }
        return true;
    }

    /** The intent that shows [content], or null when this dialog cannot carry it. */
    protected abstract Intent createIntent(CONTENT content);

    protected abstract RESULT createResult(Intent data);
}
