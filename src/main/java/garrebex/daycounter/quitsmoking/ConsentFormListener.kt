/*
 * Handles a successfully loaded UMP consent form. The form is always stored on the activity. If
 * consent is REQUIRED and the user is not premium, a non-cancelable age question is shown, with
 * its text chosen by language code. Answering yes shows the form. Answering no records the user as
 * underage, hides the given menu item, and requests consent info again with the under-age tag.
 * Either way that request ends, the consent layout is hidden and ads are reloaded. In every other
 * case the listener defers to checkConsentAndShow.
 */
package garrebex.daycounter.quitsmoking

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import w5.ResourceIds

class ConsentFormListener(
    private val activity: MainActivity,
    private val language: String?,
    private val menuItem: MenuItem?
) : UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        // Assigned before the branch, so the activity holds the form whether or not the age dialog
        // appears.
        activity.consentForm = consentForm
        activity.hideLoadingIndicator()
        // Requires consentInformation to be set on the activity already; the !! throws if it is
        // null. Premium users, and any status other than REQUIRED, skip the age question.
        if (activity.consentInformation!!.getConsentStatus() == ConsentInformation.ConsentStatus
                .REQUIRED && !activity.isPremium
        ) {
            val title: String
            val message: String
            val positiveButtonText: String
            val negativeButtonText: String
            // Matches exact two-letter codes only. A null value or any other string, such as
            // "pt-BR" or "en", falls through to the English text.
            when (language) {
                "pt" -> {
                    title = "Você tem 16 anos ou mais?"
                    message =
                        "Para cumprir com o GDPR e outras leis de privacidade, precisamos confirmar se você tem pelo menos 16 anos."
                    positiveButtonText = "Sim"
                    negativeButtonText = "Não"
                }

                "pl" -> {
                    title = "Czy masz 16 lat lub więcej?"
                    message =
                        "Aby być zgodnym z RODO i innymi przepisami o ochronie danych, musimy potwierdzić, czy masz co najmniej 16 lat."
                    positiveButtonText = "Tak"
                    negativeButtonText = "Nie"
                }

                "it" -> {
                    title = "Hai almeno 16 anni?"
                    message =
                        "Per conformarci al GDPR e ad altre leggi sulla privacy, dobbiamo confermare se hai almeno 16 anni."
                    positiveButtonText = "Sì"
                    negativeButtonText = "No"
                }

                "fr" -> {
                    title = "Avez-vous 16 ans ou plus?"
                    message =
                        "Pour se conformer au GDPR et à d'autres lois sur la vie privée, nous devons confirmer si vous avez au moins 16 ans."
                    positiveButtonText = "Oui"
                    negativeButtonText = "Non"
                }

                "es" -> {
                    title = "¿Tienes 16 años o más?"
                    message =
                        "Para cumplir con el GDPR y otras leyes de privacidad, necesitamos confirmar si tienes al menos 16 años."
                    positiveButtonText = "Sí"
                    negativeButtonText = "No"
                }

                "de" -> {
                    title = "Bist du 16 Jahre alt oder älter?"
                    message =
                        "Um der DSGVO und anderen Datenschutzgesetzen zu entsprechen, müssen wir bestätigen, ob Sie mindestens 16 Jahre alt sind."
                    positiveButtonText = "Ja"
                    negativeButtonText = "Nein"
                }

                else -> {
                    title = "Are you 16 or older?"
                    message =
                        "To comply with the GDPR and other privacy laws, we need to confirm if you are at least 16 years old."
                    positiveButtonText = "Yes"
                    negativeButtonText = "No"
                }
            }
            // Not cancelable, so back presses and outside taps cannot close the dialog; the user
            // has to pick one of the two buttons.
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            builder.setMessage(message).setPositiveButton(
                positiveButtonText
            ) { dialog: DialogInterface, _: Int ->
                onPositiveClick(consentForm, activity, dialog)
            }
                .setNegativeButton(negativeButtonText) { dialog: DialogInterface, _: Int ->
                    onNegativeClick(
                        activity,
                        menuItem,
                        dialog
                    )
                }.setCancelable(false)
            builder.show()
        } else {
            activity.checkConsentAndShow()
        }
    }

    private fun onPositiveClick(consentForm: ConsentForm, activity: MainActivity, dialog: DialogInterface) {
        // The dismissed callback runs checkConsentAndShow once the form closes. The age dialog is
        // dismissed right after show is called, without waiting for the form.
        consentForm.show(activity, ConsentFormDismissedCallback(activity))
        dialog.dismiss()
    }

    private fun onNegativeClick(activity: MainActivity, item: MenuItem?, dialog: DialogInterface) {
        // Saved as the float 1f under the key "underage". The menu item is optional and is hidden
        // only when one was passed in.
        activity.storeFloatPref("underage", 1f)
        if (item != null) {
            item.isVisible = false
        }
        // Tag the user as under the age of consent.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(true)
            .build()

        // Replaces the activity's consentInformation with a fresh instance before the under-age
        // request is made through it.
        activity.consentInformation = UserMessagingPlatform.getConsentInformation(activity)

        // The update runs asynchronously, so the dialog is dismissed immediately below. Success
        // and failure each finish in one of the two handlers that follow.
        activity.consentInformation!!.requestConsentInfoUpdate(
            activity,
            params,
            { onConsentUpdated(activity) }
        ) { formError ->
            onConsentUpdateFailed(
                activity,
                formError
            )
        }
        dialog.dismiss()
    }

    private fun onConsentUpdated(activity: MainActivity) {
        // Success and failure both hide the consent layout and reload ads, so the screen moves on
        // whatever the update's outcome.
        activity.findViewById<RelativeLayout>(ResourceIds.consentLayout).visibility = View.GONE

        activity.reloadAds()
    }

    private fun onConsentUpdateFailed(activity: MainActivity, formError: FormError?) {
        activity.findViewById<RelativeLayout>(ResourceIds.consentLayout).visibility = View.GONE

        activity.reloadAds()
        // Unlike the success path, this also tells the user with a fixed "Error" message.
        activity.showMessageDialog("Error")
    }
}
