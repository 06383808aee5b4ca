/*
 * Checks that logEvent writes each event to both the AppEventsLogger and FirebaseAnalytics log
 * tags, and that the Firebase name is cut to its first 40 characters.
 */
package app.analytics

import com.lanlevio.translator.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AnalyticsHelperTest : AppTest() {
    @Test
    fun eachEventGoesToBothServicesAndFirebaseCutsLongNames() {
        // This name is longer than 40 characters, so the cut shows in the Firebase log line.
        val name = "history_item_speak_from_the_first_row_of_the_list"
        AnalyticsHelper.instance.logEvent(name)
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").any { it.msg == "event: $name" })
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event: ${name.take(40)} null" })
    }
}
