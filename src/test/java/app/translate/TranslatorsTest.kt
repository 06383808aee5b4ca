package app.translate

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslatorsTest {
    @Test
    fun google() {
        assertEquals("hello World", GoogleWebTranslator().translate("hola mundo", "es", "en"))
    }
}
