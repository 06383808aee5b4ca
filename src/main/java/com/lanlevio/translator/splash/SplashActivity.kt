/*
 * Shows a splash screen that waits for the loading interstitial and then moves on to MainActivity.
 * onStart preloads the ad and starts an 8-second timer. From about 2 seconds on, each half-second
 * tick shows the ad if it is ready, or finishes if nothing is loading, and onFinish finishes when
 * the time runs out. AdLoadCallback finishes the screen after the ad is dismissed or fails to
 * show. onPause cancels the timer and records the time, so a quick return restarts the wait
 * without preloading again.
 */
package com.lanlevio.translator.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import app.ads.multiple.AdPosition
import app.ads.multiple.InterstitialAdHelper
import app.analytics.AnalyticsHelper
import app.logging.AppLogger
import com.lanlevio.translator.home.MainActivity
import com.lanlevio.translator.home.freetext.speech.R

class SplashActivity : AppCompatActivity() {
    // Waits up to 8s for the loading ad; after the first 2s every tick checks whether it can be shown
    private val timeoutTimer: CountDownTimer = object : CountDownTimer(8_000L, 500L) {
        override fun onTick(millisUntilFinished: Long) {
            // Elapsed time is 8000 minus the time remaining. For example, 6000 remaining gives
            // 2000 elapsed, so earlier ticks only wait.
            if (8_000L - millisUntilFinished >= 2_000L) {
                val adHelper = InterstitialAdHelper.instance
                if (adHelper.getAd(AdPosition.INTERSTITIAL_LOADING) != null) {
                    InterstitialAdHelper.instance
                        .showAd(this@SplashActivity, AdPosition.INTERSTITIAL_LOADING)
                    // Setting adShown stops onStart from restarting the timer when the activity
                    // comes back after the ad has covered it.
                    setAdShown(this@SplashActivity, shown = true)
                    stopChecker(this@SplashActivity)
                } else if (!InterstitialAdHelper.instance.isLoading(AdPosition.INTERSTITIAL_LOADING)) {
                    AppLogger.logDebugTagged("AdLoader Loading", "no ad")
                    requestFinish(this@SplashActivity)
                    stopChecker(this@SplashActivity)
                }
            }
        }

        override fun onFinish() {
            // Reached only if no tick found a ready ad or an idle loader within the 8 seconds.
            AppLogger.logDebugTagged("AdLoader Loading", "timeout 8s")
            requestFinish(this@SplashActivity)
            stopChecker(this@SplashActivity)
        }
    }

    companion object {
        private fun stopChecker(activity: SplashActivity) {
            activity.cancelTimer()
        }

        fun requestFinish(activity: SplashActivity) {
            activity.finishAndGo()
        }

        private fun setAdShown(activity: SplashActivity, shown: Boolean) {
            activity.adShown = shown
        }

        private fun navigateToMain(activity: SplashActivity) {
            // A missing extra defaults to true, so only an explicit false skips opening
            // MainActivity and just finishes this screen.
            if (activity.intent.getBooleanExtra("key_from_launcher", true)) {
                AppLogger.logDebugTagged("AdLoader Loading", "goMain")
                activity.startActivity(Intent(activity, MainActivity::class.java))
            }
            activity.finish()
        }
    }

    private val adListener = lazy { AdLoadCallback(this) }
    /**
     * Stays zero until the first pause, so the first onStart sees a huge gap and preloads.
     */
    private var lastPauseTime: Long = 0L
    private var adShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        AnalyticsHelper.instance.logEvent("ft_loading_start")
        // Uses the same default of true as navigateToMain, so a launch without the extra counts as
        // a cold start.
        if (intent.getBooleanExtra("key_from_launcher", true)) {
            AnalyticsHelper.instance.logEvent("loading_cold_start")
        } else AnalyticsHelper.instance.logEvent("loading_hot_start")

        InterstitialAdHelper.instance.registerCallback(AdPosition.INTERSTITIAL_LOADING, getAdListener())

    }


    override fun onDestroy() {
        InterstitialAdHelper.instance.removeCallback(AdPosition.INTERSTITIAL_LOADING)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        AppLogger.logDebugTagged("AdLoader Loading", "onPause()")
        lastPauseTime = System.currentTimeMillis()
        // Stops the ticks while the screen is hidden, for example while the ad is showing. The
        // saved time feeds the 2-second check in onStart.
        cancelTimer()
    }

    override fun onStart() {
        super.onStart()
        AppLogger.logDebugTagged("AdLoader Loading", "onStart()")
        // Once the ad has been shown, this screen only waits for AdLoadCallback to finish it.
        if (adShown) return
        val sinceLastPause = System.currentTimeMillis() - lastPauseTime
        // Example: a pause at 10_000 and a start at 11_500 gives 1_500, so there is no new
        // preload, but the timer still restarts from a full 8 seconds.
        if (sinceLastPause > 2_000) {
            preloadAd()
        }
        startChecker()
    }


    private fun cancelTimer() {
        AppLogger.logDebugTagged("AdLoader Loading", "stopChecker")
        timeoutTimer.cancel()
    }

    private fun startChecker() {
        AppLogger.logDebugTagged("AdLoader Loading", "startChecker")
        timeoutTimer.start()
    }

    private fun finishAndGo() {
        AppLogger.logDebugTagged("AdLoader Loading", "finishAndGo")
        // Ad callbacks and timer ticks both call this, so navigation is moved onto the UI thread,
        // where startActivity and finish must run.
        this@SplashActivity.runOnUiThread {
            navigateToMain(this@SplashActivity)
        }
    }

    private fun getAdListener(): AdLoadCallback {
        return adListener.value
    }

    private fun preloadAd() {
        InterstitialAdHelper.instance.preloadAd(AdPosition.INTERSTITIAL_LOADING)
    }

    /**
     * Back is ignored, so the user cannot leave before the screen moves on by itself.
     */
    override fun onBackPressed() {
        /* Disable back button */
    }

}
