/*
 * Runs each translation on one background thread. It tries the Google page scraper first and falls
 * back to the Microsoft API when that gives null or empty text. Requests run one at a time in call
 * order. Each result is held until at least one second has passed since the attempt began. It is
 * then handed to TranslateCallback on the UI thread, unless the activity has been destroyed.
 */
package app.translate

import android.app.Activity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TranslateController(
    private val activity: Activity,
    private val mCallback: TranslateCallback
) {
    // single background thread that runs the translation requests
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val googleTranslator: GoogleWebTranslator by lazy {
        GoogleWebTranslator()
    }

    private val microsoftTranslator: MicrosoftTranslator by lazy {
        MicrosoftTranslator()
    }

    companion object

    interface TranslateCallback {
        fun onTranslated(translated: String)
        fun onFailure()
    }


    fun postToUi(action: () -> Unit) {
        // If the activity is already destroyed, the result is dropped, so neither callback method
        // runs.
        if (!activity.isDestroyed) {
            activity.runOnUiThread {
                action()
            }
        }
    }

    fun translate(text: String, srcCode: String, tgtCode: String) {
        executor.execute {
            val startTime = System.currentTimeMillis()
            // Google first, Microsoft as the fallback
            var translated = googleTranslator.translate(text, srcCode, tgtCode)
            if (translated.isNullOrEmpty()) {
                translated = microsoftTranslator.translate(text, srcCode, tgtCode)
            }

            ensureMinimumDelay(startTime)

            postToUi {
                if (translated.isNullOrEmpty()) {
                    mCallback.onFailure()
                } else {
                    mCallback.onTranslated(translated)
                }
            }
        }
    }

    fun ensureMinimumDelay(startTime: Long) {
        // For example, a reply after 300 ms makes the worker sleep 700 ms, and a reply after 1500
        // ms causes no sleep.
        val minimumDelay = 1000
        val elapsedTime = System.currentTimeMillis() - startTime
        if (elapsedTime < minimumDelay) {
            Thread.sleep(minimumDelay - elapsedTime)
        }
    }

}
