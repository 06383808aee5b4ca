/*
 * Runs a HistoryDbHelper through insert, load, delete by time and clear on its own database file,
 * separate from the app's.
 */
package app.database

import com.lanlevio.translator.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryDbHelperTest : AppTest() {
    @Test
    fun historyRoundTrip() {
        val db = HistoryDbHelper(app, "round_trip", null, 1)
        db.getOrOpenDatabase()
        db.insertHistory("es", "ES", "hola", "en", "US", "hello", "1000")
        db.insertHistory("zh", "HK", "早上好", "en", "US", "good morning", "2000")

        val items = db.loadHistory()
        assertEquals(listOf("hola", "早上好"), items.map { it.srcLan })
        // "zh" with country "HK" loads back as "zh-TW", while "es" is unchanged.
        assertEquals(listOf("es", "zh-TW"), items.map { it.srcLanCode })
        assertEquals(listOf(1000L, 2000L), items.map { it.time })
        // sourceLanguage resolves the name from the language list that AppTest waits for before
        // each test.
        assertEquals("Spanish", items[0].sourceLanguage!!.language)

        // Rows are matched by the time string given at insert.
        db.deleteByTime("1000")
        assertEquals(listOf("good morning"), db.loadHistory().map { it.tgtLan })
        db.clearHistory()
        assertEquals(0, db.loadHistory().size)
        db.closeDatabase()
    }
}
