/*
 * Loads a banner or interstitial ad from an ordered array of ad unit ids, trying the next id
 * whenever one fails to load. Each load method starts an asynchronous request and, from its own
 * failure callback, advances an index field and calls itself again. It reports either the loaded
 * ad or a single onAllFailed once the last id has failed. The indexes are fields of the instance,
 * so successive calls on one loader continue from where earlier ones stopped.
 */
package app.ads.multiple

import android.app.Activity
import android.content.Context
import app.analytics.AnalyticsHelper
import app.config.SettingsConfig
import app.logging.AppLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class MultiAdLoader {

    /**
     * Position in the banner id array of the next id to try; it is raised only after a failed load
     * and is kept between calls on this instance.
     */
    var bannerIndex = 0
    /**
     * Plays the same role as bannerIndex, but over adPosition.adUnitIds.
     */
    var interstitialIndex = 0

    /**
     * Result of loadBannerAd: the loaded view, or onAllFailed when the id array is empty or its
     * last id has failed.
     */
    interface BannerLoadCallback {
        fun onBannerLoaded(adView: AdView)
        fun onAllFailed()
    }

    interface InterstitialLoadCallback {
        fun onInterstitialLoaded(interstitialAd: InterstitialAd)
        fun onAllFailed()
    }

    /**
     * Builds an AdView for the id at bannerIndex and loads it. If bannerIndex is already at or
     * past ids.size, no view is built and neither callback runs.
     */
    fun loadBannerAd(activity: Activity, ids: Array<String>, callback: BannerLoadCallback) {
        val TAG = "AdLoader Multiple"
        AppLogger.logDebugTagged(TAG, "loadBannerAd")
        if (ids.isEmpty()) {
            callback.onAllFailed()
            return
        }
        // This flag is local to each attempt, so the callback gets the view only the first time
        // onAdLoaded fires for it.
        var loaded = false
        if (bannerIndex < ids.size) {
            val s = ids[bannerIndex]
            AppLogger.logDebugTagged(TAG, "loadBannerAd: $s")
            val adView = AdView(activity)
            adView.adUnitId = s
            adView.setAdSize(AdSize.BANNER)
            adView.adListener =  object : AdListener() {

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    AppLogger.logDebugTagged(TAG, "bannerAdFailedToLoad: $s")
                    // Fall back to the next ad unit id until the last one has failed
                    if (bannerIndex == ids.size - 1) {
                        callback.onAllFailed()
                    } else {
                        bannerIndex++
                        loadBannerAd(activity, ids, callback)
                    }
                }

                override fun onAdLoaded() {
                    AppLogger.logDebugTagged(TAG, "bannerAdLoaded: $s")
                    if (!loaded) {
                        callback.onBannerLoaded(adView)
                        loaded = true
                    }
                }

                override fun onAdClicked() {
                    // Counts each banner click through SettingsConfig.
                    SettingsConfig.instance.incrementBannerAdClick()
                }

            }

            // The load is asynchronous, and its outcome arrives through the listener above.
            adView.loadAd(AdRequest.Builder().build())
        }
    }


    /**
     * Uses the same fallback chain as loadBannerAd, driven by interstitialIndex over
     * adPosition.adUnitIds.
     */
    fun loadInterstitialAd(context: Context, adPosition: AdPosition, callback: InterstitialLoadCallback) {
        if (adPosition.adUnitIds.isEmpty()) {
            callback.onAllFailed()
            return
        }

        AppLogger.logDebugTagged("AdLoader Multiple", "loadInterstitialAd: ${adPosition.adUnitIds.contentToString()}")
        if (interstitialIndex < adPosition.adUnitIds.size) {
            val s = adPosition.adUnitIds[interstitialIndex]
            AppLogger.logDebugTagged("AdLoader Multiple", "loadInterstitialAd: $s")
            // An empty id ends the whole chain with onAllFailed instead of moving on to the next
            // id.
            if (s.isEmpty()) {
                callback.onAllFailed()
                return
            }

            // The request event is logged for each attempt, fallbacks included, and only for these
            // two positions.
            if (adPosition == AdPosition.INTERSTITIAL_OCR) {
                AnalyticsHelper.instance.logEvent("ft_ocr_ads_request")
            } else if (adPosition == AdPosition.INTERSTITIAL_LOADING) {
                AnalyticsHelper.instance.logEvent("interstitial_ask")
            }

            InterstitialAd.load(
                context,
                s,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(p0: LoadAdError) {
                        AppLogger.logDebugTagged("AdLoader Multiple", "onInterstitialAdFailedToLoad: $s")
                        if (interstitialIndex == adPosition.adUnitIds.size - 1) {
                            callback.onAllFailed()
                        } else {
                            interstitialIndex++
                            loadInterstitialAd(context, adPosition, callback)
                        }
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        AppLogger.logDebugTagged("AdLoader Multiple", "onInterstitialAdLoaded: $s")
                        // Unlike the banner path, no flag guards this callback.
                        callback.onInterstitialLoaded(interstitialAd)
                    }
                })
        }
    }


}
