/*
 * Handles banner load results for the languages screen. On success it logs, moves to the UI
 * thread, records an analytics event and shows the banner in the activity's layoutAd. A failure is
 * only logged.
 */
package com.lanlevio.translator.home.ui.language

import app.ads.multiple.AdPosition
import app.ads.multiple.BannerAdHelper
import app.analytics.AnalyticsHelper
import app.logging.AppLogger
import com.google.android.gms.ads.AdView

class LanguageAdLoadListener(val activity: LanguagesActivity) : BannerAdHelper.BannerAdCallback {
    override fun onAdLoaded(adView: AdView) {
        AppLogger.logInfoTagged("AdLoader", "languages: onGpBannerAdLoader")
        activity.runOnUiThread {
            showBannerAd()
        }
    }

    private fun showBannerAd() {
        AnalyticsHelper.instance.logEvent("languages_banner_loaded")
        // The load can finish after the screen has closed, so the banner is attached only while
        // the activity is still alive.
        if (!activity.isDestroyed) {
            BannerAdHelper.instance.showAd(activity.layoutAd, AdPosition.BANNER_LANGUAGES)
        }
    }

    override fun onAdFailedToLoad() {
        AppLogger.logInfoTagged("AdLoader", "languages: onBannerAdFailedToLoad")
    }
}
