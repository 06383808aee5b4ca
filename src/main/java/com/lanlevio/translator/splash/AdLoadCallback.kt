/*
 * Handles interstitial events for the splash screen and ends the splash once the ad is dismissed
 * or fails to show. Load results and the shown event are ignored here, because the activity's
 * timer polls the ad's status.
 */
package com.lanlevio.translator.splash

import app.ads.multiple.InterstitialAdHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd

class AdLoadCallback(private val activity: SplashActivity) :
    InterstitialAdHelper.InterstitialAdCallback {
    override fun onAdLoaded(ad: InterstitialAd) {}
    override fun onAdFailedToLoad() {}
    override fun onAdFailedToShow(error: AdError?) {
        SplashActivity.requestFinish(activity)
    }

    override fun onAdShowed() {}
    override fun onAdDismissed() {
        SplashActivity.requestFinish(activity)
    }
}
