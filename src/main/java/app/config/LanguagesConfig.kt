package app.config

import android.content.Context
import com.lanlevio.translator.base.app.MainApp
import java.util.Locale

class LanguagesConfig(context: Context, fileName: String) :
    PrefsStore(context, fileName) {


    /*
     * src: format: en==US
     * THE FIRST PART IS THE LAN CODE
     * THE SECOND PART IS COUNTRY CODE
     */
    val sourceLanguages: List<String> get() {
        // A missing source runs initDefaults, which also overwrites any stored target with the
        // device locale.
        if (getString("src", "").isEmpty()) {
            initDefaults()
        }

        // Yields [lanCode, countryCode]; for example, "auto==AUTO" gives [auto, AUTO]. The
        // fallback applies only if nothing was stored.
        return getString("src", "en==US").split("==")
    }

    /*
     * tgt: format: fr==FR
     * THE FIRST PART IS THE LAN CODE
     * THE SECOND PART IS COUNTRY CODE
     */
    val targetLanguages: List<String> get() {
        if (getString("tgt", "").isEmpty()) {
            initDefaults()
        }

        return getString("tgt", "fr==FR").split("==")
    }

    fun initDefaults() {
        setSource("auto", "AUTO")

        // The country can be empty, which stores "en==" and later splits to [en, ""].
        val defaultLocale = Locale.getDefault()
        val deviceLanCode = defaultLocale.language
        val deviceCountryCode = defaultLocale.country

        setTarget(deviceLanCode, deviceCountryCode)
    }

    fun setSource(lanCode: String, countryCode: String) {
        putString("src", "$lanCode==$countryCode")
    }

    fun setTarget(lanCode: String, countryCode: String) {
        putString("tgt", "$lanCode==$countryCode")
    }


    companion object {

        /**
         * The instance is built on first access and then shared.
         */
        private val lazyHolder = lazy {
            LanguagesConfig(MainApp.context, "languages")
        }

        val instance: LanguagesConfig by lazyHolder
    }
}
