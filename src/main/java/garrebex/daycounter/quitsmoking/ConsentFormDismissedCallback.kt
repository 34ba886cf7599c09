/*
 * After the consent form closes, with or without an error, hands control back to the activity's
 * consent check.
 */
package garrebex.daycounter.quitsmoking

import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError

class ConsentFormDismissedCallback(private val activity: MainActivity) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(formError: FormError?) {
        activity.checkConsentAndShow()
    }
}
