/*
 * Wraps one AppEventsLogger, built from MainApp.context when the shared instance is first
 * accessed, and passes event names to it unchanged.
 */
package app.analytics

import com.lanlevio.translator.base.app.MainApp
import com.facebook.appevents.AppEventsLogger

class FacebookAnalyticsManager private constructor() {
    private var logger: AppEventsLogger = AppEventsLogger.newLogger(MainApp.context)

    fun logEvent(action: String) {
        logger.logEvent(action)
    }

    companion object {
        val instance: FacebookAnalyticsManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FacebookAnalyticsManager()
        }
    }


}
