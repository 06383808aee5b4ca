/*
 * Stores user settings flags and a daily banner ad click counter in the "cfg_settings" preferences
 * store, reached through one lazily created instance. Reading the click count first checks the
 * stored timestamp against the current calendar day and year. If they differ, the count goes back
 * to zero before it is returned. Incrementing reads through that same check, so each day's count
 * starts fresh.
 */
package app.config

import com.lanlevio.translator.base.app.MainApp
import java.util.Calendar

class SettingsConfig :
    PrefsStore(MainApp.context, "cfg_settings") {


    var isAutoCopy: Boolean
        get() {
            return getBoolean("auto_copy", false)
        }
        set(autoCopy) {
            putBoolean("auto_copy", autoCopy)
        }

    var isAutoSpeak: Boolean
        get() {
            return getBoolean("auto_speak", false)
        }
        set(autoSpeak) {
            putBoolean("auto_speak", autoSpeak)
        }

    var isAutoTurnOnSecurity: Boolean
        get() {
            return getBoolean("aut-o_turn_on_security", false)
        }
        set(autoTurnOnSecurity) {
            putBoolean("aut-o_turn_on_security", autoTurnOnSecurity)
        }

    fun getLastStoreTime(): Long {
        return getLong("last_store_time", 0)
    }

    fun setLastStoreTime(time: Long) {
        putLong("last_store_time", time)
    }

    /**
     * On the very first call the stored time is 0, so it only records now and returns the default
     * count of 0.
     */
    fun getBannerAdClicks(): Int {
        if (getLastStoreTime() == 0L) {
            setLastStoreTime(System.currentTimeMillis())
        } else {
            val now = Calendar.getInstance()
            // The year and the day of year are compared, so any other calendar day resets.
            val today = now.get(Calendar.DAY_OF_YEAR)

            val lastStore = Calendar.getInstance()
            lastStore.timeInMillis = getLastStoreTime()
            val lastStoreTimeDay = lastStore.get(Calendar.DAY_OF_YEAR)

            // Example: the last store was day 45 of one year and now is day 45 of the next year;
            // the days match but the years differ, so the count resets.
            if (lastStoreTimeDay != today || lastStore.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
                putInt("banner_ad_ad_click", 0)
                // Refreshing the timestamp here keeps later calls on the same day from resetting
                // again.
                setLastStoreTime(System.currentTimeMillis())
            }
        }

        return getInt("banner_ad_ad_click", 0)
    }

    fun incrementBannerAdClick() {
        // Because getBannerAdClicks runs the day check first, the first click on a new day stores
        // 1, not yesterday's total plus one.
        putInt("banner_ad_ad_click", getBannerAdClicks() + 1)
    }

    /**
     * Returns true only while the key is still unset (default true), then stores false, so every
     * later call returns false.
     */
    fun consumeFirstInHome(): Boolean {
        val result = getBoolean("first_in_home", true)
        if (result) {
            putBoolean("first_in_home", false)
        }

        return result
    }

    companion object {
        private val lazyHolder = lazy { SettingsConfig() }

        val instance: SettingsConfig by lazyHolder
    }
}
