// Stand-in for Google Mobile Ads' AdListener (the SDK is not served here): only what the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
