// Stand-in for Google's ad consent SDK (User Messaging Platform), not rebuilt here.
// Showing the form stands for the user agreeing: the status becomes OBTAINED.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        if (activity == null || activity.isFinishing()) {
            onDismissed.onConsentFormDismissed(new FormError("no activity to show the form on"));
            return;
        }
        information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        onDismissed.onConsentFormDismissed(null);
    }
}
