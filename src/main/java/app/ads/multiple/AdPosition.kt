/*
 * Defines named ad slots, each pairing a label with an ordered list of ad unit ids that the
 * loaders in this package receive as one group. The class does not override equals, so slots
 * compare by identity, and each lazy companion value is built once and then reused, which keeps it
 * stable as a map key and for == checks.
 */
package app.ads.multiple

class AdPosition(val name: String, val adUnitIds: Array<String>) {
    companion object {
        val BANNER_HOME: AdPosition by lazy {
            AdPosition("home_banner", arrayOf(
                "YOUR_BANNER_AD_UNIT_ID_1",
                "YOUR_BANNER_AD_UNIT_ID_2",
                "YOUR_BANNER_AD_UNIT_ID_3"))
        }

        val INTERSTITIAL_HOME: AdPosition by lazy {
            AdPosition("home", arrayOf(
                "YOUR_HOME_AD_UNIT_ID_1",
                "YOUR_HOME_AD_UNIT_ID_2",
                "YOUR_HOME_AD_UNIT_ID_3"))
        }

        val INTERSTITIAL_OCR: AdPosition by lazy {
            AdPosition("ocr", arrayOf(
                "YOUR_OCR_AD_UNIT_ID_1",
                "YOUR_OCR_AD_UNIT_ID_2",
                "YOUR_OCR_AD_UNIT_ID_3"))
        }

        val INTERSTITIAL_LOADING: AdPosition by lazy {
            AdPosition("loading", arrayOf(
                "YOUR_LOADING_AD_UNIT_ID_1",
                "YOUR_LOADING_AD_UNIT_ID_2",
                "YOUR_LOADING_AD_UNIT_ID_3"))
        }

        val BANNER_LANGUAGES: AdPosition by lazy {
            AdPosition("languages_banner", arrayOf(
                "YOUR_BANNER_AD_UNIT_ID_1",
                "YOUR_BANNER_AD_UNIT_ID_2",
                "YOUR_BANNER_AD_UNIT_ID_3"))
        }

        /**
         * Shares its name with BANNER_LANGUAGES but is a separate object with one id, so the
         * helpers' maps keep the two apart.
         */
        val FAILED_BACK: AdPosition by lazy {
            AdPosition("languages_banner", arrayOf("YOUR_BANNER_AD_UNIT_ID_1"))
        }
    }
}
