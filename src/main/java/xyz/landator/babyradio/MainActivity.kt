/*
 * Runs the app's main screen: a scrollable native home page plus two resident WebViews (an
 * encyclopedia page and a blind-box page) stacked in one frame, with a bottom bar that switches
 * between them by visibility only. Startup first redirects to the recording screen while a
 * recording is running, or to onboarding until privacy, onboarding and a due date are recorded.
 * render rebuilds the whole home page from Store data on every refresh. The status bar colour
 * follows the current tab. After the app returns from the background, the clipboard is checked for
 * a share code, which receivePickup queries and imports; ImportActivity also uses receivePickup.
 */
package xyz.landator.babyradio

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** 首页：原生首页（标题/孕周卡/成员条/录音按钮/打卡/最近声音）+ 底部导航（首页 / 百科 WebView / 盲盒 WebView）。
 *  两个 WebView 常驻，切换页签只改可见性。 */
class MainActivity : BaseActivity() {
    /**
     * Single child of homeScroll; render empties and refills it, so every home-page view lives
     * here.
     */
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    private var encWeb: WebView? = null          // 百科 WebView

    private var boxWeb: WebView? = null          // 盲盒 WebView
    private var curTab = 0                      // 0=首页 1=百科 2=盲盒
    private var navItems: List<Pair<LinearLayout, Array<View>>> = emptyList()  // 每项：[图标, 文字]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this); Store.syncMemberFields()
        // Checked before any layout is built, so while recording nothing else of this screen is
        // created and the user lands on the recording screen.
        if (RecordingService.isRunning()) {
            startActivity(Intent(this, RecordActivity::class.java)); finish(); return
        }
        val s = Store.settings()
        // Any of the three missing (false, or an empty dueKey) sends the user to onboarding; the
        // early return leaves root uninitialized, which is why onResume checks it.
        if (!s.optBoolean("agreedPrivacy") || !s.optBoolean("onboarded") || s.optString("dueKey").isEmpty()) {
            startActivity(Intent(this, OnboardActivity::class.java)); finish(); return
        }

        // 首页 = 一整页滚动容器（带回弹），所有原生内容都放在 root 里一起滚动
        homeScroll = DampScrollView(this).apply {
            // homeScroll owns the single root column, so the title, card, member strip, check-in
            // and recent list all scroll together.
            setBackgroundColor(C.BG)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL; setBackgroundColor(C.BG)
                root = this
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // 内容区：三个页签叠放，切换用 visibility
        contentFrame = FrameLayout(this).apply {
            // homeScroll is added first; the WebViews are later inserted at index 0 beneath it,
            // which makes homeScroll the top layer.
            setBackgroundColor(C.BG)
            addView(homeScroll, FrameLayout.LayoutParams(-1, -1))
        }

        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(C.BG) }
        // Height 0 with weight 1 lets the content frame take all space above the divider and nav
        // bar.
        wrap.addView(contentFrame, LinearLayout.LayoutParams(-1, 0, 1f))
        wrap.addView(View(this).apply { setBackgroundColor(0xFFEBEBEB.toInt()) }, LinearLayout.LayoutParams(-1, dpPx(1)))
        // buildBottomNav must run before showTab(0), because showTab colours the entries in
        // navItems.
        wrap.addView(buildBottomNav())
        setContentView(wrap)

        setupSystemBars()
        // Both WebViews are created and start loading at once, so switching tabs later never waits
        // for a page load; contentFrame must already exist because they add themselves to it.
        ensureEncWeb(); ensureBoxWeb()
        // Resulting stacking order in contentFrame, bottom to top: boxWeb, encWeb, homeScroll.
        showTab(0)
        render()
    }

    /**
     * The running status-bar colour animation, kept so a fast tab switch can cancel it before
     * starting the next one.
     */
    private var barAnim: ValueAnimator? = null
    /**
     * False until the first status-bar colour is applied; the first colour is set without
     * animation.
     */
    private var barInited = false
    /** 沉浸：清除半透明标志、导航栏透明并隐藏、允许绘制到刘海区；状态栏颜色与图标深浅随页签。 */
    private fun setupSystemBars() {
        // Translucent flags would tint the bars on top of the colours set here, so they are
        // cleared before the bar colours are applied.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.navigationBarColor = Color.TRANSPARENT
        // API 28+ only: lets content draw into the display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= 28) window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
        // 内容铺到系统栏下面
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.hide(WindowInsets.Type.navigationBars())  // 隐藏底部导航栏
        } else {
            // Pre-API-30 path: layout flags draw content under the bars, and IMMERSIVE_STICKY
            // brings the hidden navigation bar back only briefly after a swipe.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        applyStatusBarForTab(curTab)
    }
    /** 状态栏底色按页签（首页/百科/盲盒）设置：首次直接设色，之后 240ms 渐变。 */
    private fun applyStatusBarForTab(tab: Int) {
        // Target colour per tab: 1 and 2 use the background colours their WebViews are created
        // with, so the bar blends with the page; any other value falls back to the home colour.
        val target = when (tab) { 1 -> 0xFFFAF6EE.toInt(); 2 -> 0xFFFF8E7E.toInt(); else -> C.BG }
        // 图标深浅：盲盒页用浅色图标，其它页用深色图标
        val dvr = window.decorView
        // Clearing LIGHT_STATUS_BAR gives white status icons on the blind-box background; every
        // other tab sets it for dark icons.
        dvr.systemUiVisibility = if (tab == 2) dvr.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            else dvr.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (!barInited) { barInited = true; window.statusBarColor = target; return }
        // Icon brightness is already applied above, so returning here skips only a pointless
        // animation when the colour is unchanged.
        if (window.statusBarColor == target) return
        // Cancelling first keeps two animators from writing statusBarColor at once; the new one
        // starts from whatever colour the cancelled one reached.
        barAnim?.cancel()
        // Example: switching from tab 0 to tab 2 blends the bar from the home colour to 0xFFFF8E7E
        // over 240 ms, writing each interpolated ARGB value on every frame.
        barAnim = ValueAnimator.ofObject(ArgbEvaluator(),
            window.statusBarColor, target).apply {
            duration = 240
            addUpdateListener { window.statusBarColor = it.animatedValue as Int }
            start()
        }
    }

    private lateinit var homeScroll: DampScrollView   // 首页滚动容器

    private lateinit var contentFrame: FrameLayout
    private var navBar: LinearLayout? = null

    private fun ensureEncWeb() {   // 百科 WebView（只建一次）
        if (encWeb != null) return
        encWeb = WebView(this).apply {
            setBackgroundColor(0xFFFAF6EE.toInt())
            // The encyclopedia page needs JavaScript for its bridge and DOM storage for its own
            // state.
            settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            // The page reaches EncBridge.openArticle under the name BabyRadio; the blind-box
            // WebView uses the same name for a different bridge.
            addJavascriptInterface(EncBridge(), "BabyRadio")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val u = request.url
                    if (u.scheme != "http" && u.scheme != "https") return false
                    // 外链交给系统浏览器
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    // http/https links open in an external app and the WebView stays on its page;
                    // a missing handler throws, and the catch silently ignores that.
                    return true
                }
            }
            loadUrl("file:///android_asset/encyclopedia.html")
            // Index 0 puts it beneath homeScroll, so tab 0 still covers it while it stays VISIBLE.
            contentFrame.addView(this, 0, FrameLayout.LayoutParams(-1, -1))   // 放在最底层，靠可见性切换
        }
    }
    private fun ensureBoxWeb() {   // 盲盒 WebView（只建一次）
        if (boxWeb != null) return
        boxWeb = WebView(this).apply {
            setBackgroundColor(0xFFFF8E7E.toInt())
            settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            // Same setup as the encyclopedia WebView, but the BabyRadio name is bound to
            // PredictBridge, which receives this activity.
            addJavascriptInterface(PredictBridge(this@MainActivity), "BabyRadio")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val u = request.url
                    if (u.scheme != "http" && u.scheme != "https") return false
                    // 外链交给系统浏览器
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    return true
                }
            }
            loadUrl("file:///android_asset/predict.html")
            // Inserted at index 0 after encWeb, so it ends up at the very bottom; its visibility
            // is never changed, and it shows only when both layers above it are GONE.
            contentFrame.addView(this, 0, FrameLayout.LayoutParams(-1, -1))   // 放在最底层，靠可见性切换
        }
    }

    /** 底部 3 项（首页/百科/盲盒）。选中项珊瑚色 + 中等字重。 */
    private fun buildBottomNav(): View {
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE); setPadding(dpPx(6), dpPx(6), dpPx(6), dpPx(6))
        }
        val data = listOf(Triple(R.drawable.ic_home, "首页", 0), Triple(R.drawable.ic_book, "百科", 1),
            Triple(R.drawable.ic_gift, "盲盒", 2))
        // Each entry pairs the clickable column with [icon, label]; showTab casts index 0 to
        // ImageView and index 1 to TextView, so this order must hold.
        val items = mutableListOf<Pair<LinearLayout, Array<View>>>()
        for ((resId, title, tab) in data) {
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // The captured tab index is the position showTab compares against navItems, so
                // entry order in data must match tab numbers 0, 1, 2.
                setOnClickListener { showTab(tab) }
            }
            val ic = iconIv(this, resId, 24, C.INK)
            val tv = label(this, title, 10f, C.INK).apply { gravity = Gravity.CENTER; setPadding(0, dpPx(2), 0, 0) }
            col.addView(ic); col.addView(tv); bar.addView(col)
            items.add(col to arrayOf<View>(ic, tv))
        }
        // navItems is replaced, not appended, so building the bar twice would not duplicate
        // highlight entries.
        navItems = items; navBar = bar; return bar
    }

    private fun showTab(tab: Int) {   // 0=首页 1=百科 2=盲盒：三页叠放，按可见性切换
        // curTab drives onBackPressed and applyImmersive, so it is stored before anything else.
        curTab = tab
        // GONE on tabs 1 and 2 uncovers the WebViews beneath.
        homeScroll.visibility = if (tab == 0) View.VISIBLE else View.GONE
        // The ensure calls are no-ops once created, since onCreate already built both.
        if (tab == 1) ensureEncWeb()
        if (tab == 2) ensureBoxWeb()
        // encWeb stays VISIBLE on tab 0 (covered by homeScroll) and tab 1 (on top), and is hidden
        // only on tab 2 to uncover boxWeb. Example: tab 2 → homeScroll GONE, encWeb GONE, boxWeb
        // shows.
        encWeb?.visibility = if (tab == 2) View.GONE else View.VISIBLE
        for ((i, pair) in navItems.withIndex()) {
            val (_, vs) = pair
            val sel = i == tab
            // Selected entry gets coral; the others the ink colour; the label also switches to the
            // medium typeface when selected.
            val c = if (sel) C.CORAL else C.INK
            (vs[0] as ImageView).setColorFilter(c)
            (vs[1] as TextView).setTextColor(c); (vs[1] as TextView).typeface = if (sel) AppFont.med else null
        }
        applyStatusBarForTab(tab)
    }

    /**
     * Called from BaseActivity; routing it here keeps the per-tab colour and icon brightness
     * rather than one fixed style.
     */
    override fun applyImmersive() { applyStatusBarForTab(curTab) }   // 按当前页签重设状态栏

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the visible WebView's history; only when it has none does the activity
        // handle back.
        if (curTab == 1 && encWeb?.canGoBack() == true) { encWeb?.goBack(); return }
        if (curTab == 2 && boxWeb?.canGoBack() == true) { boxWeb?.goBack(); return }
        super.onBackPressed()
    }
    override fun onDestroy() {
        // Each WebView is detached from contentFrame before destroy().
        encWeb?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        boxWeb?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        encWeb = null; boxWeb = null; super.onDestroy()
    }
    override fun onResume() {
        super.onResume()
        // Also checked on every resume, so returning here while a recording runs goes straight
        // back to the recording screen.
        if (RecordingService.isRunning()) { startActivity(Intent(this, RecordActivity::class.java)); finish(); return }
        // Rebuilds the home page so changes made in other screens appear; skipped if onCreate
        // redirected before creating root.
        if (::root.isInitialized) render()   // 回到首页时刷新内容
    }
    private var backFromBackground = false   // 用户真的离开过（onStop）再回来，才查剪贴板
    /**
     * Clipboard reads are done here, once the window has focus, rather than in onResume.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 剪贴板要在窗口拿到焦点后才能读取，所以在这里查
        if (hasFocus && backFromBackground && !isFinishing && !isDestroyed && ::root.isInitialized) {
            // Reset before checking, so later focus changes (dialogs closing, for example) do not
            // re-read the clipboard until another onStop.
            backFromBackground = false
            checkPickupClipboard()
        }
    }
    /**
     * Marks a real trip to the background; the first launch never sets it, so the clipboard is not
     * checked at startup.
     */
    override fun onStop() { super.onStop(); backFromBackground = true }
    /** 取件：读剪贴板里的口令 → 查询口令 → 确认后导入。 */
    private fun checkPickupClipboard() {
        if (isFinishing || isDestroyed) return
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: return
            if (clip.itemCount == 0) return
            val text = clip.getItemAt(0).coerceToText(this)?.toString() ?: return
            // Text without a recognisable code ends the check quietly.
            val code = extractPickupCode(text) ?: return
            if (myPickupCode(code)) return                 // 自己的口令，不当取件处理
            if (pickupHandled(code)) return                // 同一口令只处理一次
            // Marked before the query runs, so a failed or cancelled pickup is not retried
            // automatically on the next return.
            markPickupHandled(code)
            // Network work happens inside receivePickup on its own thread; the catch covers only
            // exceptions raised on this thread.
            receivePickup(code, ::toastThrottled)
        } catch (_: Exception) {}
    }
    private var lastThrottleKey = ""; private var lastThrottleAt = 0L
    private fun toastThrottled(key: String, msg: String) {  // 同口令 60s 内只提示一次
        // Same key within 60 000 ms is dropped. Example: code A at t=0 shows, A at t=30 s is
        // silent, A at t=61 s shows; a different code shows immediately and becomes the new key.
        if (key == lastThrottleKey && System.currentTimeMillis() - lastThrottleAt < 60_000) return
        lastThrottleKey = key; lastThrottleAt = System.currentTimeMillis()
        toast(this, msg)
    }

    /** 成员头像：选中时用成员色粗描边并放大，未选中用淡灰细描边。 */
    private fun avatarView(avatarId: String, colorHex: String, sizeDp: Int, cur: Boolean): View {
        // An unparsable colour string falls back to white instead of throwing.
        val tc = try { Color.parseColor(colorHex) } catch (_: Exception) { Color.WHITE }
        // The selected avatar gets a border in the member's colour with width 4; unselected ones
        // get a faint translucent border with width 2.
        val inner = avatarIv(this, avatarId, sizeDp, if (cur) tc else 0x1FA3938C, if (cur) 4 else 2)
        if (cur) { inner.scaleX = 1.06f; inner.scaleY = 1.06f }
        return FrameLayout(this).apply {
            // The 4dp padding and disabled clipping leave room for the 1.06 scale-up so the
            // enlarged border is not cut off.
            clipChildren = false; clipToPadding = false; setPadding(dpPx(4), dpPx(4), dpPx(4), dpPx(4))
            addView(inner, FrameLayout.LayoutParams(dpPx(sizeDp), dpPx(sizeDp), Gravity.CENTER))
        }
    }

    private fun render() {
        // Full rebuild: every section below is recreated from current Store data, so no view
        // references survive a call.
        root.removeAllViews()

        // —— 顶部：宝宝电台 + 设置 ——
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dpPx(20), dpPx(13), dpPx(20), dpPx(8))
            addView(label(this@MainActivity, "宝宝", 20f, C.INK, true))
            addView(label(this@MainActivity, "电台", 20f, C.DEEP, true))
            addView(View(this@MainActivity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(TextView(this@MainActivity).apply {
                text = "⚙"; textSize = 20f
                setOnClickListener { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
            })
        })

        // gestInfo supplies born, weekText, remainText and tip for the card below.
        val gest = gestInfo()

        // —— 孕周卡：渐变底 + 装饰圆 + 星光 ——
        val gestCard = FrameLayout(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFFB8A6E.toInt(), 0xFFEF6B62.toInt(), 0xFFDE546E.toInt())).apply { cornerRadius = dpPx(22).toFloat() }
            // Clips to the rounded gradient, so decoration circles pushed past the edge by
            // negative offsets are cut at the corners.
            clipToOutline = true
        }
        gestCard.addView(deco(this, 128, 0x30FFFFFF, Gravity.END or Gravity.TOP, 30, -42))
        gestCard.addView(deco(this, 72, 0x1CFFFFFF, Gravity.END or Gravity.TOP, -14, 40))
        gestCard.addView(deco(this, 22, 0x36FFFFFF, Gravity.END or Gravity.BOTTOM, 104, -14))
        sparkle(gestCard, this, "✦", 14f, 0x8CFFFFFF.toInt(), Gravity.TOP or Gravity.START, 150, 12)
        sparkle(gestCard, this, "✧", 10f, 0x66FFFFFF, Gravity.END or Gravity.BOTTOM, 60, 34)
        sparkle(gestCard, this, "✦", 9f, 0x59FFFFFF, Gravity.END or Gravity.CENTER_VERTICAL, -8, -46)
        gestCard.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dpPx(20), dpPx(18), dpPx(20), dpPx(18))
            if (gest.born) addView(label(this@MainActivity, "已出生", 11f, Color.WHITE).apply {
                background = roundBgPx(0x40FFFFFF, dpPx(20)); setPadding(dpPx(10), dpPx(2), dpPx(10), dpPx(2))
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dpPx(6) }
            })
            addView(label(this@MainActivity, gest.weekText, 24f, Color.WHITE, true))
            addView(label(this@MainActivity, gest.remainText, 14f, 0xF2FFFFFF.toInt()))
            addView(label(this@MainActivity, gest.tip, 13f, 0xF2FFFFFF.toInt()).apply { setPadding(0, dpPx(10), 0, 0) })
        }, FrameLayout.LayoutParams(-1, -2))
        root.addView(LinearLayout(this@MainActivity).apply {
            setPadding(dpPx(16), dpPx(8), dpPx(16), 0); addView(gestCard, LinearLayout.LayoutParams(-1, -2))
            // 点卡片 → 引导页
            setOnClickListener { startActivity(Intent(this@MainActivity, GuideActivity::class.java)) }
        })

        // —— 成员条（点头像切换说话人；+ 号添加）——
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; setPadding(dpPx(16), dpPx(14), 0, 0)
            val row = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // The stored memberId marks which avatar is drawn selected; an id matching no member
            // leaves none selected.
            val cur = Store.settings().optString("memberId")
            val arr = Store.members()
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                val col = LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dpPx(2), 0, dpPx(2), 0)
                    // Missing avatarId or color fall back to "star" and #FF8A7A, the same defaults
                    // recRow uses.
                    addView(avatarView(m.optString("avatarId", "star"), m.optString("color", "#FF8A7A"), 48, m.optString("id") == cur))
                    addView(label(this@MainActivity, m.optString("name"), 11f, C.MUT).apply { gravity = Gravity.CENTER })
                    setOnClickListener {
                        // Saving the member, then re-rendering, moves the selected-avatar styling
                        // to the tapped member.
                        Store.setMember(m.optString("id")); render()
                        toast(this@MainActivity, "现在是「${m.optString("name")}」在说话")
                    }
                }
                row.addView(col)
            }
            // + 添加（描边圆圈）
            row.addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                addView(FrameLayout(this@MainActivity).apply {
                    clipChildren = false; setPadding(dpPx(4), dpPx(4), dpPx(4), dpPx(4))
                    addView(FrameLayout(this@MainActivity).apply {
                        background = GradientDrawable().apply { setColor(Color.TRANSPARENT); shape = GradientDrawable.OVAL; setStroke(dpPx(2), C.LINE) }
                        layoutParams = FrameLayout.LayoutParams(dpPx(48), dpPx(48))
                        addView(iconIv(this@MainActivity, R.drawable.ic_plus, 22, C.MUT),
                            FrameLayout.LayoutParams(dpPx(22), dpPx(22), Gravity.CENTER))
                        pressable(this)
                        // showMemberSheet is passed null here, and render runs as its callback to
                        // show the new member.
                        setOnClickListener { showMemberSheet(this@MainActivity, null) { render() } }
                    })
                })
                addView(label(this@MainActivity, "添加", 11f, C.MUT).apply { gravity = Gravity.CENTER })
            })
            row.gravity = Gravity.CENTER_VERTICAL
            addView(row)
        })

        // —— 录音入口 ——
        root.addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(0, dpPx(18), 0, dpPx(10))
            addView(FrameLayout(this@MainActivity).apply {
                // Ripple over a coral oval keeps the press feedback inside the round shape.
                background = ripple(GradientDrawable().apply { setColor(C.CORAL); shape = GradientDrawable.OVAL }, 0x33FFFFFF)
                layoutParams = LinearLayout.LayoutParams(dpPx(96), dpPx(96))
                addView(iconIv(this@MainActivity, R.drawable.ic_mic, 38, Color.WHITE),
                    FrameLayout.LayoutParams(dpPx(38), dpPx(38), Gravity.CENTER))
                pressable(this, 0.92f)
                setOnClickListener { startActivity(Intent(this@MainActivity, RecordActivity::class.java)) }
            })
            addView(label(this@MainActivity, "对宝宝说句悄悄话", 14f, C.MUT).apply {
                gravity = Gravity.CENTER; setPadding(0, dpPx(10), 0, 0)
            })
        })

        // —— 今日打卡 + 日历 ——
        root.addView(card(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dpPx(16), dpPx(12), dpPx(16), 0) }
            val heart = FrameLayout(this@MainActivity).apply {
                clipChildren = false; clipToPadding = false
                layoutParams = LinearLayout.LayoutParams(dpPx(44), dpPx(44))
            }
            val heartIcon = iconIv(this@MainActivity, if (Store.checkedToday()) R.drawable.ic_heart_fill else R.drawable.ic_heart, 26, C.CORAL)
            heart.addView(heartIcon, FrameLayout.LayoutParams(dpPx(26), dpPx(26), Gravity.CENTER))
            // Applies to the card itself; the heart frame disables clipping too, so the animation
            // can spread past both.
            clipChildren = false   // 让心跳/迸发动画溢出卡片
            clipToPadding = false
            addView(heart)
            val checkLabel = label(this@MainActivity, if (Store.checkedToday()) "今天已打卡 · 连续 ${Store.streak()} 天" else "和宝宝说句话了吗？点我打卡",
                14f, C.INK, Store.checkedToday()).apply { setPadding(dpPx(10), 0, dpPx(8), 0) }
            addView(checkLabel, LinearLayout.LayoutParams(0, -2, 1f))
            // 点文字/心/整张卡都打卡：先放动画，未打卡则记录后延时刷新
            val heartListener = View.OnClickListener {
                // The pulse and burst play on every tap, even after today's check-in; only the
                // first tap of the day records it.
                heartPulse(heart)
                heartBurst(this@MainActivity, heart)
                // The 620 ms delay lets the animation play before render replaces the card with
                // the checked-in text and streak.
                if (!Store.checkedToday()) { Store.markToday(); heart.postDelayed({ render() }, 620) }
            }
            checkLabel.setOnClickListener(heartListener)
            heartIcon.setOnClickListener(heartListener)
            // The same listener is on the label, icon and card, so a tap anywhere gives the same
            // result.
            setOnClickListener(heartListener)
            // 日历入口
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(iconIv(this@MainActivity, R.drawable.ic_calendar, 18, C.CORAL))
                addView(label(this@MainActivity, "日历", 13f, C.CORAL, true).apply { setPadding(dpPx(4), 0, 0, 0) })
                setPadding(dpPx(12), dpPx(8), 0, dpPx(8))
                pressable(this)
                setOnClickListener { showCalendarSheet(this@MainActivity) }
            })
        })

        // —— 最近的声音 ——
        val recent = Store.sortedRecordings().take(3)
        // Section header; the "all" link opens the full timeline, while only the three entries
        // taken above are listed here.
        root.addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dpPx(20), dpPx(20), dpPx(20), dpPx(8))
            addView(label(this@MainActivity, "最近的声音", 17f, C.INK, true))
            addView(View(this@MainActivity), LinearLayout.LayoutParams(0, 0, 1f))
            addView(TextView(this@MainActivity).apply {
                text = "全部"; textSize = 13f; setTextColor(C.DEEP); typeface = AppFont.med
                setPadding(0, dpPx(8), 0, dpPx(8))
                val glyph = iconDrawable(this@MainActivity, R.drawable.ic_chevron_right, C.CORAL, 14)
                setCompoundDrawables(null, null, glyph, null)
                compoundDrawablePadding = dpPx(2)
                pressable(this)
                setOnClickListener { startActivity(Intent(this@MainActivity, TimelineActivity::class.java)) }
            })
        })
        // sortedRecordings order decides which three appear.
        for (r in recent) root.addView(recRow(r))
        // With no recordings, a single prompt line replaces the list.
        if (recent.isEmpty()) root.addView(TextView(this@MainActivity).apply {
            text = "还没有声音。第一句悄悄话，说什么都好。"
            textSize = 13f; setTextColor(C.MUT); gravity = Gravity.CENTER
            setPadding(dpPx(20), dpPx(14), dpPx(20), dpPx(6))
        })

        // Blank spacer that keeps the last row clear of the bottom edge when scrolled to the end.
        root.addView(TextView(this@MainActivity).apply { text = " "; setPadding(0, dpPx(16), 0, dpPx(16)) })
    }

    // —— 组件 ——
    /** 卡片上的星光：小字符按 gravity 定位后再平移。 */
    private fun sparkle(card: FrameLayout, a: MainActivity, glyph: String, sp: Float, color: Int, gravity: Int, dx: Int, dy: Int) {
        // Text is added as a FrameLayout child positioned by gravity; includeFontPadding false
        // keeps the glyph box tight around the character.
        card.addView(TextView(a).apply {
            text = glyph; textSize = sp; setTextColor(color); includeFontPadding = false
            layoutParams = FrameLayout.LayoutParams(-2, -2, gravity)
            // dx and dy are dp values converted to pixels, so offsets scale with screen density;
            // negative values push the item past the card's edge.
            translationX = dpPx(dx).toFloat(); translationY = dpPx(dy).toFloat()
        })
    }

    /** 卡片上的装饰圆。 */
    private fun deco(a: MainActivity, sizeDp: Int, color: Int, gravity: Int, dx: Int, dy: Int): View {
        // Oval filled with a translucent white; like sparkle, it is positioned by gravity and then
        // shifted by dp offsets.
        return View(a).apply {
            background = GradientDrawable().apply { setColor(color); shape = GradientDrawable.OVAL }
            layoutParams = FrameLayout.LayoutParams(dpPx(sizeDp), dpPx(sizeDp), gravity)
            translationX = dpPx(dx).toFloat(); translationY = dpPx(dy).toFloat()
        }
    }

    /**
     * One recent-recording row: avatar, member and scene, then gestation text and time, then
     * duration; tapping opens the player for that id.
     */
    private fun recRow(r: JSONObject): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dpPx(18).toFloat() }
            setPadding(dpPx(14), dpPx(12), dpPx(14), dpPx(12))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dpPx(16), 0, dpPx(16), dpPx(10)) }
            setOnClickListener { startActivity(Intent(this@MainActivity, PlayerActivity::class.java).putExtra("id", r.optString("id"))) }
        }
        // Always drawn unselected, since the list shows recordings rather than the current
        // speaker.
        row.addView(avatarView(r.optString("memberAvatarId", "star"), r.optString("memberColor", "#FF8A7A"), 38, false))
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dpPx(10), 0, 0, 0)
            addView(label(this@MainActivity, "${r.optString("memberName")} · ${r.optString("scene")}", 15f, C.INK, true))
            addView(label(this@MainActivity, "${r.optString("gestText")} · ${fmtStamp(r.optLong("createdAt"))}", 12f, C.MUT))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(label(this@MainActivity, fmtDur(r.optInt("durationSec")), 12f, C.MUT))
        return row
    }

    /** 百科页 JS 桥：打开百科文章页。 */
    inner class EncBridge {
        // 只接受 enc_XX.html 形式的文章资源名
        @JavascriptInterface
        fun openArticle(asset: String) {
            // Only names of the form enc_ plus exactly two digits plus .html pass, e.g.
            // enc_07.html; enc_7.html or anything with a path is silently dropped.
            if (!asset.matches(Regex("^enc_\\d{2}\\.html$"))) return
            // JavaScript interface methods run on a WebView background thread, so starting the
            // activity is posted to the UI thread, and skipped if the activity is closing by then.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                startActivity(Intent(this@MainActivity, ArticleActivity::class.java).putExtra("asset", asset))
            }
        }
    }
}

/** 查询口令 → 按状态提示，或确认后导入并提示播放。剪贴板取件与 ImportActivity 共用。 */
fun Activity.receivePickup(code: String, toastThrottled: (String, String) -> Unit) {
    // Looked up on the calling thread before the worker starts; used only to clear the code once
    // an import succeeds.
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The query blocks on the network, so it runs on a new thread and every UI reaction is posted
    // back with runOnUiThread.
    Thread { try {
        val (sc, q) = pickupQuery(code)
        runOnUiThread {
            // Mapped by HTTP status: 404 unknown code, 410 expired or revoked, any other non-200
            // shows the number; only 200 reads the body.
            if (sc == 404) toast(this, "口令无效，请确认复制的是完整分享消息")
            else if (sc == 410) toast(this, "口令已失效（超过 3 天或对方已撤销）")
            else if (sc != 200) toast(this, "查询口令失败（HTTP $sc）")
            else {
                val st = q.optString("status")
                // Upload still in progress or failed: throttled per code, so returning to the app
                // repeatedly within 60 s gives one message.
                if (st == "created" || st == "uploading") { toastThrottled(code, "对方正在上传中，请稍后再试"); return@runOnUiThread }
                if (st == "failed") { toastThrottled(code, "对方上传失败，等 TA 重新分享吧"); return@runOnUiThread }
                val me = q.optJSONObject("sender"); val rec = q.optJSONObject("recording")
                // A missing sender or an empty name both show the fallback "家人".
                val name = me?.optString("name")?.ifEmpty { null } ?: "家人"
                // Missing fields still build a string: no recording object gives " · 0秒".
                val desc = "${rec?.optString("scene") ?: ""} · ${rec?.optInt("durationSec") ?: 0}秒"
                val received = st == "downloaded"   // 这段已经取过
                // 下载次数已达上限
                val dlCount = q.optInt("downloads", 0); val dlCap = q.optInt("maxDownloads", 0)
                // This check runs even for status downloaded, so a capped recording cannot be
                // received again.
                if (dlCap > 0 && dlCount >= dlCap) { toast(this, "该语音已经被取走"); return@runOnUiThread }
                // A status of downloaded only changes the wording to offer receiving again; the
                // import path is the same.
                val title = if (received) "这段声音已经收过了" else "收到一段声音"
                val msg = if (received) "「$name」的 $desc，要再收一次吗？" else "「$name」传来一段声音（$desc），现在收下吗？"
                confirm(this, title, msg) {
                    // Import runs on another background thread after confirmation; it returns an
                    // error message or null with the new recording id.
                    Thread { val (err, recId) = importPickup(q, code, this); runOnUiThread {
                        // Clearing the clipboard after success keeps the same code from coming
                        // back; failures keep it and show the error.
                        if (err == null) { try { cm.clearPrimaryClip() } catch (_: Exception) {}; showReceivedDialog(this, recId) }
                        else toast(this, err)
                    } }.start()
                }
            }
        }
    } catch (e: Exception) { runOnUiThread { toast(this, "查询口令失败：" + (e.message ?: "网络异常")) } } }.start()
}

/** 收到一段声音：提示已存下，可直接去播放。 */
fun showReceivedDialog(act: Activity, recId: String) {
    // Quietly shows nothing if the imported id cannot be found in Store.
    val r = Store.recordingOf(recId) ?: return
    // The first action does nothing; the trailing action opens PlayerActivity for the received
    // recording.
    act.choose("收到啦", "「${r.optString("memberName")} · ${r.optString("scene")}」已存进声音列表，现在听听吗？", "稍后", "播放", {}) {
        act.startActivity(Intent(act, PlayerActivity::class.java).putExtra("id", recId))
    }
}
