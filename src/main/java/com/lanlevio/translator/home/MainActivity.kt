/*
 * Main screen: a toolbar and navigation drawer wired to a NavController, with `nav_home` as the
 * only top-level destination. `initViews` sets up the navigation, then installs this activity as
 * the drawer's item listener. Drawer items trigger rating, sharing, settings, feedback or the
 * privacy policy, and all except the privacy policy log an analytics event first. The options menu
 * opens a lazily built tips dialog. The translation manager is refreshed in `initData` and cleared
 * in `onDestroy`, so its lifetime matches this activity.
 */
package com.lanlevio.translator.home

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import app.analytics.AnalyticsHelper
import e.a.b.a.ocr.GalleryUtils
import app.logging.AppLogger
import app.core.common.base.utils.ShareHelper
import app.database.TranslationManager
import com.lanlevio.translator.base.ui.BaseAppCompatActivity
import com.lanlevio.translator.home.freetext.speech.R
import com.lanlevio.translator.policy.PrivacyPolicyActivity
import com.lanlevio.translator.settings.SettingsActivity
import com.google.android.material.navigation.NavigationView

class MainActivity : BaseAppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in `initViews`. `onSupportNavigateUp` reads it, which relies on `onCreate` having
     * already run.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = findViewById<NavigationView>(R.id.nav_view)
        // Works because the base `onCreate` calls `setContentView` before `initViews`, so the nav
        // host fragment already exists.
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_home
            ), drawerLayout)
        setupActionBarWithNavController(navController, appBarConfiguration)
        // `setupWithNavController` installs its own item listener.
        navView.setupWithNavController(navController)
        // This replaces the listener from `setupWithNavController`. Drawer taps now go only to
        // `onNavigationItemSelected`, not to NavController navigation.
        navView.setNavigationItemSelectedListener(this)

        // Applies the same color state list to both item text and item icons.
        val colorStateList = ContextCompat.getColorStateList(this, R.color.slide_item_color_list)
        navView.itemTextColor = colorStateList
        navView.itemIconTintList = colorStateList
    }

    override fun initData() {
        // Runs after `initViews`. It is paired with `clear()` in `onDestroy`.
        TranslationManager.instance.refresh()
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // At the top-level `nav_home`, this opens the drawer, because the drawer layout was passed
        // to `appBarConfiguration`. Elsewhere it pops back, and if the NavController cannot handle
        // it, it falls back to the default behavior.
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * Always returns false, so the tapped item is not shown as selected. Unknown IDs do nothing.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when(menuItem.itemId) {
            R.id.nav_rate -> {
                AnalyticsHelper.instance.logEvent("menu_rate")
                ShareHelper.rateApp(this, packageName)
            }
            R.id.nav_share -> {
                AnalyticsHelper.instance.logEvent("menu_share_app")
                // The shared text joins `share_content`, `gp_app_address` and the package name
                // with no separator in between.
                ShareHelper.shareText(
                    this,
                    resources.getString(R.string.share_content)
                            + resources.getString(R.string.gp_app_address)
                            + packageName
                )
            }
            R.id.nav_settings -> {
                AnalyticsHelper.instance.logEvent("menu_settings")
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.nav_feedback -> {
                AnalyticsHelper.instance.logEvent("menu_feedback")
                ShareHelper.sendFeedback(
                    this,
                    getString(R.string.menu_feedback),
                    arrayOf(getString(R.string.feedback_email)),
                    getString(R.string.feedback_tips)
                )
            }
            R.id.nav_privacy_policy -> {
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            }
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_tips -> {
                // The first access here builds the dialog lazily. The check prevents showing it
                // twice.
                if (!tipsDialog.isShowing) {
                    tipsDialog.show()
                    // The window is adjusted after `show()` to get a transparent background with
                    // 25 dp of horizontal padding. If the window is null, the styling is skipped.
                    val window = tipsDialog.window
                    window?.let {
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        window.decorView.setBackgroundColor(Color.TRANSPARENT)
                        window.decorView.setPadding(GalleryUtils.dpToPx(25f), 0, GalleryUtils.dpToPx(25f), 0) }
                }
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLogger.logInfo("onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases what `initData` refreshed, each time this activity is destroyed.
        TranslationManager.instance.clear()
    }

    /**
     * Although declared after its use, `lazy` creates the dialog on first access. The close button
     * dismisses this same instance. Inflating with a null parent means the root view's layout
     * params are not applied.
     */
    private val tipsDialog: AlertDialog by lazy {
        val contentView = layoutInflater.inflate(R.layout.dialog_main_tips_content, null, false)
        val dialog = AlertDialog.Builder(this)
            .setView(contentView)
            .create()
        contentView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            dialog.dismiss()
        }
        dialog
    }
}
