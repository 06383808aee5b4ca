/*
 * Builds a settings screen of four rows that share one row layout, a title plus a switch. Each
 * switch row flips a flag in the SettingsConfig singleton and then redraws itself from the stored
 * value, so the switch always shows the saved setting rather than its own touch state. Turning the
 * security setting on is immediate, but turning it off must be confirmed in a dialog first. The
 * clear-history row shows a toast on every tap, but it sends the local "msg_clear" broadcast only
 * once per screen instance. Up and back both simply finish the activity.
 */
package com.lanlevio.translator.settings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AnalyticsHelper
import app.config.SettingsConfig
import com.lanlevio.translator.base.ui.BaseAppCompatActivity
import com.lanlevio.translator.home.freetext.speech.R

class SettingsActivity : BaseAppCompatActivity(), View.OnClickListener {
    private lateinit var itemAutoCopy: RelativeLayout
    private lateinit var itemAutoSpeak: RelativeLayout
    private lateinit var itemClearHistory: RelativeLayout
    // The clear-history broadcast is sent at most once per screen instance
    private var historyClearSent = false
    private lateinit var itemAutoTurnOnSecurity: RelativeLayout
    /**
     * The initializer itself calls show(), so the first access both builds and displays the
     * dialog, and later accesses reuse the same instance. The all-caps change is applied after
     * show() because AlertDialog creates its buttons when it is shown.
     */
    private val securityDialog: AlertDialog by lazy {
        AlertDialog.Builder(this@SettingsActivity)
            .setMessage(getString(R.string.disable_auto_turn_on_security_msg))
            .setPositiveButton(R.string.turn_off) { _, _ ->
                toggleAutoTurnOnSecurity()
            }
            .setNeutralButton(R.string.cancel, null)
            .show().apply {
                getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                getButton(AlertDialog.BUTTON_NEUTRAL).isAllCaps = false
            }
    }

    /**
     * Every row sends its clicks to onClick. Initial switch states are read from SettingsConfig,
     * and the clear-history row gets no switch.
     */
    override fun initViews() {
        itemAutoCopy = findViewById(R.id.item_auto_copy)
        itemAutoSpeak = findViewById(R.id.item_auto_speak)
        itemClearHistory = findViewById(R.id.item_clear_history)
        itemAutoTurnOnSecurity = findViewById(R.id.item_auto_turn_on_security)
        itemAutoCopy.setOnClickListener(this)
        itemAutoSpeak.setOnClickListener(this)
        itemClearHistory.setOnClickListener(this)
        itemAutoTurnOnSecurity.setOnClickListener(this)
        setupItem(
            itemAutoTurnOnSecurity,
            getString(R.string.auto_turn_on_security),
            isSwitchEnabled = true,
            switchState = SettingsConfig.instance.isAutoTurnOnSecurity,
        )
        setupItem(
            itemAutoCopy,
            getString(R.string.auto_copy),
            isSwitchEnabled = true,
            switchState = SettingsConfig.instance.isAutoCopy,
        )
        setupItem(
            itemAutoSpeak,
            getString(R.string.auto_speak),
            isSwitchEnabled = true,
            switchState = SettingsConfig.instance.isAutoSpeak,
        )
        setupItem(itemClearHistory, getString(R.string.clear_history), isSwitchEnabled = false)
    }

    /**
     * itemLayout must contain text_title and btn_switch views. switchState is ignored when
     * isSwitchEnabled is false, since the switch is then hidden.
     */
    private fun setupItem(
        itemLayout: RelativeLayout,
        title: String,
        isSwitchEnabled: Boolean,
        switchState: Boolean = false,
    ) {
        val textTitle = itemLayout.findViewById<TextView>(R.id.text_title)
        val btnSwitch = itemLayout.findViewById<SwitchCompat>(R.id.btn_switch)
        if (isSwitchEnabled) {
            btnSwitch.visibility = View.VISIBLE
            btnSwitch.isChecked = switchState
        } else {
            btnSwitch.visibility = View.GONE
        }
        textTitle.text = title
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * Shared by the direct off-to-on path and by the dialog's positive button. For example, a
     * stored true becomes false and the switch is redrawn unchecked.
     */
    private fun toggleAutoTurnOnSecurity() {
        SettingsConfig.instance.isAutoTurnOnSecurity =
            !SettingsConfig.instance.isAutoTurnOnSecurity
        setupItem(
            itemAutoTurnOnSecurity,
            getString(R.string.auto_turn_on_security),
            isSwitchEnabled = true,
            switchState = SettingsConfig.instance.isAutoTurnOnSecurity,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.title = getString(R.string.menu_settings)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_settings
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeScreen()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Skips any default back behaviour and closes the screen the same way the up arrow does.
     */
    override fun onBackPressed() {
        closeScreen()
    }

    override fun initData() {}
    override fun onClick(v: View?) {
        when (v?.id) {
            // With the flag false, a tap turns it on with no prompt. With it true, the dialog
            // opens, only "turn off" flips it, and cancel leaves it on.
            R.id.item_auto_turn_on_security -> if (!SettingsConfig.instance.isAutoTurnOnSecurity) {
                toggleAutoTurnOnSecurity()
            } else {
                securityDialog.show()
            }

            R.id.item_auto_copy -> {
                // The event is logged on each tap, whichever direction the switch is flipped.
                AnalyticsHelper.instance.logEvent("settings_copy_switch")
                SettingsConfig.instance.isAutoCopy = !SettingsConfig.instance.isAutoCopy
                setupItem(
                    itemAutoCopy,
                    getString(R.string.auto_copy),
                    isSwitchEnabled = true,
                    switchState = SettingsConfig.instance.isAutoCopy,
                )
            }

            R.id.item_auto_speak -> {
                AnalyticsHelper.instance.logEvent("settings_speak_switch")
                // The flag is flipped in config before setupItem redraws the row, so the redraw
                // reads the new value.
                SettingsConfig.instance.isAutoSpeak = !SettingsConfig.instance.isAutoSpeak
                setupItem(
                    itemAutoSpeak,
                    getString(R.string.auto_speak),
                    isSwitchEnabled = true,
                    switchState = SettingsConfig.instance.isAutoSpeak,
                )
            }

            R.id.item_clear_history -> {
                AnalyticsHelper.instance.logEvent("settings_clear_history")
                // The toast appears on every tap, even when no new broadcast is sent because
                // historyClearSent is already true.
                Toast.makeText(this, getString(R.string.history_cleared), Toast.LENGTH_SHORT).show()
                if (!historyClearSent) {
                    // LocalBroadcastManager delivers only within this process, to receivers
                    // registered for the "msg_clear" action.
                    val intentMessage = Intent("msg_clear")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentMessage)
                    historyClearSent = true
                }
            }
        }
    }
}
