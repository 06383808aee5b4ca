package com.lanlevio.translator

import android.os.Looper
import app.config.LanguagesConfig
import app.config.SettingsConfig
import app.database.TranslationManager
import app.database.history.HistoryItem
import app.helpers.AssetsHelper
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Robolectric makes a new MainApp for each test but keeps the app's singletons, which are made for
 * one process. So each test here starts as a fresh install would: after a test the stored
 * settings, languages and history are cleared, and the language list, which each MainApp start
 * loads again into the same list, is emptied and then awaited.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun awaitLanguages() {
        val count = JSONArray(app.assets.open("lan_configs.json").reader().readText()).length()
        await { AssetsHelper.instance.getLanguageItems().size >= count }
    }

    @After
    fun forgetStoredState() {
        AssetsHelper.instance.getLanguageItems().clear()
        LanguagesConfig.instance.prefs.edit().clear().commit()
        SettingsConfig.instance.prefs.edit().clear().commit()
        TranslationManager.instance.refresh()
        TranslationManager.instance.clearAsync()
        await { storedHistory().isEmpty() }
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    fun await(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Writes a PNG picture of black words on white, one line each, as a camera or album holds. */
    fun makePicture(file: File, vararg lines: String, width: Int = 1600): File {
        val image = BufferedImage(width, 80 + lines.size * 140, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 96)
        lines.forEachIndexed { i, line -> g.drawString(line, 40, 140 + i * 140) }
        g.dispose()
        file.parentFile.mkdirs()
        ImageIO.write(image, "png", file)
        return file
    }

    /** The history as the app's TranslationManager loads it. */
    fun storedHistory(): List<HistoryItem> {
        val latch = CountDownLatch(1)
        var items: List<HistoryItem> = emptyList()
        TranslationManager.instance.refresh()
        TranslationManager.instance.loadItems(object : TranslationManager.Callback {
            override fun onItemsLoaded(items2: ArrayList<HistoryItem>) {
                items = items2
                latch.countDown()
            }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return items
    }
}
