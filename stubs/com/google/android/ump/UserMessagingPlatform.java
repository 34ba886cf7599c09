// Stand-in for Google's User Messaging Platform (not served by any registry here): hands out the
// consent information and loads the consent form; a test may set a form load error.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static FormError formLoadError;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
            OnConsentFormLoadFailureListener failure) {
        // Calls back at once; the real load is asynchronous.
        if (formLoadError != null) failure.onConsentFormLoadFailure(formLoadError);
        else success.onConsentFormLoadSuccess(new ConsentForm());
    }
}
