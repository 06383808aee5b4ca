/*
 * Checks the picture picker against a fake media provider registered under the "media" authority.
 * MediaProvider answers every query with a one-column cursor of paths from the companion's
 * pictures list and keeps that cursor, so the test can check the screen closed it. The test loads
 * the grid, switches folder in the popup, then taps a picture to return its path.
 */
package com.lanlevio.translator.ocr.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.freetext.speech.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class PictureListActivityTest : AppTest() {
    /** The device's picture provider, as MediaStore answers: the path of each picture it knows. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            // The uri, projection, selection and order are ignored: every query gets all paths, in
            // list order, under "_data".
            return MatrixCursor(arrayOf("_data")).apply { pictures.forEach { addRow(arrayOf(it.path)) } }
                .also { cursor = it }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Robolectric creates the provider itself, so the test reaches it only through these
         * statics; pictures must be set before the screen queries.
         */
        var pictures = listOf<File>()
        var cursor: Cursor? = null
    }

    private fun RecyclerView.names() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun listsMediaStorePicturesByFolderAndATapReturnsThePicture() {
        val dir = File(app.cacheDir, "DCIM")
        pictures = listOf(
            makePicture(File(dir, "Camera/1.png"), "one", width = 400),
            makePicture(File(dir, "Camera/2.png"), "two", width = 400),
            makePicture(File(dir, "Screenshots/3.png"), "three", width = 400),
            File(dir, "Camera/deleted.png"),
        )
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val screen = Robolectric.buildActivity(PictureListActivity::class.java).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.rv_pic)
        // Once loading ends, the screen must already have closed the cursor.
        await { grid.adapter?.itemCount == 3 }
        assertTrue(cursor!!.isClosed)

        // Tapping the title opens the folder popup, with "All photos" plus one entry for each
        // picture's parent folder.
        screen.findViewById<View>(R.id.tv_title).performClick()
        val dirs = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rv_dirs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Compared as a set, since the order of the folders is not asserted.
        assertEquals(setOf("All photos", "Camera", "Screenshots"), dirs.names().toSet())
        dirs.getChildAt(dirs.names().indexOf("Screenshots")).performClick()
        assertEquals("Screenshots", screen.findViewById<TextView>(R.id.tv_title).text)
        // Choosing a folder retitles the screen and narrows the grid to that folder, here only
        // 3.png.
        assertEquals(1, grid.adapter!!.itemCount)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        grid.getChildAt(0).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(1, shadowOf(screen).resultCode)
        // The tapped picture's path comes back under "key_picture" with result code 1.
        assertEquals(pictures[2].path, shadowOf(screen).resultIntent.getStringExtra("key_picture"))
    }
}
