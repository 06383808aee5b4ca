/*
 * Lets the user pick the source or target language. initData reads "lan_type" from the intent,
 * loads the language items, marks the one matching the stored code pair, and shows them in a list
 * whose search box drives the adapter's Filter. Tapping a row saves the choice to LanguagesConfig,
 * refreshes the checkmarks and finishes with result 1 after 300 ms. A banner callback is
 * registered when the ad loads and removed in onDestroy.
 */
package com.lanlevio.translator.home.ui.language

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.multiple.AdPosition
import app.ads.multiple.BannerAdHelper
import app.analytics.AnalyticsHelper
import app.config.LanguagesConfig
import app.database.history.LanguageInfo
import app.helpers.AssetsHelper
import app.logging.AppLogger
import com.lanlevio.translator.base.ui.BaseAppCompatActivity
import com.lanlevio.translator.home.freetext.speech.R

class LanguagesActivity : BaseAppCompatActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_language_list
    }

    private lateinit var listLan: RecyclerView
    /**
     * Not private because LanguageAdLoadListener places the banner into this layout.
     */
    lateinit var layoutAd: LinearLayout
    private lateinit var etInput: EditText
    private lateinit var imgSearch: ImageView
    private val languages: ArrayList<LanguageInfo> = ArrayList()
    /**
     * "src" selects the source list and setSource; any other non-empty extra is treated as the
     * target side.
     */
    private var languageType = "src"
    /**
     * Lazy, so one listener instance is registered with BannerAdHelper for this screen.
     */
    private val adListener: LanguageAdLoadListener by lazy {
        LanguageAdLoadListener(this)
    }

    override fun initViews() {
        listLan = findViewById(R.id.list_languages)
        layoutAd = findViewById(R.id.layout_ad)
        etInput = findViewById(R.id.et_input)
        imgSearch = findViewById(R.id.img_search)
        imgSearch.setOnClickListener {
            onSearchClick(it)
        }
    }

    /**
     * Makes sure the search analytics event is logged at most once per activity instance.
     */
    private var searching = false
    private fun onSearchClick(view: View) {
        // Focus is taken before showKeyboard, because showSoftInput acts on the view that has
        // focus.
        etInput.isFocusable = true
        etInput.isFocusableInTouchMode = true
        etInput.requestFocus()
        showKeyboard()
    }

    override fun initData() {
        val extra = getIntent().getStringExtra("lan_type")
        // A missing or empty extra keeps the default "src".
        if (extra?.isNotEmpty() == true) {
            languageType = extra
        }
        AppLogger.logInfo("extra: $extra")
        val lans: Collection<LanguageInfo> = if (languageType == "src") {
            AssetsHelper.instance.getLanguageItems()
        } else {
            // The target list drops the "auto" entry, so it cannot be chosen as a target.
            AssetsHelper.instance.getLanguageItems().filter { it.lanCode != "auto" }
        }
        // lCode is read as [language code, country code], so it must hold at least two elements.
        val lCode = if (languageType == "src") {
            LanguagesConfig.instance.sourceLanguages
        } else {
            LanguagesConfig.instance.targetLanguages
        }
        languages.addAll(lans)
        var selectPos = 0
        // Each entry's isSelected is reset from the stored pair. If no entry matches, selectPos
        // stays 0 and nothing is checked. If several match, all are checked and the last index is
        // scrolled to.
        for (index in 0..languages.size - 1) {
            if (languages[index].lanCode == lCode[0] && languages[index].countryCode == lCode[1]) {
                languages[index].isSelected = true
                selectPos = index
            } else {
                languages[index].isSelected = false
            }
        }

        val adapter = LanguageAdapter(languages, this)
        listLan.adapter = adapter
        // This layout manager reports that it cannot scroll vertically.
        listLan.layoutManager = MyLinearLayoutManager(this)
        listLan.scrollToPosition(selectPos)
        listLan.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        loadAd()

        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every text change runs the filter again. An empty string restores the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!searching) {
                    AnalyticsHelper.instance.logEvent("switch_language_search")
                    searching = true
                }
                if (s != null)
                    adapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    private fun loadAd() {
        // The callback is registered first, so a preload started below can still report to
        // adListener. Only when showAd returns false is a preload started.
        BannerAdHelper.instance.registerCallback(AdPosition.BANNER_LANGUAGES, callback = adListener)
        if (!BannerAdHelper.instance.showAd(layoutAd, AdPosition.BANNER_LANGUAGES)) {
            BannerAdHelper.instance.preloadAd(this, AdPosition.BANNER_LANGUAGES)
        }
    }

    private fun showKeyboard() {
        val imm = (etInput.context.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        imm.showSoftInput(etInput, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.title = getString(R.string.select_language)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Removes the callback so the helper no longer calls the listener tied to this finished
        // activity.
        BannerAdHelper.instance.removeCallback(AdPosition.BANNER_LANGUAGES)
        super.onDestroy()
    }

    class MyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean {
            return false;
        }
    }

    /**
     * allLanguages is the activity's own list object, so isSelected changes made here are seen by
     * the activity too. filterList holds whatever the filter last published.
     */
    class LanguageAdapter(private val allLanguages: ArrayList<LanguageInfo>, private val activity: LanguagesActivity) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>(), Filterable {
        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * The list is built here on the filter's worker thread, and publishResults swaps it
                 * in on the main thread before refreshing. Empty text restores the full list
                 * instance. Any other text keeps entries whose name contains it, ignoring case.
                 */
                override fun performFiltering(charSequence: CharSequence): FilterResults {
                    val text = charSequence.toString();
                    val filtered = if (text.isEmpty()) {
                        allLanguages
                    } else {
                        val list: ArrayList<LanguageInfo> = arrayListOf()
                        allLanguages.forEach {
                            if (it.language.contains(text, ignoreCase = true)) {
                                list.add(it)
                            }
                        }
                        list
                    }
                    return FilterResults().also { it.values = filtered }
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                    // performFiltering always stores an ArrayList in values, so this cast holds.
                    filterList = filterResults.values as ArrayList<LanguageInfo>
                    notifyDataSetChanged()
                }

            }
        }

        /**
         * Starts as the full list, the same instance as allLanguages, until the first filter
         * result replaces it.
         */
        private var filterList = allLanguages

        class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(R.id.tv_name)
            val icon: ImageView = itemView.findViewById(R.id.img_icon)
            val checked: ImageView = itemView.findViewById(R.id.img_checked)
        }

        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            // Skips positions beyond the current list, which can shrink when a filter result is
            // published.
            if (position >= filterList.size)
                return
            val languageItem = filterList[position]
            if (languageItem.isSelected) {
                holder.checked.visibility = View.VISIBLE
            } else {
                holder.checked.visibility = View.INVISIBLE
            }
            // Looks up the flag drawable by the resource name stored in the item.
            val resId = activity.resources.getIdentifier(languageItem.flag, "drawable", activity.packageName)
            holder.icon.setImageResource(resId)
            holder.title.text = languageItem.language
            // The listener is set again on each bind, so a recycled row always reports the item it
            // now shows.
            holder.itemView.setOnClickListener {
                onItemClick(languageItem, it)
            }
        }

        private fun onItemClick(languageItem: LanguageInfo, view: View) {
            AnalyticsHelper.instance.logEvent("switch_language_click")
            languageItem.isSelected = true
            // Clears isSelected on every other entry of the list currently shown.
            for (index in 0..filterList.size - 1) {
                if (filterList[index] != languageItem) {
                    filterList[index].isSelected = false
                }
            }
            // The nested adapter reads the activity's private languageType to decide which side to
            // save.
            if (activity.languageType == "src") {
                LanguagesConfig.instance.setSource(languageItem.lanCode, languageItem.countryCode)
            } else {
                LanguagesConfig.instance.setTarget(languageItem.lanCode, languageItem.countryCode)
            }
            notifyDataSetChanged()
            // The 300 ms delay lets the refreshed checkmark appear before the screen closes. The
            // Handler uses the looper of the click thread.
            Handler().postDelayed({
                this@LanguageAdapter.finishWithResult()
            }, 300)
        }

        private fun finishWithResult() {
            // Result code 1 is set only on this path. Leaving through the home button finishes
            // without setting it.
            activity.setResult(1)
            activity.finish()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_language, parent, false)
            return LanguageViewHolder(view)
        }

        /**
         * The count follows filterList, so it changes with each published filter result.
         */
        override fun getItemCount() = filterList.size

    }
}
