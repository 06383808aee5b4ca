/*
 * Exercises the camera and OCR screen under Robolectric with native graphics, so real bitmaps can
 * be drawn, encoded and decoded. The first test grants permissions, hands back a large generated
 * picture as the album screen's result, and then checks the compressed copy and the recognized
 * text returned on finish. The second grants nothing and has no picture, checks both warnings,
 * then denies the camera request so the screen closes.
 */
package com.lanlevio.translator.ocr.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.view.View
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.freetext.speech.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * NATIVE mode makes BitmapFactory decode real pixels and bounds; the size and MIME checks below
 * depend on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest : AppTest() {
    @Test
    fun anAlbumPictureIsCompressedShownAndItsTextReturned() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // At 2000 pixels the picture is wider than the 1280 limit checked below, so compression
        // must scale it down.
        val picture = makePicture(File(app.cacheDir, "note.png"), "Hello world", width = 2000)
        val screen = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.img_album).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PictureListActivity::class.java.name, request.intent.component!!.className)
        // Result code 1 and the "key_picture" extra match what the album screen sends back.
        shadowOf(screen).receiveResult(request.intent, 1, Intent().putExtra("key_picture", picture.path))

        await { screen.findViewById<View>(R.id.img_photo).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.img_capture).visibility)
        // Exactly one file must land in the "ocr" folder under external files; single() fails if
        // none or several were written.
        val compressed = File(screen.getExternalFilesDir(null), "ocr").listFiles()!!.single()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(compressed.path, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        // The copy is decoded for bounds only. It must be a JPEG, at most 1280 wide, and smaller
        // on disk than the PNG it came from.
        assertTrue(bounds.outWidth <= 1280 && compressed.length() < picture.length())

        screen.findViewById<View>(R.id.img_ocr).performClick()
        await { screen.isFinishing }
        assertEquals(1, shadowOf(screen).resultCode)
        // Each recognized word comes back followed by a blank line, so two words give four
        // newlines.
        assertEquals("Hello\n\nworld\n\n", shadowOf(screen).resultIntent.getStringExtra("key_ocr_result"))
    }

    @Test
    fun withNoPictureItAsksForOneAFailedCaptureCanBeRetriedAndWithoutTheCameraItCloses() {
        val screen = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val capture = screen.findViewById<View>(R.id.img_capture)
        capture.performClick()
        // The capture button stays unclickable while a capture runs; becoming clickable again
        // shows a failed capture can be retried.
        await(5) { capture.isClickable }
        screen.findViewById<View>(R.id.img_ocr).performClick()
        assertEquals(app.getString(R.string.select_pic), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // No permission was granted in this test, and the screen asked for the camera alone.
        // Denying it shows the permission toast and finishes.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.allow_permissions_msg), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
