/*
 * Serves as the app's Application object: it stores itself in a static `instance` and runs startup
 * work only in the default process. `ActivityRegistry.register` runs before the process check, so
 * it happens in every process. Country lookup, asset loading, language normalization, activity
 * counting and VPN setup run only in the default process. The public fields `enableRestartedApp`,
 * `showingAd` and `activityCount` are shared state. `BaseAppCompatActivity.onStart` reads them to
 * decide whether to show the splash screen again.
 */
package com.lanlevio.translator.base.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.impl.utils.ProcessUtils
import app.analytics.AnalyticsHelper
import app.logging.AppLogger
import app.helpers.AssetsHelper
import app.config.LanguagesConfig
import app.geoip.CountryLookup
import app.vpn.VpnHelper
import app.startup.registry.ActivityRegistry
import com.lanlevio.translator.home.MainActivity

class MainApp : Application() {

    /**
     * Set to true in `init`. While true, an activity returning to the foreground may relaunch the
     * splash screen.
     */
    var enableRestartedApp = false

    /**
     * When true, `BaseAppCompatActivity.onStart` skips relaunching the splash screen.
     */
    var showingAd = false

    /**
     * Counts activities that are started but not yet stopped. It goes up in `onActivityStarted`
     * and down in `onActivityStopped`, and it only moves once `registerActivityCallbacks` has run
     * in the default process.
     */
    var activityCount = 0

    companion object {

        /**
         * Assigned from `init` when the Application is constructed. The private setter means only
         * this class writes it.
         */
        var instance: MainApp? = null
            private set

        /**
         * Throws a NullPointerException if read before the Application has been constructed,
         * because of `!!`.
         */
        val context: Context
            get() = instance!!.applicationContext

        /**
         * Only "zh" is split by region, and the comparisons are case-sensitive. ("zh","CN") gives
         * "zh-CN", ("zh","HK") gives "zh-TW", and ("en","US") gives "en" unchanged.
         */
        fun toLocaleCode(lanCode: String, countryCode: String): String {
            var code = lanCode
            if (lanCode == "zh") {
                if (countryCode == "CN") {
                    code = "zh-CN"
                } else {
                    code = "zh-TW"
                }
            }
            return code
        }
    }

    /**
     * Runs during construction, before `attachBaseContext` and `onCreate`.
     */
    init {
        instance = this
        enableRestartedApp = true
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    private fun initNetConfig() {
        AppLogger.logInfo("Start initNetConfig")

        // The callback receives a country value or null. Null is recorded as "Query_Failed", so
        // the property is set in both cases.
        CountryLookup.lookupCountry {
            AppLogger.logInfo("Query Net ip -> $it")
            AnalyticsHelper.instance
                .setUserProperty("Open_Country", it ?: "Query_Failed")
        }
    }

    private fun registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {
                activityCount++

            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                activityCount--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }

        })
    }

    private fun initLanguages() {
        // Expects the language code at index 0 and the country code at index 1. A shorter list
        // throws.
        val sourceLanCode = LanguagesConfig.instance.sourceLanguages[0]
        val sourceCountryCode = LanguagesConfig.instance.sourceLanguages[1]

        // Writes back the combined code. For example, ["zh","CN"] becomes "zh-CN" with country
        // "CN".
        LanguagesConfig.instance.setSource(toLocaleCode(sourceLanCode, sourceCountryCode), sourceCountryCode)

        val targetLanCode = LanguagesConfig.instance.targetLanguages[0]
        val targetCountryCode = LanguagesConfig.instance.targetLanguages[1]
        LanguagesConfig.instance.setTarget(toLocaleCode(targetLanCode, targetCountryCode), targetCountryCode)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate() {
        super.onCreate()

        ActivityRegistry.register(this, MainActivity::class)

        // `ProcessUtils` is a restricted WorkManager API, which is why `@SuppressLint` is present.
        // It compares the current process name with the configured default process name.
        val isMainProcess: Boolean = ProcessUtils.isDefaultProcess(this, Configuration.Builder()
            .setDefaultProcessName("com.lanlevio.translator.home.freetext.speech") // default package
            .build())

        AppLogger.logDebug("is main Process $isMainProcess")

        // Secondary processes stop here and skip all later initialization.
        if (!isMainProcess) {
            return
        }
        initNetConfig()
        AssetsHelper.instance.loadAsync()
        initLanguages()
        registerActivityCallbacks()

        VpnHelper.getInstance().initialize(this)
    }

}
