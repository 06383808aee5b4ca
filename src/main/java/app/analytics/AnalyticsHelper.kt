/*
 * Sends each analytics event to both the Facebook and Firebase managers, and sets user properties
 * only in Firebase, logging each call through AppLogger. One shared instance is created lazily on
 * first access.
 */
package app.analytics

import app.logging.AppLogger

class AnalyticsHelper private constructor() {

    fun logEvent(action: String) {
        AppLogger.logDebugTagged("AnalyticsHelper", "event ---> $action")

        FacebookAnalyticsManager.instance.logEvent(action)
        FirebaseAnalyticsManager.instance.logEvent(action)

    }

    fun setUserProperty(key: String, value: String) {
        FirebaseAnalyticsManager.instance.setUserProperty(key, value)

        AppLogger.logDebugTagged("AnalyticsHelper", "set user property ---> $key  $value")

    }

    companion object {
        val instance: AnalyticsHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AnalyticsHelper()
        }
    }


}
