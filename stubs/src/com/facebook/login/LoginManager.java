// Stand-in for the Facebook SDK (facebook-login, a sign-in and share service not rebuilt here): logs in
// through the Facebook app's login activity and hands its activity result to the registered
// callback: an access token, a cancel, or an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    /** The token of the last login, until logOut. */
    private AccessToken currentAccessToken;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), this::onActivityResult);
    }

    /** Starts the Facebook app's login for [permissions]; without the app the callback gets an error. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent()
                .setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
                .putExtra("client_id", applicationId(activity))
                .putExtra("scope", TextUtils.join(",", permissions));
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            if (callback != null) {
                callback.onError(new FacebookException("no Facebook app to log in with"));
            }
            return;
        }
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        currentAccessToken = null;
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (TextUtils.isEmpty(token)) {
            String error = data == null ? null : data.getStringExtra("error_message");
            callback.onError(new FacebookException(error != null ? error : "login answered no access token"));
            return true;
        }
        currentAccessToken = new AccessToken(token);
        callback.onSuccess(new LoginResult(currentAccessToken));
        return true;
    }

    /** The app id of the manifest meta-data com.facebook.sdk.ApplicationId. */
    private static String applicationId(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
