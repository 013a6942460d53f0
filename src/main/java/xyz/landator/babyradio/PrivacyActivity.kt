/*
 * Shows the bundled privacy page from the app's assets in a full-screen WebView, with no browser
 * toolbar or link handling.
 */
package xyz.landator.babyradio

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView

/**
 * 内嵌隐私政策页（assets/privacy.html）。
 */
class PrivacyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wv = WebView(this).apply {
            // Decodes the page's Chinese text correctly when the HTML does not declare its own
            // charset.
            settings.defaultTextEncodingName = "utf-8"
            settings.allowFileAccess = true
            setBackgroundColor(C.BG)
            isVerticalScrollBarEnabled = true
        }
        setContentView(wv, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        wv.loadUrl("file:///android_asset/privacy.html")
    }
}
