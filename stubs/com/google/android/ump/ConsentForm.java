// Stand-in for Google's User Messaging Platform (not served by any registry here): the consent
// form. Showing it and dismissing it gives consent; the dismissal is reported at once.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        // Grants consent at once; the real form waits for the user.
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        listener.onConsentFormDismissed(null);
    }
}
