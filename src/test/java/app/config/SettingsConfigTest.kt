/*
 * Checks the daily count of banner ad clicks in SettingsConfig and that BannerAdHelper stops
 * requesting banners once the count reaches its cap, then requests them again on a new day.
 */
package app.config

import android.app.Activity
import app.ads.multiple.AdPosition
import app.ads.multiple.BannerAdHelper
import com.lanlevio.translator.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SettingsConfigTest : AppTest() {
    private val config get() = SettingsConfig.instance

    @Test
    fun bannerClicksCountWithinADayAndStartAgainOnTheNext() {
        assertEquals(0, config.getBannerAdClicks())
        // A fresh install already has a last store time set.
        assertTrue(config.getLastStoreTime() > 0)
        config.incrementBannerAdClick()
        config.incrementBannerAdClick()
        assertEquals(2, config.getBannerAdClicks())

        // Moving the stored time back a full day makes the next click start a new count at 1, not
        // 3.
        config.setLastStoreTime(System.currentTimeMillis() - 24 * 3600 * 1000L)
        config.incrementBannerAdClick()
        assertEquals(1, config.getBannerAdClicks())
    }

    @Test
    fun bannersAreNoLongerRequestedOnceClicksReachTheCap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val position = AdPosition("capped", arrayOf("id"))
        // Three clicks are enough to keep preloadAd from starting a load.
        repeat(3) { config.incrementBannerAdClick() }
        BannerAdHelper.instance.preloadAd(activity, position)
        assertFalse(BannerAdHelper.instance.isLoading(position))

        config.setLastStoreTime(System.currentTimeMillis() - 24 * 3600 * 1000L)
        BannerAdHelper.instance.preloadAd(activity, position)
        assertTrue(BannerAdHelper.instance.isLoading(position))
        // Waits for the started load to end so it does not run into the next test.
        await { !BannerAdHelper.instance.isLoading(position) }
    }
}
