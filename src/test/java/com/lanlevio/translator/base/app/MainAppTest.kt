/*
 * Checks what MainApp's startup leaves behind: the default language pair, the loaded language
 * list, the registered main activity class, four VPN profiles, a VPN that settles in Stopped, and
 * a country event logged to Firebase.
 */
package com.lanlevio.translator.base.app

import app.config.LanguagesConfig
import app.helpers.AssetsHelper
import app.startup.registry.ActivityRegistry
import app.vpn.VpnHelper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.lanlevio.translator.AppTest
import com.lanlevio.translator.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class MainAppTest : AppTest() {
    @Test
    fun setupStoresDefaultLanguagesLoadsTheListSetsUpTheVpnAndRecordsTheCountry() {
        assertTrue(app is MainApp)
        // The default pair is detection for the source and US English for the target, each stored
        // as [language, country].
        assertEquals(listOf("auto", "AUTO"), LanguagesConfig.instance.sourceLanguages)
        assertEquals(listOf("en", "US"), LanguagesConfig.instance.targetLanguages)
        val languages = AssetsHelper.instance.getLanguageItems()
        // The detection entry comes first in the list.
        assertEquals("auto", languages[0].lanCode)
        assertTrue(languages.any { it.lanCode == "zh-CN" && it.countryCode == "CN" })
        assertEquals(MainActivity::class, ActivityRegistry.activityClass)
        // The profiles are created with ids 1 to 4.
        assertEquals(listOf(1L, 2L, 3L, 4L), ProfileManager.profiles.map { it.id })
        // The VPN state is set asynchronously, so the test waits for it.
        await { VpnHelper.getInstance().state == BaseService.State.Stopped }
        // The country lookup finds no country for this machine's address.
        await { ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("Open_Country=Query_Failed") } }
    }
}
