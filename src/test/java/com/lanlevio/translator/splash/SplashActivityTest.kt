/*
 * Checks the splash timing. With no ad to show, it leaves for the main screen between 1.5 and 2.5
 * seconds of looper time. An app screen that comes back to the front after more than two seconds
 * in the background starts the splash, which then closes without starting anything.
 */
package com.lanlevio.translator.splash

import android.content.Intent
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.MainActivity
import com.lanlevio.translator.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class SplashActivityTest : AppTest() {
    @Test
    fun withNoAdToShowItLeavesForTheMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Still open at 1.5 s and finished by 2.5 s.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertFalse(splash.isFinishing)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun comingBackAfterMoreThanTwoSecondsShowsTheSplashWhichOnlyFinishes() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        screen.pause().stop()
        // An immediate restart starts nothing.
        screen.restart()
        assertNull(shadowOf(screen.get()).nextStartedActivity)
        screen.pause().stop()
        // This waits in real time, not looper time: 2.1 s is past the two-second limit, so the
        // next restart brings up the splash.
        Thread.sleep(2100)
        screen.restart()
        val intent = shadowOf(screen.get()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        // The "key_from_launcher" extra is false here; with it, the splash finishes within 3 s and
        // starts no main screen.
        assertFalse(intent.getBooleanExtra("key_from_launcher", true))

        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
