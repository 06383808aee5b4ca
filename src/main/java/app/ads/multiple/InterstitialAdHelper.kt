/*
 * Preloads and shows full-screen interstitial ads per ad slot through a process-wide singleton
 * that holds one loaded ad, a loading flag and one callback for each slot. preloadAd skips slots
 * that already have an ad or a request in flight, then asks a new MultiAdLoader for an ad using
 * the application context, and InterstitialLoadListener stores the result or reports failure.
 * showAd displays the stored ad in the given activity, attaches InterstitialShowListener and
 * empties the slot. That listener updates the app's showingAd and enableRestartedApp flags, sends
 * analytics events and forwards each full-screen event to the slot's callback.
 */
package app.ads.multiple

import android.app.Activity
import android.content.Context
import app.analytics.AnalyticsHelper
import app.logging.AppLogger
import com.lanlevio.translator.base.app.MainApp
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.HashMap

class InterstitialAdHelper {
    interface InterstitialAdCallback {
        fun onAdLoaded(ad: InterstitialAd)
        fun onAdFailedToLoad()
        fun onAdShowed()
        fun onAdDismissed()
        fun onAdFailedToShow(error: AdError?)
    }

    companion object {
        val instance: InterstitialAdHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            InterstitialAdHelper()
        }
    }

    private val context: Context
    private val loadedAds: HashMap<AdPosition, InterstitialAd?> = HashMap()
    private val loadingFlags: HashMap<AdPosition, Boolean> = HashMap()
    /**
     * Created on first access; holds at most one callback per slot, since a later registerCallback
     * overwrites the entry.
     */
    private val callbacks: HashMap<AdPosition, InterstitialAdCallback> by lazy { HashMap() }

    fun registerCallback(adPosition: AdPosition, callback: InterstitialAdCallback) {
        callbacks[adPosition] = callback
    }

    fun getAd(adPosition: AdPosition): InterstitialAd? {
        return loadedAds[adPosition]
    }

    /**
     * Unknown slots are stored as false on first query, so this returns false and leaves an entry
     * behind.
     */
    fun isLoading(adPosition: AdPosition): Boolean {
        return loadingFlags[adPosition] ?: let {
            loadingFlags[adPosition] = false
            false
        }
    }

    fun removeCallback(adPosition: AdPosition) {
        callbacks.remove(adPosition)
    }

    fun preloadAd(adPosition: AdPosition) {
        AppLogger.logInfoTagged("AdLoader Preload", "Check to request ad  -->  " + adPosition.name)
        if (loadedAds[adPosition] != null) {
            AppLogger.logInfoTagged("AdLoader Preload", "Has loaded ad  -->  " + adPosition.name)
            return
        }
        if (isLoading(adPosition)) {
            AppLogger.logInfoTagged("AdLoader Preload", "Is requesting ad  -->  " + adPosition.name)
            return
        }
        AppLogger.logInfoTagged("AdLoader Preload", "start to request ad  -->  " + adPosition.name)
        // Raised before the load starts and lowered only by InterstitialLoadListener, so repeated
        // preloadAd calls return early while the request runs; the flag stays true until one of
        // the listener's methods is called.
        loadingFlags[adPosition] = true
        val multiAdLoader = MultiAdLoader()
        // The whole slot is passed here, not just its ids as on the banner path.
        multiAdLoader.loadInterstitialAd(context, adPosition, InterstitialLoadListener(adPosition, this))
    }

    fun showAd(activity: Activity, adPosition: AdPosition): Boolean {
        AppLogger.logInfoTagged("AdLoader Preload", "Will showAd  -->  " + adPosition.name)
        val ad = loadedAds[adPosition]
        if (ad != null) {
            AppLogger.logInfoTagged("AdLoader Preload", "showAd  -->  " + adPosition.name)
            ad.show(activity)
            ad.setFullScreenContentCallback(InterstitialShowListener(adPosition, this))
            // The ad is removed from the slot right after show, so it is shown at most once from
            // here and a new preloadAd is needed for the next one.
            loadedAds[adPosition] = null
            return true
        }
        return false
    }

    /**
     * Both outcomes lower the loading flag first, so a later preloadAd can retry after a failure
     * or fetch the next ad after a success.
     */
    internal class InterstitialLoadListener(private val adPosition: AdPosition, private val helper: InterstitialAdHelper) : MultiAdLoader.InterstitialLoadCallback {
        override fun onInterstitialLoaded(ad: InterstitialAd) {
            AppLogger.logInfoTagged("AdLoader Preload", "onAdLoaded  -->  " + adPosition.name)
            helper.loadingFlags[adPosition] = false
            helper.loadedAds[adPosition] = ad
            val callback = helper.callbacks[adPosition]
            callback?.onAdLoaded(ad)

            //for analytics
            if (adPosition == AdPosition.INTERSTITIAL_OCR) {
                AnalyticsHelper.instance.logEvent("ft_ocr_ads_request_success")
            } else if (adPosition == AdPosition.INTERSTITIAL_LOADING) {
                AnalyticsHelper.instance.logEvent("interstitial_ask_success")
            }
        }

        override fun onAllFailed() {
            AppLogger.logInfoTagged("AdLoader Preload", "onAdFailedToLoad  -->  " + adPosition.name)
            helper.loadingFlags[adPosition] = false
            val callback = helper.callbacks[adPosition]
            callback?.onAdFailedToLoad()
        }

    }

    /**
     * Looks up the slot's callback anew on every event, so whichever callback is registered when
     * an event fires receives it, including one registered after showAd.
     */
    internal class InterstitialShowListener(private val adPosition: AdPosition, private val helper: InterstitialAdHelper) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // MainApp.instance must be set here, or !! throws. showingAd goes true when the ad is
            // shown and false only on dismissal.
            MainApp.instance!!.showingAd = false
            MainApp.instance!!.enableRestartedApp = true
            AppLogger.logInfoTagged("MultipleAdLoader Preload", "onAdDismissedFullScreenContent  -->  " + adPosition.name)
            val callback = helper.callbacks[adPosition]
            callback?.onAdDismissed()
        }

        /**
         * Leaves showingAd unchanged and requests no new ad; any recovery is left to the slot's
         * callback.
         */
        override fun onAdFailedToShowFullScreenContent(error: AdError?) {
            AppLogger.logInfoTagged("MultipleAdLoader Preload", "onAdFailedToShowFullScreenContent  -->  " + adPosition.name)
            val callback = helper.callbacks[adPosition]
            callback?.onAdFailedToShow(error)
        }

        override fun onAdShowedFullScreenContent() {
            // Called when ad is shown.
            MainApp.instance!!.showingAd = true
            AppLogger.logInfoTagged("MultipleAdLoader Preload", "onAdShowedFullScreenContent  -->  " + adPosition.name)
            val callback = helper.callbacks[adPosition]
            callback?.onAdShowed()

            //Ads showed for analytics
            if (adPosition == AdPosition.INTERSTITIAL_OCR) {
                AnalyticsHelper.instance.logEvent("ft_ocr_ads_show_success")
            } else if (adPosition == AdPosition.INTERSTITIAL_LOADING) {
                AnalyticsHelper.instance.logEvent("interstitial_show")
            }
        }
    }

    init {
        context = MainApp.context
    }
}
