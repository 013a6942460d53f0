/*
 * Every page extends this activity, which sets up the data layer and page transition on create and
 * hides the system bars each time the window gains focus. Focus is the trigger because a swipe can
 * bring the bars back. After each setContentView, onContentChanged reattaches an inset listener
 * that pads the root view to clear the bars.
 */
package xyz.landator.babyradio

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

open class BaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)              // 初始化数据层
        pageTransition(this)           // 页面切换动画
    }

    // 沉浸式：可被子类覆盖
    protected open fun applyImmersive() {
        // The translucent flags are cleared first so the transparent bar colors below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                          WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // 让内容延伸进刘海/打孔区（短边模式）
        if (Build.VERSION.SDK_INT >= 28)
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        // On API 30 and up, the insets controller hides both bars and the method returns early, so
        // the legacy flags below only run on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            return
        }
        // API30 以下退回旧标志（全屏 + 隐藏导航栏，粘性沉浸）
        @Suppress("DEPRECATION") window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
             View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /** 只给“根布局”加 insets 内边距（不搬运 decorView） */
    private fun applyInsetsPadding() {
        // This only works after setContentView, and returns silently when the content frame or its
        // first child does not exist yet.
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        val root = content.getChildAt(0) ?: return
        root.setOnApplyWindowInsetsListener { v, insets ->
            var top = 0; var bottom = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sb = insets.getInsets(WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout())
                val nb = insets.getInsets(WindowInsets.Type.navigationBars())
                // Top takes the larger of the status-bar/cutout top and the navigation-bar top.
                // Below API 30 both values stay 0, so the existing padding is left unchanged.
                top = maxOf(sb.top, nb.top); bottom = nb.bottom
            }
            // 只往 max(现有, 系统) 抬，绝不变小
            v.setPadding(v.paddingLeft, maxOf(v.paddingTop, top), v.paddingRight, maxOf(v.paddingBottom, bottom))
            insets
        }
        root.requestApplyInsets()
    }

    override fun onContentChanged() { super.onContentChanged(); applyInsetsPadding() }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersive()
    }
}
