/*
 * Hosts a page from the app assets in a full-screen WebView with JavaScript and DOM storage on, an
 * optional object exposed to the page as BabyRadio, and a floating back button. Subclasses choose
 * the asset and colours through the open properties, which onCreate reads, so their values must be
 * ready at construction. http and https links open outside the app, back walks page history before
 * closing, and scrolling fades the button. onDestroy detaches and destroys the WebView.
 */
package xyz.landator.babyradio

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

/** H5 页面容器（加载 assets 中的 H5 页面） */
abstract class H5Activity : BaseActivity() {

    protected abstract val h5Asset: String
    /** 注入给 H5 的 JS 桥（名为 BabyRadio）；为 null 不注入 */
    protected open val jsBridge: Any? = null
    /** 根布局背景色 */
    protected open val heroBg = 0xFFFF8E7E.toInt()
    /** webview 背景色 */
    protected open val bodyBg = 0xFFF3ECE7.toInt()
    /** 返回按钮顶部边距（dp） */
    protected open val backTopDp = 58

    private var web: WebView? = null
    private var backBtn: ImageView? = null
    // 返回按钮当前是否显示
    private var backShown = true

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this).apply {
            setBackgroundColor(bodyBg)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            jsBridge?.let { addJavascriptInterface(it, "BabyRadio") }
            webViewClient = object : WebViewClient() {
                // http(s) 链接交给系统打开
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    if (uri.scheme == "http" || uri.scheme == "https") {
                        // If no app can handle the link, the exception is dropped, but the link
                        // still counts as handled.
                        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                        return true
                    }
                    // Other schemes, such as asset file links, load inside the WebView.
                    return false
                }
            }
            loadUrl("file:///android_asset/$h5Asset")
        }
        web = webView

        // 返回按钮：白色圆形底 + 半透明
        val back = navBack(this).apply {
            // A 999 dp corner radius makes the background fully round at any button size.
            background = ripple(roundBgPx(Color.WHITE, dpPx(this, 999)), 0x24000000)
            alpha = 0.6f
        }
        backBtn = back
        val root = FrameLayout(this).apply {
            setBackgroundColor(heroBg)
            addView(webView, FrameLayout.LayoutParams(-1, -1))
            addView(back, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                leftMargin = dpPx(this@H5Activity, 14)
                topMargin = dpPx(this@H5Activity, backTopDp)
            })
        }
        setContentView(root)
        // 清掉系统 insets 留下的 padding
        root.setOnApplyWindowInsetsListener { rv, insets ->
            rv.setPadding(0, 0, 0, 0)
            insets
        }

        // 下滑隐藏返回按钮，上滑或回到顶部时显示
        webView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            val showBtn = scrollY == 0 || scrollY <= oldScrollY
            // Animates only on a change, so repeated scroll events in one direction do not restart
            // the animation.
            if (showBtn != backShown) {
                backShown = showBtn
                back.animate().alpha(if (showBtn) 0.6f else 0f)
                    .translationY(if (showBtn) 0f else -dpPx(back, 10).toFloat())
                    .setDuration(180).start()
            }
        }
    }

    @Suppress("MissingSuperCall")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val w = web
        // Goes back in page history first and leaves the activity only when there is none.
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Detached from its parent before destroy so the view tree no longer holds it.
        web?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        web = null
        backBtn = null
        super.onDestroy()
    }
}
