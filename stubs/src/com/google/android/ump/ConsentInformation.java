// Stand-in for Google's ad consent SDK (User Messaging Platform), not rebuilt here.
// The consent status is its own state: it starts UNKNOWN, can be set, and becomes OBTAINED when
// the user agrees in the form.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final ConsentInformation INSTANCE = new ConsentInformation();

    private volatile int consentStatus = ConsentStatus.UNKNOWN;
    /** When set, the next update request fails with this message. */
    private volatile String updateError;

    public int getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(int status) {
        consentStatus = status;
    }

    public void setUpdateError(String message) {
        updateError = message;
    }

    /** A form exists whenever consent is still to be asked or was given. */
    public boolean isConsentFormAvailable() {
        return consentStatus != ConsentStatus.NOT_REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        String error = updateError;
        if (error != null) {
            onFailure.onConsentInfoUpdateFailure(new FormError(error));
            return;
        }
        if (consentStatus == ConsentStatus.UNKNOWN) {
            consentStatus = ConsentStatus.REQUIRED;
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }
}
