/*
 * Once a full-screen ad has been shown, clears the activity's menuInterstitialAd and refreshes the
 * UI; dismissal needs no action.
 */
package garrebex.daycounter.quitsmoking

import com.google.android.gms.ads.FullScreenContentCallback

class FullScreenCallback(private val activity: MainActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
    }

    override fun onAdShowedFullScreenContent() {
        activity.menuInterstitialAd = null
        activity.refreshUi()
    }
}
