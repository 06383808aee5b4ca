/*
 * Drives MainActivity and its home screen end to end: translating, the stored history and its row
 * actions, results from the language and camera screens, the clear broadcast, the VPN bar, and the
 * drawer and tips menu. Translations and database writes finish on other threads, so results are
 * awaited through the main looper and through storedHistory.
 */
package com.lanlevio.translator.home

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.config.LanguagesConfig
import app.config.SettingsConfig
import app.database.TranslationManager
import app.database.history.HistoryItem
import app.vpn.VpnHelper
import com.github.shadowsocks.bg.BaseService
import com.google.android.material.navigation.NavigationView
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.freetext.speech.R
import com.lanlevio.translator.home.ui.language.LanguagesActivity
import com.lanlevio.translator.ocr.ui.CameraActivity
import com.lanlevio.translator.policy.PrivacyPolicyActivity
import com.lanlevio.translator.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainActivityTest : AppTest() {
    /**
     * Idling 100 ms after setup lets the work posted during start run, such as showing the loaded
     * history.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun MainActivity.history() = findViewById<RecyclerView>(R.id.rv_history)

    private fun MainActivity.row(i: Int) = history().findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.translate(text: String) {
        findViewById<EditText>(R.id.et_input).setText(text)
        findViewById<View>(R.id.btn_translate).performClick()
    }

    private fun clipboardText() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun lastSpoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /**
     * Inserts go through TranslationManager's worker, so this waits until a load returns as many
     * rows as were given.
     */
    private fun store(vararg items: HistoryItem) {
        TranslationManager.instance.refresh()
        items.forEach { TranslationManager.instance.insertItem(it) }
        await { storedHistory().size == items.size }
    }

    private fun item(source: String, translated: String, time: Long) =
        HistoryItem("es", "ES", source, "en", "US", translated, time, false)

    @Test
    fun translatingPutsTheResultOnTopAndInTheDatabaseAndFollowsAutoCopyAndSpeak() {
        store(item("adiós", "goodbye", 1000))
        LanguagesConfig.instance.setSource("es", "ES")
        SettingsConfig.instance.isAutoCopy = true
        SettingsConfig.instance.isAutoSpeak = true
        // The screen is opened after storing and setting languages, so it loads them on creation.
        val screen = open()
        assertEquals("Spanish", screen.findViewById<TextView>(R.id.tv_source).text)
        screen.translate("hola mundo")
        // The progress dialog is showing while the request is in flight.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Two rows means the stored item plus the new result.
        await { screen.history().adapter!!.itemCount == 2 }
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("hello World", screen.row(0).text(R.id.tv_tgt_lan))
        assertEquals("hola mundo", screen.row(0).text(R.id.tv_src_lan))
        assertEquals(View.VISIBLE, screen.row(0).findViewById<View>(R.id.layout_menu).visibility)
        // Only the newest row is open; the stored one is closed.
        assertEquals(View.GONE, screen.row(1).findViewById<View>(R.id.layout_menu).visibility)
        // The database write happens on the worker, so it is awaited.
        await { storedHistory().any { it.tgtLan == "hello World" && it.srcLanCode == "es" && it.tgtLanCode == "en" } }
        // With auto-copy and auto-speak set, the result also reaches the clipboard and the speech
        // engine.
        assertEquals("hello World", clipboardText())
        assertEquals("hello World", lastSpoken())
    }

    @Test
    fun emptyInputIsNotSentAndAPairTheServicesLackShowsTheFailure() {
        LanguagesConfig.instance.setSource("en", "US")
        LanguagesConfig.instance.setTarget("de", "DE")
        val screen = open()
        // Input of only spaces is trimmed to nothing, so not even a progress dialog is shown.
        screen.translate("   ")
        assertNull(ShadowDialog.getLatestDialog())

        screen.translate("good morning")
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.translate_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A failed translation adds no row.
        assertEquals(0, screen.history().adapter!!.itemCount)
    }

    @Test
    fun storedHistoryShowsNewestFirstAndEachRowSpeaksCopiesSharesAndDeletes() {
        // The items are stored out of time order to show that the screen sorts them newest first.
        store(item("uno", "one", 1000), item("tres", "three", 3000), item("dos", "two", 2000))
        // The target is set to French so that the check at 861 shows a row speaks in its own
        // target language, "en", not the current one.
        LanguagesConfig.instance.setTarget("fr", "FR")
        val screen = open()
        await { screen.history().adapter!!.itemCount == 3 }
        idle()
        assertEquals(listOf("three", "two", "one"), (0..2).map { screen.row(it).text(R.id.tv_tgt_lan) })

        val row = screen.row(1)
        assertEquals(View.GONE, row.findViewById<View>(R.id.layout_menu).visibility)
        // Clicking a closed row opens its menu.
        row.findViewById<View>(R.id.layout_clickable).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.layout_menu).visibility)
        row.findViewById<View>(R.id.img_speak).performClick()
        assertEquals("two", lastSpoken())
        assertEquals("en", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage?.language)
        row.findViewById<View>(R.id.img_copy).performClick()
        assertEquals("two", clipboardText())
        row.findViewById<View>(R.id.img_share).performClick()
        // Sharing goes through a chooser, and the real send intent is held in EXTRA_INTENT.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("two", share.getStringExtra(Intent.EXTRA_TEXT))

        row.findViewById<View>(R.id.img_delete).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.del_msg), shadowOf(dialog).message)
        // Opening the confirmation dialog removes nothing; only its positive button deletes the
        // row.
        assertEquals(3, screen.history().adapter!!.itemCount)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("three", "one"), (0..1).map { screen.row(it).text(R.id.tv_tgt_lan) })
        // Compared sorted so that the order of stored rows does not matter.
        await { storedHistory().map { it.tgtLan }.sorted() == listOf("one", "three") }
    }

    @Test
    fun languageAndPictureResultsReachTheHomeScreen() {
        val screen = open()
        // The default source "auto" is shown as "Detect language".
        assertEquals("Detect language", screen.findViewById<TextView>(R.id.tv_source).text)
        screen.findViewById<View>(R.id.tv_target).performClick()
        val languages = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(LanguagesActivity::class.java.name, languages.component!!.className)
        assertEquals("tgt", languages.getStringExtra("lan_type"))
        LanguagesConfig.instance.setTarget("fr", "FR")
        // Result code 1 is the one the home screen acts on, and the new target is read from
        // LanguagesConfig.
        shadowOf(screen).receiveResult(languages, 1, null)
        assertEquals("French", screen.findViewById<TextView>(R.id.tv_target).text)

        screen.findViewById<View>(R.id.btn_camera).performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        shadowOf(screen).receiveResult(camera, 1, Intent().putExtra("key_ocr_result", "Hello\n\nworld\n\n"))
        // The OCR text lands in the input unchanged, blank lines included.
        assertEquals("Hello\n\nworld\n\n", screen.findViewById<EditText>(R.id.et_input).text.toString())
    }

    @Test
    fun clearHistoryEmptiesTheListAndTheTable() {
        store(item("uno", "one", 1000))
        val screen = open()
        await { screen.history().adapter!!.itemCount == 1 }
        // This is the same local broadcast the home screen registers for.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("msg_clear"))
        idle()
        // The list empties at once, while the table is cleared on the worker and awaited below.
        assertEquals(0, screen.history().adapter!!.itemCount)
        await { storedHistory().isEmpty() }
    }

    @Test
    fun theSecurityBarShowsTheVpnState() {
        val screen = open()
        assertEquals("Stopped", screen.findViewById<TextView>(R.id.tv_security).text)
        // A state change is pushed straight through a ConnectionCallback rather than through a
        // real VPN connection.
        VpnHelper.ConnectionCallback(VpnHelper.getInstance()).stateChanged(BaseService.State.Connected, "p", null)
        assertEquals("Connected", screen.findViewById<TextView>(R.id.tv_security).text)
    }

    @Test
    fun eachDrawerItemDoesItsJobAndTheTipsDialogOpensAndCloses() {
        val screen = open()
        val menu = screen.findViewById<NavigationView>(R.id.nav_view).menu
        // Runs a drawer item's action and returns the activity it started.
        fun select(id: Int): Intent {
            menu.performIdentifierAction(id, 0)
            return shadowOf(screen).nextStartedActivity
        }
        val pkg = app.packageName
        assertEquals(Uri.parse("market://details?id=$pkg"), select(R.id.nav_rate).data)
        val share = select(R.id.nav_share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is share_content followed by the app's store web link.
        assertEquals(app.getString(R.string.share_content) + "https://play.google.com/store/apps/details?id=$pkg",
            share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(SettingsActivity::class.java.name, select(R.id.nav_settings).component!!.className)
        val mail = select(R.id.nav_feedback)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The feedback mail goes to the single address in feedback_email.
        assertEquals(app.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals(PrivacyPolicyActivity::class.java.name, select(R.id.nav_privacy_policy).component!!.className)

        // The tips dialog comes from the options menu and closes with its own close icon.
        shadowOf(screen).clickMenuItem(R.id.menu_tips)
        val tips = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(tips.isShowing)
        tips.findViewById<View>(R.id.img_close).performClick()
        assertFalse(tips.isShowing)
    }
}
