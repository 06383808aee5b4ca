/*
 * Checks the settings screen. Each setting is a row holding a SwitchCompat with id btn_switch, and
 * a click on the row, not on the switch, toggles it. Values go through SettingsConfig.instance, so
 * a second screen opened in the same test shows what the first saved. The security switch asks
 * first only when turned off, and clearing history always shows a toast but broadcasts "msg_clear"
 * only once.
 */
package com.lanlevio.translator.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.config.SettingsConfig
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.freetext.speech.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : AppTest() {
    /**
     * Builds a new activity on each call, so the switches read their state from the stored
     * settings and not from an earlier screen's views.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun Activity.row(id: Int) = findViewById<View>(id)

    private fun Activity.switchOf(id: Int) = row(id).findViewById<SwitchCompat>(R.id.btn_switch)

    @Test
    fun eachSwitchFlipsAndStaysFlippedOnANewScreen() {
        val screen = open()
        // All three start off, and each click must turn its switch on.
        for (id in listOf(R.id.item_auto_copy, R.id.item_auto_speak, R.id.item_auto_turn_on_security)) {
            assertFalse(screen.switchOf(id).isChecked)
            screen.row(id).performClick()
            assertTrue(screen.switchOf(id).isChecked)
        }
        // Turning security on asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val again = open()
        assertTrue(again.switchOf(R.id.item_auto_copy).isChecked)
        assertTrue(again.switchOf(R.id.item_auto_speak).isChecked)
        assertTrue(again.switchOf(R.id.item_auto_turn_on_security).isChecked)
        assertTrue(SettingsConfig.instance.isAutoCopy && SettingsConfig.instance.isAutoSpeak)
    }

    @Test
    fun turningSecurityOffAsksFirst() {
        // Set before opening, so the screen starts with security on.
        SettingsConfig.instance.isAutoTurnOnSecurity = true
        val screen = open()
        screen.row(R.id.item_auto_turn_on_security).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The neutral button cancels, so the setting and the switch both stay on.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(SettingsConfig.instance.isAutoTurnOnSecurity)
        assertTrue(screen.switchOf(R.id.item_auto_turn_on_security).isChecked)

        screen.row(R.id.item_auto_turn_on_security).performClick()
        // The same dialog object from the first ask is used here. Its positive button confirms,
        // turning both the setting and the switch off.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(SettingsConfig.instance.isAutoTurnOnSecurity)
        assertFalse(screen.switchOf(R.id.item_auto_turn_on_security).isChecked)
    }

    @Test
    fun clearHistoryShowsItsToastAndSendsTheBroadcastOnce() {
        var received = 0
        // Registered before the screen opens, so no broadcast is missed; received counts them.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received++
            }
        }, IntentFilter("msg_clear"))
        val screen = open()
        screen.row(R.id.item_clear_history).performClick()
        screen.row(R.id.item_clear_history).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast())
        // Two clicks give two toasts but only one broadcast, so a repeated clear still shows its
        // toast but sends nothing.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(1, received)
    }
}
