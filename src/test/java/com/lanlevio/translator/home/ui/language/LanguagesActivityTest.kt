/*
 * Drives the language picker screen through Robolectric. open builds the activity with a
 * "lan_type" extra and runs it until resumed, and the view helpers read each visible row's name
 * and whether its check mark shows. The first test compares the list opened with no extra against
 * the one opened with "tgt". The second searches, taps a row, then checks the stored choice and
 * the delayed result.
 */
package com.lanlevio.translator.home.ui.language

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.LanguagesConfig
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.freetext.speech.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LanguagesActivityTest : AppTest() {
    /**
     * setup() takes the activity through create, start and resume, so the list has been laid out
     * and its rows exist as children when get() returns.
     */
    private fun open(type: String?) = Robolectric.buildActivity(
        LanguagesActivity::class.java,
        Intent(app, LanguagesActivity::class.java).putExtra("lan_type", type)
    ).setup().get()

    /**
     * Reads only the rows attached to the RecyclerView, not every adapter item, so a checked item
     * scrolled off screen would not be found.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    private fun View.name() = findViewById<TextView>(R.id.tv_name).text.toString()

    private fun View.checked() = findViewById<View>(R.id.img_checked).visibility == View.VISIBLE

    @Test
    fun onlyTheSourceListOffersDetectAndTheStoredChoiceIsChecked() {
        val source = open(null).findViewById<RecyclerView>(R.id.list_languages)
        // Seven entries with no extra against six with "tgt": the extra entry is "Detect
        // language", first in the source list.
        assertEquals(7, source.adapter!!.itemCount)
        assertEquals("Detect language", source.rows()[0].name())
        assertEquals(listOf("Detect language"), source.rows().filter { it.checked() }.map { it.name() })

        val target = open("tgt").findViewById<RecyclerView>(R.id.list_languages)
        assertEquals(6, target.adapter!!.itemCount)
        assertEquals("English", target.rows()[0].name())
        assertEquals(listOf("English"), target.rows().filter { it.checked() }.map { it.name() })
    }

    @Test
    fun searchFiltersByNameAndATapStoresTheChoiceAndReturnsOne() {
        val screen = open("tgt")
        val list = screen.findViewById<RecyclerView>(R.id.list_languages)
        val input = screen.findViewById<EditText>(R.id.et_input)
        // The search field starts out not focusable; only the search icon's click makes it take
        // focus.
        assertFalse(input.isFocusable)
        screen.findViewById<View>(R.id.img_search).performClick()
        assertTrue(input.hasFocus())

        input.setText("CHINESE")
        // Matching ignores case: upper-case "CHINESE" still finds both Chinese entries. Idling 100
        // ms afterwards lets the filtered rows lay out before they are read.
        await { list.adapter!!.itemCount == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Chinese (Simplified)", "Chinese (Traditional)"), list.rows().map { it.name() })

        list.rows()[1].performClick()
        // The tap stores the chosen pair of codes at once, but the screen finishes only after up
        // to 300 ms of looper time, with result code 1.
        assertEquals(listOf("zh-TW", "TW"), LanguagesConfig.instance.targetLanguages)
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(screen.isFinishing)
        assertEquals(1, shadowOf(screen).resultCode)
    }
}
