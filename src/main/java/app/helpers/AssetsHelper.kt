/*
 * Reads the bundled lan_configs.json asset on a new thread and parses it as a JSON array. It
 * appends one LanguageInfo per entry to a shared list, passing false as the last argument. The
 * loading flag starts true and turns false only after the whole list is built. Callers therefore
 * check getLoadingFlag before relying on getLanguageItems.
 */
package app.helpers

import app.logging.AppLogger
import app.database.history.LanguageInfo
import com.lanlevio.translator.base.app.MainApp
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

class AssetsHelper {

    private val loading = AtomicBoolean(true)
    private var languageItems = arrayListOf<LanguageInfo>()

    /**
     * Each call starts its own thread and appends to the same list without clearing it first.
     */
    fun loadAsync() {
        Thread {
            val jsonConfig = MainApp.context.assets.open("lan_configs.json")
            val jsonBuffer = ByteArrayOutputStream()

            val buffer = ByteArray(1024)
            // read returns -1 at the end of the stream; a 2500-byte file is copied as chunks of
            // 1024, 1024 and 452 bytes.
            var len = jsonConfig.read(buffer)

            while (len != -1) {
                jsonBuffer.write(buffer, 0, len)
                len = jsonConfig.read(buffer)
            }

            jsonBuffer.flush()
            val lanConfigs = String(jsonBuffer.toByteArray(), Charsets.UTF_8)

            AppLogger.logInfoTagged("AssetsHelper", "lanConfigs:$lanConfigs")

            jsonConfig.close()
            jsonBuffer.close()
            val configs = JSONArray(lanConfigs)
            val count = configs.length()
            // An empty array skips the loop, and the flag still clears, leaving the list empty.
            if (count > 0) {

                for (i in 0 until count) {

                    // getInt and getString throw JSONException if id, lan_code, country, flag or
                    // lan is missing from an entry.
                    val config = configs.optJSONObject(i)

                    languageItems.add(
                        LanguageInfo(
                            config.getInt("id"),
                            config.getString("lan_code"),
                            config.getString("country"),
                            config.getString("flag"),
                            config.getString("lan"),
                            false
                        )
                    )

                }
            }

            // Only the first true-to-false switch succeeds; the flag stays false afterwards.
            loading.compareAndSet(true, false)
        }.start()
    }


    /**
     * Returns the live list itself, so readers see entries as the loader appends them.
     */
    fun getLanguageItems(): ArrayList<LanguageInfo> {
        return languageItems
    }

    fun getLoadingFlag(): AtomicBoolean {
        return loading
    }


    companion object {
        private val lazyHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AssetsHelper() }

        val instance: AssetsHelper by lazyHolder
    }

}
