/*
 * Runs OcrHelper on a generated picture and on a text file. recognize turns the callback into a
 * blocking call with a latch: success stores the text, an error leaves null, and either one
 * releases the wait.
 */
package e.a.b.a.ocr

import com.lanlevio.translator.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class OcrHelperTest : AppTest() {
    private fun recognize(file: File): String? {
        val latch = CountDownLatch(1)
        var result: String? = null
        OcrHelper.instance.recognizeText(file.path, object : OcrHelper.OcrCallback {
            override fun onSuccess(result2: String) {
                result = result2
                latch.countDown()
            }

            override fun onError() {
                latch.countDown()
            }
        })
        // The test fails if neither callback arrives within 30 seconds.
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun readsTheWordsOfAPictureAndFailsForAFileThatIsNotOne() {
        val picture = makePicture(File(app.cacheDir, "sign.png"), "Open daily", "Free entry")
        // Words from both lines come back in order, each followed by a blank line.
        assertEquals("Open\n\ndaily\n\nFree\n\nentry\n\n", recognize(picture))

        val notes = File(app.cacheDir, "notes.txt").apply { writeText("not a picture") }
        assertEquals(null, recognize(notes))
    }
}
