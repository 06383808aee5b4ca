/*
 * Sends events and user properties to one FirebaseAnalytics instance, obtained when the shared
 * instance is first accessed. Event names are cut to at most 40 characters, while property keys
 * and values pass through unchanged.
 */
package app.analytics

import com.lanlevio.translator.base.app.MainApp
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsManager private constructor() {
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(
        MainApp.context
    )

    /**
     * A 45-character name keeps its first 40 characters, and shorter names are returned as they
     * are.
     */
    private fun truncate(str: String, len: Int): String {
        var mStr = str
        if (mStr.length > len) {
            mStr = mStr.substring(0, len)
        }
        return mStr
    }

    fun logEvent(action: String) {
        firebaseAnalytics.logEvent(truncate(action, 40), null)
    }

    fun setUserProperty(key: String, value: String) {
        firebaseAnalytics.setUserProperty(key, value)
    }

    companion object {
        val instance: FirebaseAnalyticsManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FirebaseAnalyticsManager()
        }
    }


}
