/*
 * Captures a photo with the back camera through CameraX, or takes one picked in
 * PictureListActivity, compresses it with Luban into an "ocr" folder under the app's external
 * files directory, shows it, and on the OCR button passes its path to OcrHelper. The recognized
 * text is stored in recognizedText and returned to the caller by finishWithResult. Before closing,
 * an interstitial ad may be shown: finish() only really closes when no ad is shown, and the ad's
 * dismiss or show-failure callbacks call finishWithResult again. The camera is bound in onCreate
 * once permission is held, and the ad callback is registered in onStart and removed in onStop. If
 * recognition ends while the screen is paused, onResume delivers the result.
 */
package com.lanlevio.translator.ocr.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.ads.multiple.AdPosition
import app.ads.multiple.InterstitialAdHelper
import app.analytics.AnalyticsHelper
import com.lanlevio.translator.base.app.MainApp
import app.logging.AppLogger
import com.lanlevio.translator.base.ui.BaseAppCompatActivity
import e.a.b.a.ocr.FileUtils
import e.a.b.a.ocr.OcrHelper
import com.lanlevio.translator.home.freetext.speech.R
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.common.util.concurrent.ListenableFuture
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraActivity : BaseAppCompatActivity(), View.OnClickListener {

    private lateinit var pv: PreviewView
    private lateinit var imgCapture: ImageView
    private lateinit var imgAlbum: ImageView
    private lateinit var imgOcr: ImageView
    private lateinit var imgPhoto: PhotoView

    /**
     * The compressed picture that OCR reads. It stays null until compressPhoto succeeds, and while
     * it is null the OCR button only shows a "select picture" toast.
     */
    private var photoFile: File? = null
    /**
     * The one use case instance is shared by bindCameraUseCases, which binds it, and takePhoto,
     * which fires it, so both must see the same object.
     */
    private val imageCapture: ImageCapture by lazy { ImageCapture.Builder().build() }
    /**
     * Created on first access. onCreate hands it to FileUtils.clearFilesInDir before any capture,
     * and both camera shots and Luban output are written here.
     */
    private val photoDir: File by lazy {
        File(getExternalFilesDir(null), "ocr").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }
    /**
     * Runs the luminosity analyzer off the main thread. shutdownCamera stops it.
     */
    private val cameraExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * True from the OCR request until either OCR callback runs. It gates the ad reload in
     * onAdFailedToLoad.
     */
    private var recognizing = false
    /**
     * Null means no result yet; onError stores "" instead. onResume finishes as soon as this is
     * non-null, so a result that arrived while paused is still delivered.
     */
    private var recognizedText: String? = null
    /**
     * Mirrors onResume/onPause so the OCR callbacks only show an ad or finish while the screen is
     * in the foreground.
     */
    private var resumed = false
    /**
     * Read by finish(). Every call shown uses the default argument of finishWithResult, so it
     * stays true.
     */
    private var showAdOnFinish = true
    /**
     * A one-shot retry token that is never reset here, so a failed ad load is retried at most once
     * per screen instance.
     */
    private var adReady = true

    override fun getLayoutId(): Int {
        return R.layout.activity_camera
    }

    override fun initViews() {
        pv = findViewById(R.id.pv)
        imgCapture = findViewById(R.id.img_capture)
        imgAlbum = findViewById(R.id.img_album)
        imgOcr = findViewById(R.id.img_ocr)
        imgPhoto = findViewById(R.id.img_photo)

        imgCapture.setOnClickListener(this)
        imgAlbum.setOnClickListener(this)
        imgOcr.setOnClickListener(this)
    }

    override fun initData() {
    }

    /**
     * The back arrow, a camera permission denial and finishWithResult all come through here. When
     * showAd returns true, the screen stays open and adListener later calls finishWithResult,
     * which re-enters this method.
     */
    override fun finish() {
        if (showAdOnFinish && InterstitialAdHelper.instance
                .showAd(this, AdPosition.INTERSTITIAL_OCR)
        ) {
            AppLogger.logInfoTagged("AdLoader Camera", "Showing ad")
        } else {
            AppLogger.logInfoTagged("AdLoader Camera", "Finish page")
            super.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.camera_translation))
        // Without permission the request result goes to onRequestPermissionsResult, which either
        // starts the camera or closes the screen.
        if (hasCameraPermission()) startCamera()
        else ActivityCompat.requestPermissions(
            this,
            CAMERA_PERMISSIONS,
            CAMERA_PERMISSIONS_REQUEST_CODE
        )
        FileUtils.clearFilesInDir(photoDir)

        preloadAd()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the OCR click, which sets this to false before recognition starts.
        MainApp.instance!!.enableRestartedApp = true
        shutdownCamera()
        // The compressed photo lives only as long as this screen; an album picture that came back
        // unchanged stays where it is.
        if (photoFile?.parent == photoDir.absolutePath) FileUtils.delete(photoFile)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            // Permission is read again rather than taken from grantResults. A refusal shows a
            // toast and leaves through finish(), which may show an ad.
            if (hasCameraPermission()) startCamera()
            else {
                Toast.makeText(this, getString(R.string.allow_permissions_msg), Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
        } else if (requestCode == STORAGE_PERMISSIONS_REQUEST_CODE) {
            // A storage refusal only shows a toast; the screen stays usable for camera capture.
            if (hasStoragePermission()) openPictureList()
            else Toast.makeText(this, getString(R.string.allow_permissions_msg), Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Covers recognition that completed while paused, when the OCR callbacks skipped
        // finishing.
        if (null != recognizedText) finishWithResult()
    }

    override fun onStart() {
        super.onStart()
        AppLogger.logInfoTagged("AdLoader Camera", "onStart")
        // Registration is limited to the visible period, so ad events arriving after onStop do not
        // reach this screen.
        InterstitialAdHelper.instance
            .registerCallback(
                AdPosition.INTERSTITIAL_OCR,
                adListener
            )
    }

    override fun onStop() {
        super.onStop()
        AppLogger.logInfoTagged("AdLoader Camera", "onStop")
        InterstitialAdHelper.instance.removeCallback(
            AdPosition.INTERSTITIAL_OCR
        )
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    private fun preloadAd() {
        InterstitialAdHelper.instance.preloadAd(AdPosition.INTERSTITIAL_OCR)
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread after the provider future completes, so the get()
        // inside bindCameraUseCases returns without waiting.
        cameraProviderFuture.addListener(
            { bindCameraUseCases(cameraProviderFuture, this) },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun shutdownCamera() {
        cameraExecutor.shutdown()
        // get() waits for the provider. unbindAll releases preview, capture and analysis together,
        // which stops the preview feed.
        ProcessCameraProvider.getInstance(this).get().unbindAll()
    }

    private fun bindCameraUseCases(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        activity: CameraActivity
    ) {
        val cameraProvider = cameraProviderFuture.get()

        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(pv.surfaceProvider)
        }
        // The analyzer result is only logged. It does not affect capture or OCR.
        val imageAnalyzer = ImageAnalysis.Builder().build().also {
            it.setAnalyzer(cameraExecutor, LuminosityAnalyzer { luma ->
                AppLogger.logDebugTagged("CameraXBasic", "Average luminosity: $luma")
            })
        }
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        try {
            // Clearing earlier bindings first lets the bind below be repeated without adding the
            // same use cases twice.
            cameraProvider.unbindAll()
            // The use cases follow the activity lifecycle. A bind failure is only logged, which
            // leaves the preview blank.
            cameraProvider.bindToLifecycle(activity, cameraSelector, preview, imageCapture, imageAnalyzer)
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    private fun takePhoto() {
        // The name is a millisecond timestamp, so captures taken in quick succession get separate
        // files in photoDir.
        val tempPhotoFile = File(
            photoDir,
            SimpleDateFormat(
                FILENAME_FORMAT, Locale.US
            ).format(System.currentTimeMillis()) + PHOTO_EXTENSION
        )
        val outputOptions = ImageCapture.OutputFileOptions.Builder(tempPhotoFile).build()
        // Callbacks run on the main executor, so the button and views can be changed directly
        // inside them.
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                AppLogger.logDebugTagged("CameraXBasic", "Photo capture succeeded: " + tempPhotoFile.path)
                compressPhoto(tempPhotoFile)
            }

            override fun onError(exc: ImageCaptureException) {
                AppLogger.logException(exc)
                // Re-enables the button that onClick disabled, so the user can try again.
                imgCapture.isClickable = true
            }
        })
    }

    private fun openPictureList() {
        // Request code 12 is the one onActivityResult checks for.
        startActivityForResult(Intent(this, PictureListActivity::class.java), 12)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result without "key_picture", does nothing. The path is
        // compressed with fromCamera false, so the picked original is never deleted.
        if (requestCode == 12 && data != null) {
            val picturePath = data.getStringExtra("key_picture") ?: return
            compressPhoto(File(picturePath), false)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_capture -> {
                // Blocks repeated taps while a capture is running. Capture or compression errors
                // re-enable it, and on success the button is hidden instead.
                imgCapture.isClickable = false
                takePhoto()
            }
            R.id.img_album -> {
                if (hasStoragePermission()) openPictureList()
                else ActivityCompat.requestPermissions(
                    this,
                    STORAGE_PERMISSIONS,
                    STORAGE_PERMISSIONS_REQUEST_CODE
                )
            }
            R.id.img_ocr -> {
                MainApp.instance!!.enableRestartedApp = false
                // Clearing the old result keeps onResume from finishing before the new recognition
                // answers.
                recognizedText = null
                AnalyticsHelper.instance
                    .logEvent("ft_ocr_click")
                photoFile?.let {
                    showProgress()
                    AnalyticsHelper.instance
                        .logEvent("ft_ocr_request")
                    recognizing = true
                    // Loads the ad during recognition so it can be shown as soon as text arrives.
                    InterstitialAdHelper.instance
                        .preloadAd(AdPosition.INTERSTITIAL_OCR)
                    OcrHelper.instance.recognizeText(it.absolutePath, ocrListener)
                } ?: Toast.makeText(this, getString(R.string.select_pic), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun hasCameraPermission(): Boolean {
        return hasPermissions(CAMERA_PERMISSIONS)
    }

    private fun hasStoragePermission(): Boolean {
        return hasPermissions(STORAGE_PERMISSIONS)
    }

    // A photo taken by the camera is only a temporary file, so it is deleted once compressed.
    private fun compressPhoto(photo: File, fromCamera: Boolean = true) {
        AppLogger.logDebug("compressPhoto: ${photo.path}")
        AppLogger.logDebug("compressPhoto: ${photo.length()}")
        // Luban writes its output into photoDir, which lets onDestroy recognise that file by its
        // parent directory and delete it.
        Luban.with(this)
            .load(photo)
            .setTargetDir(photoDir.absolutePath)
            .setCompressListener(object : OnCompressListener {
                override fun onError(e: Throwable?) {
                    if (fromCamera) FileUtils.delete(photo)
                    imgCapture.isClickable = true
                }

                override fun onSuccess(file: File) {
                    // The camera file is removed whether compression succeeds or fails, unless it
                    // comes back unchanged as the result; album pictures are never deleted here.
                    if (fromCamera && file != photo) FileUtils.delete(photo)

                    photoFile = file
                    AppLogger.logDebug("resultPhoto: ${photoFile?.path}")
                    AppLogger.logDebug("resultPhoto: ${photoFile?.length()}")

                    // Replaces the live preview with the still picture and hides both capture
                    // sources. The camera is then released, because no further capture is possible
                    // on this screen.
                    pv.visibility = View.GONE
                    imgPhoto.visibility = View.VISIBLE
                    // Camera shots fill the view like the preview did, while album pictures are
                    // shown whole.
                    imgPhoto.scaleType =
                        if (fromCamera) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                    Glide.with(this@CameraActivity).load(photoFile).into(imgPhoto)

                    imgCapture.visibility = View.INVISIBLE
                    imgAlbum.visibility = View.INVISIBLE
                    shutdownCamera()
                }

                override fun onStart() {

                }
            }).launch()
    }

    private val adListener: InterstitialAdHelper.InterstitialAdCallback by lazy {
        object :
            InterstitialAdHelper.InterstitialAdCallback {
            override fun onAdLoaded(ad: InterstitialAd) {
            }

            // Retries loading the ad once while recognition is still running.
            override fun onAdFailedToLoad() {
                // Requires both the unused retry token and a running recognition, so a load
                // failure after the result has arrived is ignored.
                if (adReady && recognizing) {
                    adReady = false
                    InterstitialAdHelper.instance
                        .preloadAd(AdPosition.INTERSTITIAL_OCR)
                }
            }

            override fun onAdFailedToShow(error: AdError?) {
                // Without a shown ad the user still gets the result.
                finishWithResult()
            }

            override fun onAdShowed() {

            }

            override fun onAdDismissed() {
                // Closing the ad is what finally returns the result.
                finishWithResult()
            }
        }
    }

    private fun finishWithResult(needToShowAD: Boolean = true) {
        AppLogger.logInfoTagged("AdLoader Camera", "finishWithResult")
        showAdOnFinish = needToShowAD
        // Only the "" stored by onError matches; null gives false, so no toast.
        if (recognizedText?.isEmpty() == true) {
            Toast.makeText(this, getString(R.string.no_text), Toast.LENGTH_SHORT).show()
        }
        val result = Intent()
        result.putExtra("key_ocr_result", recognizedText)
        // The result code is 1, which is neither RESULT_OK (-1) nor RESULT_CANCELED (0). The
        // caller must check for 1 and read "key_ocr_result".
        setResult(1, result)
        finish()
    }

    /**
     * Averages the bytes of the first image plane. Each byte is masked to 0–255, so -1 counts as
     * 255 and the bytes 0, -1, -128 average to (0+255+128)/3 = 127.67.
     */
    class LuminosityAnalyzer(private val listener: (luma: Double) -> Unit) : ImageAnalysis.Analyzer {
        private fun ByteBuffer.toByteArray(): ByteArray {
            // Resets the position so the whole plane is copied even if the buffer was read before.
            rewind()
            val data = ByteArray(remaining())
            get(data)
            return data
        }

        override fun analyze(image: ImageProxy) {
            val buffer = image.planes[0].buffer
            val data = buffer.toByteArray()
            val pixels = data.map { it.toInt() and 0xFF }
            val luma = pixels.average()
            listener(luma)
            // Closing the frame is what lets CameraX hand over the next one. Without it, analysis
            // stops after the first frame.
            image.close()
        }
    }

    private val ocrListener: OcrHelper.OcrCallback by lazy {
        object : OcrHelper.OcrCallback {
            override fun onSuccess(result: String) {
                // The flag is cleared before switching threads, because the callback may arrive
                // off the main thread, while the UI work below goes through runOnUiThread.
                recognizing = false
                runOnUiThread {
                    recognizedText = result
                    AnalyticsHelper.instance
                        .logEvent("ft_ocr_request_succeeded")
                    AnalyticsHelper.instance
                        .logEvent("ft_ocr_ads_show_chance")
                    // Skips the progress dialog once the activity is destroyed. The result is
                    // still stored.
                    if (!isDestroyed) {
                        dismissProgress()
                    }
                    AppLogger.logDebug("onScanResult: $result")
                    // When paused, nothing happens here and onResume finishes later. When showAd
                    // returns true, the ad's dismissal finishes instead.
                    if (resumed && !InterstitialAdHelper.instance
                            .showAd(
                                this@CameraActivity,
                                AdPosition.INTERSTITIAL_OCR
                            )
                    ) {
                        finishWithResult()
                    }
                }
            }

            override fun onError() {
                recognizing = false
                runOnUiThread {
                    if (!isDestroyed) {
                        dismissProgress()
                    }
                    Toast.makeText(
                        this@CameraActivity,
                        getString(R.string.recognition_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                    // The empty string counts as a finished recognition, so onResume or
                    // finishWithResult still return it, along with the "no text" toast.
                    recognizedText = ""
                    // Failures use a separate ad position from successes.
                    if (resumed && !InterstitialAdHelper.instance
                            .showAd(
                                this@CameraActivity,
                                AdPosition.FAILED_BACK
                            )
                    ) {
                        finishWithResult()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These codes are kept apart from each other and from 12, the picture list request,
         * because onRequestPermissionsResult and onActivityResult branch on them.
         */
        private const val CAMERA_PERMISSIONS_REQUEST_CODE = 10
        private const val STORAGE_PERMISSIONS_REQUEST_CODE = 11
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        private const val PHOTO_EXTENSION = ".jpg"

        private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        private val STORAGE_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

    }
}
