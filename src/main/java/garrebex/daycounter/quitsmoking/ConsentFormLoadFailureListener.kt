/*
 * When the consent form fails to load, removes the loading indicator and falls back to the
 * activity's consent check, whatever the error.
 */
package garrebex.daycounter.quitsmoking

import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class ConsentFormLoadFailureListener(private val activity: MainActivity) : UserMessagingPlatform.OnConsentFormLoadFailureListener {
    override fun onConsentFormLoadFailure(formError: FormError?) {
        activity.hideLoadingIndicator()
        activity.checkConsentAndShow()
    }
}
