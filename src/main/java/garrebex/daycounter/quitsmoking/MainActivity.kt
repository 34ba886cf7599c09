/*
 * Hosts the fragment container, the toolbar menu with its consent item, the interstitial ads and
 * one private preferences file. onCreate adds MenuFragment only on a fresh start, creates a
 * notification channel on API 26 and up, and schedules an hourly inexact alarm that fires
 * PushBroadcast. The consent check starts in onCreateOptionsMenu. Once ads may be requested,
 * reloadAds fills the two interstitial fields, which onBackPressed and prepareOverlay later show.
 * The preference helpers all go through the file named PREFERENCE_NAME, which the tests read too.
 */
package garrebex.daycounter.quitsmoking

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.Locale
import w5.ResourceIds

class MainActivity : AppCompatActivity() {

    companion object {
        var rated = false
        // Cached other-apps response: "" = not fetched yet, "error" = it did not render
        var lifeAppsResponse = ""
    }

    /**
     * The consent menu item shows this form; while it is still null, a tap on the item does
     * nothing but still counts as handled.
     */
    var consentForm: ConsentForm? = null
    var consentInformation: ConsentInformation? = null
    var isPremium = false
    /**
     * Each interstitial field is set by its load callback and set to null on failure, so null
     * means there is nothing to show.
     */
    var menuInterstitialAd: InterstitialAd? = null
    var backInterstitialAd: InterstitialAd? = null
    /**
     * Kept as the added instance because onOptionsItemSelected matches the item by identity.
     */
    private var consentItem: MenuItem? = null

    /**
     * A getter, so each use asks the context for the preferences again instead of holding them.
     */
    private val prefs get() = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar2))
        // A null bundle means a fresh start. After recreation the fragment manager restores the
        // fragment itself, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, MenuFragment()).commit()
        }
        // Notification channels exist only from API 26. The channel id is the package name.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(packageName, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // The same request code and intent give the same PendingIntent on every launch, so
        // scheduling again replaces the earlier alarm. It first fires one hour from now and then
        // about hourly.
        val alarm = PendingIntent.getBroadcast(this, 0, Intent(this, PushBroadcast::class.java), PendingIntent.FLAG_IMMUTABLE)
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).setInexactRepeating(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, alarm
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        consentItem = menu.add(R.string.consent)
        // Hidden when underage was stored as 1. A missing key reads -1, which keeps the item
        // visible.
        consentItem!!.isVisible = getPrefFloat("underage") != 1f
        // The consent check runs once, when the menu item that its answer may hide exists
        if (consentInformation == null) {
            consentInformation = UserMessagingPlatform.getConsentInformation(this)
            // The underage tag comes from the stored answer, so a user who was once marked
            // underage is tagged on every later start.
            val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(getPrefFloat("underage") == 1f).build()
            // On success, the form loads with the device language and the consent item. On
            // failure, the loading indicator is hidden and ads load only if the existing consent
            // already allows requests.
            consentInformation!!.requestConsentInfoUpdate(this, params, {
                UserMessagingPlatform.loadConsentForm(this, ConsentFormListener(this, Locale.getDefault().language, consentItem), ConsentFormLoadFailureListener(this))
            }) { hideLoadingIndicator(); checkConsentAndShow() }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != consentItem) return super.onOptionsItemSelected(item)
        consentForm?.show(this, ConsentFormDismissedCallback(this))
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without a loaded back ad, back works as usual. With one, this press only shows the ad;
        // the field is cleared first, so the next press leaves unless a reload set it again.
        val ad = backInterstitialAd ?: return super.onBackPressed()
        backInterstitialAd = null
        ad.show(this)
    }

    fun hideLoadingIndicator() {
        findViewById<View>(R.id.loadingIndicator).visibility = View.GONE
    }

    fun checkConsentAndShow() {
        // When no consent information exists yet, the safe call gives null, and that counts as
        // false.
        if (consentInformation?.canRequestAds() == true) {
            findViewById<RelativeLayout>(ResourceIds.consentLayout).visibility = View.GONE
            reloadAds()
        }
    }

    fun reloadAds() {
        val request = AdRequest.Builder().build()
        InterstitialAd.load(this, "back", request, InterstitialLoadCallback(this))
        InterstitialAd.load(this, "menu", request, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                menuInterstitialAd = interstitialAd
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                menuInterstitialAd = null
            }
        })
    }

    // Shows the menu interstitial, if one is loaded, as an overlay opens
    fun prepareOverlay() {
        // Returns quietly when no menu ad is loaded. The full-screen callback is attached just
        // before the ad is shown.
        val ad = menuInterstitialAd ?: return
        ad.setFullScreenContentCallback(FullScreenCallback(this))
        ad.show(this)
    }

    fun refreshUi() {
        // Rebuilding the menu runs onCreateOptionsMenu again, which re-adds the consent item with
        // its visibility read again from underage. The consent request is not sent twice, because
        // consentInformation is already set.
        invalidateOptionsMenu()
    }

    fun onRecordConfirmed(context: Context) {
        hideKeyboard(context)
    }

    /**
     * A missing key reads as empty; the elvis also covers a null from the platform call.
     */
    fun getPrefString(key: String): String = prefs.getString(key, "") ?: ""

    /**
     * apply writes to disk in the background, but reads through prefs see the new value at once.
     */
    fun putStringPref(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    // -1 when the key was never set
    fun getPrefFloat(key: String): Float = prefs.getFloat(key, -1f)

    fun storeFloatPref(key: String, value: Float) {
        prefs.edit().putFloat(key, value).apply()
    }

    /**
     * The service comes from the given context, but the window token always comes from this
     * activity's window.
     */
    fun hideKeyboard(context: Context) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    fun showMessageDialog(text: String) {
        AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * A plain findViewById on each call; it gives null when the id is not in the current layout.
     */
    fun findCachedView(id: Int): View? = findViewById(id)

    // Press animation: the view shrinks while touched; the click itself is left to the view
    fun addAnimToBtn(view: View) {
        // Returning false lets the view's own click handling still run. ACTION_CANCEL also
        // restores the size, so a touch that is cancelled does not leave the view shrunk.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }
            false
        }
    }

    // Opens the app when it is installed, otherwise its link
    fun openApp(packageName: String, link: String) {
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity. The link is then opened as a VIEW intent instead.
        startActivity(packageManager.getLaunchIntentForPackage(packageName) ?: Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Reads the whole bundled lifeapps raw resource as text; use closes the reader afterwards.
     */
    fun getAppsJson(): String? = resources.openRawResource(R.raw.lifeapps).bufferedReader().use { it.readText() }

    fun getTitleText(): CharSequence = getString(R.string.app_name)

    fun getSubtitleText(): CharSequence = getString(R.string.subtitle)
}
