/*
 * Runs the home screen. A tap on translate sends the trimmed input and the language codes to
 * TranslateController, whose callback puts the result at the top of the list, in the database and,
 * depending on the settings, on the clipboard and into speech. The list is filled once per view
 * from TranslationManager; that callback arrives on the worker thread and passes the items to the
 * UI thread before touching the list. A local "msg_clear" broadcast empties both the list and the
 * stored history, and VpnHelper's state drives the security bar. Chosen languages and camera text
 * come back through onActivityResult, and onDestroyView releases the listeners, the receiver and
 * the speech engine.
 */
package com.lanlevio.translator.home.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.LanguagesConfig
import app.config.SettingsConfig
import app.database.TranslationManager
import app.database.history.HistoryItem
import app.helpers.AssetsHelper
import app.helpers.ClipHelper
import app.helpers.TtsHelper
import app.translate.TranslateController
import app.vpn.VpnHelper
import com.github.shadowsocks.bg.BaseService
import com.lanlevio.translator.base.ui.BaseAppCompatActivity
import com.lanlevio.translator.home.freetext.speech.R
import com.lanlevio.translator.home.ui.language.LanguagesActivity
import com.lanlevio.translator.ocr.ui.CameraActivity
import history.HistoryAdapter

/**
 * The home screen (nav_home): the chosen languages, the text to translate, the history of
 * translations and the security state.
 */
class HomeFragment : Fragment(), TranslateController.TranslateCallback, TranslationManager.Callback,
    VpnHelper.StateListener {

    private lateinit var tvSource: TextView
    private lateinit var tvTarget: TextView
    private lateinit var etInput: EditText
    private lateinit var securityView: ProgressBgView
    private lateinit var tvSecurity: TextView
    private lateinit var ttsHelper: TtsHelper
    private lateinit var adapter: HistoryAdapter
    private lateinit var translateController: TranslateController
    /**
     * This is the list handed to HistoryAdapter; it is changed only on the UI thread, and each
     * change is followed by notifyDataSetChanged.
     */
    private val items = ArrayList<HistoryItem>()
    // The translation in flight as it was sent: its text and the [language, country] of each side.
    private var sourceText = ""
    private var source = listOf<String>()
    private var target = listOf<String>()

    /**
     * The database clear is queued on TranslationManager's single worker, so it runs after any
     * insert queued before it and before any queued later, while the visible list empties at once.
     */
    private val clearReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            TranslationManager.instance.clearAsync()
            items.clear()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvSource = view.findViewById(R.id.tv_source)
        tvTarget = view.findViewById(R.id.tv_target)
        etInput = view.findViewById(R.id.et_input)
        securityView = view.findViewById(R.id.view_security)
        tvSecurity = view.findViewById(R.id.tv_security)
        val rvHistory = view.findViewById<RecyclerView>(R.id.rv_history)

        tvSource.setOnClickListener { openLanguages("src") }
        tvTarget.setOnClickListener { openLanguages("tgt") }
        view.findViewById<View>(R.id.btn_translate).setOnClickListener { translate() }
        view.findViewById<View>(R.id.btn_camera).setOnClickListener {
            startActivityForResult(Intent(requireContext(), CameraActivity::class.java), REQUEST_OCR)
        }

        // One TtsHelper serves both the history rows and the auto-speak in onTranslated, and it is
        // shut down together with the view.
        ttsHelper = TtsHelper(requireActivity())
        ttsHelper.startEngine()
        adapter = HistoryAdapter(requireActivity(), ttsHelper, rvHistory, items)
        rvHistory.layoutManager = LinearLayoutManager(requireContext())
        rvHistory.adapter = adapter
        translateController = TranslateController(requireActivity(), this)

        showLanguages()
        // This view is made inside MainActivity's setContentView, before its initData opens the
        // database, so the database is opened here first.
        TranslationManager.instance.refresh()
        // The results arrive through onItemsLoaded below.
        TranslationManager.instance.loadItems(this)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(clearReceiver, IntentFilter("msg_clear"))
        VpnHelper.getInstance().addCallback(this)
        // Applies the state VpnHelper already holds, so the bar is correct before any change is
        // reported.
        onStateChanged(VpnHelper.getInstance().state)
    }

    /**
     * Undoes each registration made in onViewCreated, so a destroyed view gets no VPN or clear
     * callbacks, and then frees the speech engine.
     */
    override fun onDestroyView() {
        VpnHelper.getInstance().removeCallback(this)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(clearReceiver)
        ttsHelper.shutdown()
        super.onDestroyView()
    }

    /**
     * type is "src" or "tgt" and tells LanguagesActivity which side to set; the choice is read
     * back from LanguagesConfig in onActivityResult, not from the result intent.
     */
    private fun openLanguages(type: String) {
        val intent = Intent(requireContext(), LanguagesActivity::class.java)
        intent.putExtra("lan_type", type)
        startActivityForResult(intent, REQUEST_LANGUAGE)
    }

    /** Each side shows its language's name from the language list, or its code if it has none. */
    private fun showLanguages() {
        val languages = AssetsHelper.instance.getLanguageItems()
        // codes is a [language, country] pair and both parts must match a list item, e.g. ["fr",
        // "FR"] shows "French", while a pair missing from the list shows only its language code.
        val nameOf = { codes: List<String> ->
            languages.find { it.lanCode == codes[0] && it.countryCode == codes[1] }?.language ?: codes[0]
        }
        tvSource.text = nameOf(LanguagesConfig.instance.sourceLanguages)
        tvTarget.text = nameOf(LanguagesConfig.instance.targetLanguages)
    }

    private fun translate() {
        val text = etInput.text.toString().trim()
        // Input of only spaces trims to empty, so nothing is sent and no progress dialog appears.
        if (text.isEmpty()) return
        // The text and both pairs are kept as they were sent, so the result is labelled with them
        // even if the user picks other languages before it returns.
        sourceText = text
        source = LanguagesConfig.instance.sourceLanguages
        target = LanguagesConfig.instance.targetLanguages
        (requireActivity() as BaseAppCompatActivity).showProgress()
        // Only the language codes go to the controller; the country codes are kept just for the
        // history item.
        translateController.translate(text, source[0], target[0])
    }

    override fun onTranslated(translated: String) {
        (requireActivity() as BaseAppCompatActivity).dismissProgress()
        // The item's time, taken here, becomes the string deleteItem later matches rows by, and it
        // is also passed to speak.
        val item = HistoryItem(source[0], source[1], sourceText, target[0], target[1], translated,
            System.currentTimeMillis(), false)
        // Only the newest translation is shown open and large.
        items.forEach { it.isFavorite = false }
        item.isFavorite = true
        items.add(0, item)
        adapter.notifyDataSetChanged()
        // Scrolls to the new top row so the newest result is in view.
        adapter.recyclerView.scrollToPosition(0)
        // This is written on the worker thread; the list already shows the item.
        TranslationManager.instance.insertItem(item)
        if (SettingsConfig.instance.isAutoCopy) {
            ClipHelper.instance.copyText(translated)
        }
        if (SettingsConfig.instance.isAutoSpeak) {
            // Spoken in the target language code of the pair that was sent.
            ttsHelper.speak(target[0], translated, item.time.toString())
        }
    }

    /**
     * Only dismisses the progress dialog and shows a toast; nothing is added to the list or the
     * database.
     */
    override fun onFailure() {
        (requireActivity() as BaseAppCompatActivity).dismissProgress()
        Toast.makeText(requireContext(), getString(R.string.translate_failed), Toast.LENGTH_SHORT).show()
    }

    // Called on the database's worker thread.
    override fun onItemsLoaded(items: ArrayList<HistoryItem>) {
        // Sorted on the worker thread, newest first, e.g. stored times 1000, 3000, 2000 are shown
        // as 3000, 2000, 1000.
        items.sortByDescending { it.time }
        // activity is null once the fragment is detached, and then the loaded items are dropped.
        activity?.runOnUiThread {
            // Appended to whatever the list already holds, on the UI thread where the adapter
            // reads it.
            this.items.addAll(items)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onStateChanged(state: BaseService.State) {
        // Every state except Connected shows an empty bar; the label is the enum constant's name,
        // e.g. "Stopped".
        val connected = state == BaseService.State.Connected
        securityView.setProgress(if (connected) 100 else 0)
        tvSecurity.text = state.name
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1 is acted on; RESULT_OK (-1) and RESULT_CANCELED (0) are both ignored.
        if (resultCode != 1) return
        if (requestCode == REQUEST_LANGUAGE) {
            // The new choice is already stored in LanguagesConfig, so it only needs to be read
            // again.
            showLanguages()
        } else if (requestCode == REQUEST_OCR) {
            val text = data?.getStringExtra("key_ocr_result")
            // A null or empty OCR result keeps the current input; any other text replaces it
            // unchanged.
            if (!text.isNullOrEmpty()) etInput.setText(text)
        }
    }

    /**
     * These request codes tell the two started activities' results apart in onActivityResult.
     */
    companion object {
        private const val REQUEST_LANGUAGE = 1
        private const val REQUEST_OCR = 2
    }
}
