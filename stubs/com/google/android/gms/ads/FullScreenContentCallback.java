// Stand-in for Google Mobile Ads (not served by any registry here): the callbacks of a full-screen
// ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
