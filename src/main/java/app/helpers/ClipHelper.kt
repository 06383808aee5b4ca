/*
 * Copies and pastes plain text through the system clipboard service. The service is fetched once,
 * from the application context, when the single lazily created instance is built.
 */
package app.helpers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.lanlevio.translator.base.app.MainApp

class ClipHelper {

    private var clipboardManager: ClipboardManager

    fun copyText(text: String) {
        val clip = ClipData.newPlainText("Label", text)
        clipboardManager.setPrimaryClip(clip)
    }

    /**
     * Yields the first clip item's text, or null when there is no clip, the item has no text, or
     * any exception is thrown.
     */
    fun pasteText(): String? {
        try {
            if (clipboardManager.hasPrimaryClip()) {
                val clip = clipboardManager.primaryClip
                if (clip != null) {
                    return clip.getItemAt(0).text?.toString()
                }
            }
        } catch (ex: Exception) {
            // silently;
        }

        return null
    }

    companion object {

        private val lazyHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ClipHelper() }

        val instance: ClipHelper by lazyHolder
    }

    init {
        clipboardManager =
            MainApp.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    }
}
