/*
 * Keeps the activity's backInterstitialAd in line with load results: a loaded ad is stored, and a
 * failed load resets it to null, so an ad from an earlier load is never kept.
 */
package garrebex.daycounter.quitsmoking

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(private val activity: MainActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.backInterstitialAd = interstitialAd
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        activity.backInterstitialAd = null
    }
}
