// Stand-in for Google's ad consent SDK (User Messaging Platform), not rebuilt here.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    public static void loadConsentForm(Activity activity, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation info = ConsentInformation.INSTANCE;
        if (!info.isConsentFormAvailable()) {
            onFailure.onConsentFormLoadFailure(new FormError("no form available"));
            return;
        }
        onSuccess.onConsentFormLoadSuccess(new ConsentForm(info));
    }
}
