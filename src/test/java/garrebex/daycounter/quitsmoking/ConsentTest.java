/*
 * Robolectric tests of the consent and ad flow in MainActivity. Before each test, the static
 * fields on ConsentInformation, UserMessagingPlatform and InterstitialAd are reset; these fields
 * set the consent status, the errors that the update, form load and ad load report, the underage
 * tag and the count of ad shows. Each test also saves a one-day-old quit profile. The tests answer
 * the age question and then check the consent layout, the menu item, the stored underage flag and
 * the two interstitial fields.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Before
    public void reset() {
        // These are static fields, so they keep their values from one test to the next unless they
        // are set back here.
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.REQUIRED;
        ConsentInformation.updateError = null;
        ConsentInformation.underAgeTagged = false;
        UserMessagingPlatform.formLoadError = null;
        InterstitialAd.loadError = null;
        InterstitialAd.shownCount = 0;
        App.saveQuit(86_400_000L, 10, 20, 5f, 2f, "");
    }

    private static AlertDialog ageQuestion() {
        // Whichever dialog opened last is taken as the age question, so a check on it must come
        // before any other dialog opens.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        App.idle();
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar2)).getMenu();
    }

    @Test
    public void yesShowsTheFormThenHidesTheConsentLayoutAndLoadsAds() {
        MainActivity activity = App.start();
        assertTrue(App.shown(activity, R.id.consentLayout));
        AlertDialog dialog = ageQuestion();
        assertEquals("Are you 16 or older?", shadowOf(dialog).getTitle().toString());
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // A yes answer leads to obtained consent, which hides the consent layout and fills both ad
        // fields.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, activity.getConsentInformation().getConsentStatus());
        assertFalse(App.shown(activity, R.id.consentLayout));
        assertNotNull(activity.getBackInterstitialAd());
        assertNotNull(activity.getMenuInterstitialAd());
    }

    @Test
    public void theQuestionFollowsTheDeviceLanguage() {
        Locale before = Locale.getDefault();
        try {
            // German gets a German title while Dutch falls back to English. Each start opens a new
            // question.
            Locale.setDefault(Locale.GERMANY);
            App.start();
            assertEquals("Bist du 16 Jahre alt oder älter?", shadowOf(ageQuestion()).getTitle().toString());
            Locale.setDefault(new Locale("nl", "NL"));
            App.start();
            assertEquals("Are you 16 or older?", shadowOf(ageQuestion()).getTitle().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void noMarksTheUserUnderageAndHidesTheMenuItem() {
        MainActivity activity = App.start();
        assertTrue(menu(activity).getItem(0).isVisible());
        // No stores underage as 1, hides the consent item, tags the request as underage and still
        // lets ads load.
        answer(ageQuestion(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1f, App.prefs().getFloat("underage", -1f), 0f);
        assertFalse(menu(activity).getItem(0).isVisible());
        assertTrue(ConsentInformation.underAgeTagged);
        assertFalse(App.shown(activity, R.id.consentLayout));
        assertNotNull(activity.getBackInterstitialAd());

        // With the statics reset, the second start can only get the underage tag from the stored
        // answer.
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.REQUIRED;
        ConsentInformation.underAgeTagged = false;
        AlertDialog question = ageQuestion();
        activity = App.start();
        assertTrue(ConsentInformation.underAgeTagged);
        // The latest dialog is still the earlier one, which shows that the second start asked no
        // new question.
        assertSame(question, ageQuestion());
        assertFalse(menu(activity).getItem(0).isVisible());
        assertFalse(App.shown(activity, R.id.consentLayout));
        assertNotNull(activity.getBackInterstitialAd());
        assertNotNull(activity.getMenuInterstitialAd());
    }

    @Test
    public void aFailedUpdateAfterNoShowsError() {
        MainActivity activity = App.start();
        AlertDialog question = ageQuestion();
        // The update error is set only after the question appeared, so the failure comes from the
        // update that the No answer starts.
        ConsentInformation.updateError = new FormError("offline");
        answer(question, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(App.shown(activity, R.id.consentLayout));
    }

    @Test
    public void noQuestionWhenConsentIsNotRequiredOrTheFormOrUpdateFails() {
        // When consent is not required, no question is asked and the consent layout is hidden.
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        MainActivity activity = App.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(App.shown(activity, R.id.consentLayout));

        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        // With consent already obtained, a failing form load leaves consentForm null, yet the
        // consent layout and the loading indicator are still hidden.
        UserMessagingPlatform.formLoadError = new FormError("no form");
        activity = App.start();
        assertNull(activity.getConsentForm());
        assertFalse(App.shown(activity, R.id.consentLayout));
        assertFalse(App.shown(activity, R.id.loadingIndicator));

        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.REQUIRED;
        // A failed update with consent required keeps the consent layout up. visible checks the
        // indicator's own flag, which hideLoadingIndicator sets to GONE.
        ConsentInformation.updateError = new FormError("offline");
        activity = App.start();
        assertTrue(App.shown(activity, R.id.consentLayout));
        assertFalse(App.visible(activity, R.id.loadingIndicator));
    }

    @Test
    public void adsAreClearedWhenTheyFailOrOnceShown() {
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        // A failing ad load leaves both ad fields null.
        InterstitialAd.loadError = new LoadAdError("no fill");
        MainActivity activity = App.start();
        assertNull(activity.getBackInterstitialAd());
        assertNull(activity.getMenuInterstitialAd());

        InterstitialAd.loadError = null;
        activity = App.start();
        // Opening the intro shows the menu ad once and clears the field, so opening the overlay a
        // second time shows no more ads.
        App.click(activity, R.id.introButton);
        assertEquals(1, InterstitialAd.shownCount);
        assertNull(activity.getMenuInterstitialAd());
        App.click(activity, R.id.closeSecondsOverlay);
        App.click(activity, R.id.secondIntroButton);
        assertEquals(1, InterstitialAd.shownCount);

        // The first back press shows the back ad instead of leaving. The second press, with the
        // field cleared, finishes the activity.
        activity.onBackPressed();
        assertEquals(2, InterstitialAd.shownCount);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
