/*
 * Checks that MultiAdLoader tries each ad unit id in turn and calls onAllFailed once after the
 * last one fails, that an empty id ends the chain at once, and that InterstitialAdHelper then
 * holds no ad and reports failure. No ad loads in this test setting, so each success callback
 * throws to fail the test.
 */
package app.ads.multiple

import android.app.Activity
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.lanlevio.translator.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MultiAdLoaderTest : AppTest() {
    /**
     * JUnit makes a new test instance for each test, so this count starts at 0 in every one.
     */
    private var failures = 0

    private val interstitialCallback = object : MultiAdLoader.InterstitialLoadCallback {
        override fun onInterstitialLoaded(interstitialAd: InterstitialAd) = throw AssertionError()
        override fun onAllFailed() {
            failures++
        }
    }

    @Test
    fun eachFailedLoadMovesOnToTheNextIdUntilAllHaveFailed() {
        val loader = MultiAdLoader()
        loader.loadInterstitialAd(app, AdPosition.INTERSTITIAL_OCR, interstitialCallback)
        // Load results are posted to the main looper, which await keeps running until the callback
        // has counted.
        await { failures > 0 }
        assertEquals(1, failures)
        // Once every id has failed, the loader's interstitial index stands at 2.
        assertEquals(2, loader.interstitialIndex)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        loader.loadBannerAd(activity, AdPosition.BANNER_LANGUAGES.adUnitIds, object : MultiAdLoader.BannerLoadCallback {
            override fun onBannerLoaded(adView: AdView) = throw AssertionError()
            override fun onAllFailed() {
                failures++
            }
        })
        await { failures > 1 }
        assertEquals(2, loader.bannerIndex)
    }

    @Test
    fun anEmptyIdEndsTheChainAtOnce() {
        // failures is checked without waiting, so the empty first id has already reached
        // onAllFailed before the call returns.
        MultiAdLoader().loadInterstitialAd(app, AdPosition("empty", arrayOf("", "id")), interstitialCallback)
        assertEquals(1, failures)
    }

    @Test
    fun theInterstitialHelperKeepsNoAdAndMayTryAgainAfterAllFailed() {
        val helper = InterstitialAdHelper.instance
        var failedCallbacks = 0
        helper.registerCallback(AdPosition.INTERSTITIAL_LOADING, object : InterstitialAdHelper.InterstitialAdCallback {
            override fun onAdLoaded(ad: InterstitialAd) = throw AssertionError()
            override fun onAdFailedToLoad() {
                failedCallbacks++
            }
            override fun onAdShowed() {}
            override fun onAdDismissed() {}
            override fun onAdFailedToShow(error: com.google.android.gms.ads.AdError?) {}
        })
        helper.preloadAd(AdPosition.INTERSTITIAL_LOADING)
        // The helper reports loading as soon as preloadAd starts.
        assertTrue(helper.isLoading(AdPosition.INTERSTITIAL_LOADING))
        await { failedCallbacks == 1 }
        assertFalse(helper.isLoading(AdPosition.INTERSTITIAL_LOADING))
        assertNull(helper.getAd(AdPosition.INTERSTITIAL_LOADING))
        // With no ad stored, showAd returns false and shows nothing.
        assertFalse(helper.showAd(Robolectric.buildActivity(Activity::class.java).setup().get(), AdPosition.INTERSTITIAL_LOADING))
        // The helper is a singleton kept across tests, so its callback is removed here.
        helper.removeCallback(AdPosition.INTERSTITIAL_LOADING)
    }
}
