/*
 * Checks the two translators directly and then TranslateController, which answers on the UI thread
 * through its callback. Google's page gives an empty string for a pair it has no result for, while
 * Microsoft gives null.
 */
package app.translate

import android.app.Activity
import android.os.Looper
import com.lanlevio.translator.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TranslatorsTest : AppTest() {
    @Test
    fun googlesPageTranslatesAndHasNoResultForAPairItLacks() {
        val google = GoogleWebTranslator()
        assertEquals("hello World, the cat is black", google.translate("hola mundo, el gato es negro", "es", "en"))
        assertEquals("", google.translate("good morning", "en", "de"))
    }

    @Test
    fun microsoftTranslatesWithTheSourceGivenOrLeftOut() {
        val microsoft = MicrosoftTranslator()
        assertEquals("el gato es negro", microsoft.translate("le chat est noir", "fr", "es"))
        // Passing null as the source leaves it out of the request, and the text is still
        // translated.
        assertEquals("The black cat", microsoft.translate("el gato negro", null, "en"))
        assertNull(microsoft.translate("good morning", "en", "de"))
    }

    @Test
    fun theControllerAnswersOnTheUiThreadNoSoonerThanASecondOrReportsFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var translated: String? = null
        var onUiThread = false
        var failures = 0
        val controller = TranslateController(activity, object : TranslateController.TranslateCallback {
            override fun onTranslated(translated2: String) {
                translated = translated2
                onUiThread = Looper.myLooper() == Looper.getMainLooper()
            }

            override fun onFailure() {
                failures++
            }
        })
        val start = System.nanoTime()
        // The start time is taken just before the call, so the check below measures the
        // controller's whole delay.
        controller.translate("el gato", "es", "en")
        await { translated != null }
        // At least 1_000_000_000 ns, one second, passes between the call and the answer.
        assertTrue(System.nanoTime() - start >= 1_000_000_000)
        assertEquals("The cat", translated)
        assertTrue(onUiThread)

        // Google's page has no result for this pair, and Microsoft then refuses it too.
        controller.translate("good morning", "en", "de")
        await { failures == 1 }
        // A failure calls only onFailure, so the earlier result is left untouched.
        assertEquals("The cat", translated)
    }
}
