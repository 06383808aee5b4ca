/*
 * Opens the policy screen and checks three things: it loads the policy address into its WebView,
 * hides the progress bar once a page finishes, and lets back step through the page history before
 * closing.
 */
package com.lanlevio.translator.policy

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.freetext.speech.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PrivacyPolicyActivityTest : AppTest() {
    @Test
    fun showsThePolicyAndBackGoesBackThroughPagesFirst() {
        val screen = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        val web = screen.findViewById<WebView>(R.id.web)
        assertEquals(app.getString(R.string.policy_address), shadowOf(web).lastLoadedUrl)
        // A tapped link opens in the same view; its page finishing hides the progress bar.
        shadowOf(web).pushEntryToHistory(app.getString(R.string.policy_address))
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        // A second page is loaded and pushed onto the history, so the view has one page to go back
        // to.
        web.loadUrl("file:///android_asset/lan_configs.json")
        shadowOf(web).pushEntryToHistory("file:///android_asset/lan_configs.json")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pb).visibility)

        // A full back press is a down event followed by an up event, both dispatched to the
        // activity.
        val back = {
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // The first press must call goBack on the view instead of finishing; the second finishes
        // the screen.
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(screen.isFinishing)
        back()
        assertTrue(screen.isFinishing)
    }
}
