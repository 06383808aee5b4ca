/*
 * Shows a web page, whose address comes from a string resource, inside a WebView, with a progress
 * bar that is hidden once loading finishes. initViews binds the two views, and initData then
 * attaches the page client and starts the load. The back key steps back through the WebView's
 * history before the activity's own back handling runs, and the toolbar's up arrow closes the
 * screen.
 */
package com.lanlevio.translator.policy

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.lanlevio.translator.base.ui.BaseAppCompatActivity
import com.lanlevio.translator.home.freetext.speech.R

class PrivacyPolicyActivity : BaseAppCompatActivity() {
    private lateinit var pb: ProgressBar
    private lateinit var webView: WebView

    /**
     * Reads both lateinit views, so initViews must run before this or the property access throws.
     */
    override fun initData() {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // The bar is only ever hidden, so once the first page finishes it stays gone for
                // any later navigation.
                if (pb.visibility == View.VISIBLE) {
                    pb.visibility = View.GONE
                }
                super.onPageFinished(view, url)
            }

            // Defers to the default client, which returns false, so link taps load inside this
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView.loadUrl(getString(R.string.policy_address))
    }

    override fun initViews() {
        pb = findViewById(R.id.pb)
        webView = findViewById(R.id.web)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.title = getString(R.string.menu_privacy_policy)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_policy
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through earlier pages first; the default back handling runs only once no
            // earlier page is left.
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
