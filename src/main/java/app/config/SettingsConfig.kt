package app.config

import com.lanlevio.translator.base.app.MainApp
import java.util.Calendar

class SettingsConfig :
    PrefsStore(MainApp.context, "cfg_settings") {


    fun isAutoCopy(): Boolean {
        return getBoolean("auto_copy", false)
    }

    fun setAutoCopy(autoCopy: Boolean) {
        putBoolean2("auto_copy", autoCopy)
    }

    fun isAutoSpeak(): Boolean {
        return getBoolean("auto_speak", false)
    }

    fun setAutoSpeak(autoCopy: Boolean) {
        putBoolean2("auto_speak", autoCopy)
    }

    fun isAutoTurnOnSecurity(): Boolean {
        // The getter and the setter must use this exact key string.
        return getBoolean("aut-o_turn_on_security", false)
    }

    fun setAutoTurnOnSecurity(autoCopy: Boolean) {
        putBoolean2("aut-o_turn_on_security", autoCopy)
    }

    fun getLastStoreTime(): Long {
        return getLong("last_store_time")
    }

    fun setLastStoreTime(time: Long) {
        putLong2("last_store_time", time)
    }

    fun getBannerAdClicks(): Int {
        // On the first call the time is only recorded, and the count is not reset.
        if (getLastStoreTime() == 0L) {
            setLastStoreTime(System.currentTimeMillis())
        } else {
            val c = Calendar.getInstance()
            // Only the day of year is compared, so two dates exactly a year apart count as the
            // same day.
            val cDay = c.get(Calendar.DAY_OF_YEAR)

            val c2 = Calendar.getInstance()
            c2.timeInMillis = getLastStoreTime()
            val lastStoreTimeDay = c2.get(Calendar.DAY_OF_YEAR)

            if (lastStoreTimeDay != cDay) {
                putInt2("banner_ad_ad_click", 0)
                setLastStoreTime(System.currentTimeMillis())
            }
        }

        return getInt("banner_ad_ad_click", 0)
    }

    fun incrementBannerAdClick() {
        // Reading through getBannerAdClicks applies a pending day reset first, so the first click
        // on a new day stores 1.
        putInt2("banner_ad_ad_click", getBannerAdClicks() + 1)
    }

    fun consumeFirstInHome(): Boolean {
        // Returns true on the first call only, and false on every later call.
        val result = getBoolean("first_in_home", true)
        if (result) {
            putBoolean2("first_in_home", false)
        }

        return result
    }

    companion object {
        private val lazyHolder = lazy { SettingsConfig() }

        val instance: SettingsConfig by lazyHolder
    }
}
