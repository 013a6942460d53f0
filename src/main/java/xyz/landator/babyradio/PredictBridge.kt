package xyz.landator.babyradio

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface

/** 供 predict.html 调用的 JS 桥。 */
class PredictBridge(private val act: Activity) {

    // 在 UI 线程打开 BabyFaceActivity
    @JavascriptInterface
    fun openBabyFace() {
        // JavascriptInterface calls arrive on a WebView background thread, so startActivity is
        // posted to the UI thread.
        act.runOnUiThread { act.startActivity(Intent(act, BabyFaceActivity::class.java)) }
    }
}
