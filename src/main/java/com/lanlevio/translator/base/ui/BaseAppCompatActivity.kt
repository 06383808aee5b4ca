/*
 * Base activity for the app's screens. `onCreate` sets the layout from `getLayoutId` and then
 * calls `initViews` followed by `initData`, so subclasses can bind views before loading data. It
 * also records when the activity last stopped. In `onStart` it combines that elapsed time with
 * MainApp's shared flags and activity count to decide whether to reopen the splash screen.
 * Subclasses also get a lazily built modal progress dialog and a permission check.
 */
package com.lanlevio.translator.base.ui

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.logging.AppLogger
import com.lanlevio.translator.base.app.MainApp
import com.lanlevio.translator.home.freetext.speech.R
import com.lanlevio.translator.splash.SplashActivity

abstract class BaseAppCompatActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    abstract fun initData()

    /**
     * Built on first use by `showProgress` or `dismissProgress`. It cannot be cancelled by the
     * user, so only `dismissProgress` closes it.
     */
    private val progressDialog: ProgressDialog by lazy {
        ProgressDialog(this).apply {
            setCancelable(false)
            setView(ProgressBar(this@BaseAppCompatActivity))
            setMessage(getString(R.string.translating_dialog))
        }
    }
    /**
     * Starts at construction time and is reset in `onStop`. In `onStart` it therefore measures the
     * time since this activity last stopped, or since it was created on the first start.
     */
    private var startTime: Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(this.getLayoutId())
        initViews()
        initData()
    }

    /**
     * Returns true only if every permission is granted. An empty array also gives true.
     */
    fun hasPermissions(permissions: Array<String>): Boolean {
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(baseContext, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        super.onStart()
        AppLogger.logInfoTagged("AdLoader Base", "onStart:  ${MainApp.instance!!.activityCount}")
        AppLogger.logInfoTagged("AdLoader Base", "enableRestartedApp:  ${MainApp.instance!!.enableRestartedApp}")
        AppLogger.logInfoTagged("AdLoader Base", "showingAd:  ${MainApp.instance!!.showingAd}")
        AppLogger.logInfoTagged("AdLoader Base", "appCount:  ${MainApp.instance!!.activityCount}")
        AppLogger.logInfoTagged("AdLoader Base", "time:  ${System.currentTimeMillis() - startTime}")
        // Show the splash again when the app comes back to the foreground after more than 2 seconds
        if (MainApp.instance!!.enableRestartedApp &&
            !MainApp.instance!!.showingAd &&
            MainApp.instance!!.activityCount == 1 &&
            (System.currentTimeMillis() - startTime) > 2000) {
            // Reached when this is the only started activity and more than 2000 ms have passed
            // since the last stop. `super.onStart` has already counted this activity by then. For
            // example, after 5 s in the background with one activity, the count is 1 and 5000 >
            // 2000, so the splash opens.
            val intent = Intent(this, SplashActivity::class.java)
            // The false value marks this launch as coming from a return to the foreground rather
            // than from the launcher.
            intent.putExtra("key_from_launcher", false)
            startActivity(intent)
        }

    }
    override fun onStop() {
        super.onStop()
        // Recorded so the next `onStart` can compute how long the app was away.
        startTime = System.currentTimeMillis()
        AppLogger.logInfoTagged("AdLoader Base", "onStop")
    }

    fun dismissProgress() {
        progressDialog.dismiss()
    }

    fun showProgress() {
        // Skips `show` when the dialog is already visible, so repeated calls are harmless.
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

}
