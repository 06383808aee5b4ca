/*
 * Keeps at most one loaded banner view per ad slot in a process-wide singleton and hands it to a
 * layout on request. preloadAd checks for a cached view, a click cap and an in-flight request,
 * then marks the slot as loading and starts a new MultiAdLoader over the slot's ids.
 * BannerLoadListener clears the loading flag and either caches the view or reports failure to the
 * slot's registered callback. showAd moves the cached view into a layout and empties the slot, so
 * the next preloadAd fetches a new one.
 */
package app.ads.multiple

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.analytics.AnalyticsHelper
import app.config.SettingsConfig
import app.logging.AppLogger
import com.lanlevio.translator.base.app.MainApp
import com.google.android.gms.ads.AdView
import java.util.HashMap

class BannerAdHelper {
    interface BannerAdCallback {
        fun onAdLoaded(adView: AdView)
        fun onAdFailedToLoad()
    }

    companion object {
        val instance: BannerAdHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BannerAdHelper()
        }
    }

    /**
     * Banner requests stop once the stored click count reaches this; with 3, a count of 2 still
     * loads and a count of 3 is refused.
     */
    private val maxClicks = 3
    private val context: Context
    /**
     * A null value and a missing key both mean no view is ready for that slot.
     */
    private val adViews: HashMap<AdPosition, AdView?> = HashMap()
    private val loadingFlags: HashMap<AdPosition, Boolean> = HashMap()
    private val callbacks: HashMap<AdPosition, BannerAdCallback> by lazy { HashMap() }

    /**
     * Each slot keeps only one callback; a later registration replaces the earlier one.
     */
    fun registerCallback(adPosition: AdPosition, callback: BannerAdCallback) {
        removeCallback(adPosition)
        callbacks[adPosition] = callback
    }

    fun getAdView(adPosition: AdPosition): AdView? {
        return adViews[adPosition]
    }

    /**
     * A slot never queried before is recorded as not loading, so the map gains a false entry on
     * the first call.
     */
    fun isLoading(adPosition: AdPosition): Boolean {
        return loadingFlags[adPosition] ?: run {
            loadingFlags[adPosition] = false
            false
        }
    }

    fun removeCallback(adPosition: AdPosition) {
        callbacks.remove(adPosition)
    }

    fun preloadAd(activity: Activity, adPosition: AdPosition) {
        AppLogger.logInfoTagged("AdLoader Preload", "Check to request ad  -->  " + adPosition.name)
        if (getAdView(adPosition) != null) {
            AppLogger.logInfoTagged("AdLoader Preload", "Has loaded ad  -->  " + adPosition.name)
            return
        }
        if (SettingsConfig.instance.getBannerAdClicks() >= maxClicks) {
            AppLogger.logInfoTagged("AdLoader Preload", "Ad click limited")
            return
        }
        if (isLoading(adPosition)) {
            AppLogger.logInfoTagged("AdLoader Preload", "Is requesting ad  -->  " + adPosition.name)
            return
        }
        AppLogger.logInfoTagged("AdLoader Preload", "start to request ad  -->  " + adPosition.name)

        //For analytics
        if (adPosition == AdPosition.INTERSTITIAL_OCR) {
            AnalyticsHelper.instance.logEvent("ft_ocr_ads_request")
        } else if (adPosition == AdPosition.INTERSTITIAL_LOADING) {
            AnalyticsHelper.instance.logEvent("interstitial_ask")
        }
        // Set before the request starts, so a second preloadAd for the same slot returns early
        // until the listener clears the flag on success or failure.
        loadingFlags[adPosition] = true
        val multiAdLoader = MultiAdLoader()
        multiAdLoader.loadBannerAd(activity, adPosition.adUnitIds,
            BannerLoadListener(adPosition, this))
    }

    fun showAd(adLayout: ViewGroup, adPosition: AdPosition): Boolean {
        AppLogger.logInfoTagged("AdLoader Preload", "Will showAd  -->  " + adPosition.name)
        val adView = getAdView(adPosition)
        if (adView != null) {
            AppLogger.logInfoTagged("AdLoader Preload", "showAd  -->  " + adPosition.name)
            adLayout.visibility = View.VISIBLE
            adLayout.removeAllViews()
            adLayout.addView(adView)
            // Clearing the slot means each loaded view is placed only once; the caller must
            // preload again for the next banner.
            adViews[adPosition] = null
            return true
        }
        return false
    }

    /**
     * Holds the helper and the slot so the result of the load lands in that slot's entries.
     */
    class BannerLoadListener(private val adPosition: AdPosition, private val helper: BannerAdHelper) : MultiAdLoader.BannerLoadCallback {
        override fun onAllFailed() {
            AppLogger.logInfoTagged("AdLoader Preload", "onAdFailedToLoad  -->  " + adPosition.name)
            helper.loadingFlags[adPosition] = false
            val callback = helper.callbacks[adPosition]
            callback?.onAdFailedToLoad()
        }

        override fun onBannerLoaded(ad: AdView) {
            AppLogger.logInfoTagged("AdLoader Preload", "onAdLoaded  -->  " + adPosition.name)
            helper.loadingFlags[adPosition] = false
            helper.adViews[adPosition] = ad
            val callback = helper.callbacks[adPosition]
            callback?.onAdLoaded(ad)

            //Ads loaded success for analytics
            if (adPosition == AdPosition.INTERSTITIAL_OCR) {
                AnalyticsHelper.instance.logEvent("ft_ocr_ads_request_success")
            }
        }
    }

    init {
        context = MainApp.context
    }
}
