// Stand-in for Google's User Messaging Platform (not served by any registry here): the consent
// state of this device. Consent is required until the form is shown and dismissed, and not required
// once an update is tagged under the age of consent; a test may set the status or an update error.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /**
     * Real UMP starts at UNKNOWN.
     */
    public static int consentStatus = ConsentStatus.REQUIRED;
    public static FormError updateError;
    public static boolean underAgeTagged;

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        // Fixed true, unlike the real UMP.
        return true;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        if (updateError != null) {
            failure.onConsentInfoUpdateFailure(updateError);
            return;
        }
        underAgeTagged = params.isTagForUnderAgeOfConsent();
        if (underAgeTagged) consentStatus = ConsentStatus.NOT_REQUIRED;
        success.onConsentInfoUpdateSuccess();
    }
}
