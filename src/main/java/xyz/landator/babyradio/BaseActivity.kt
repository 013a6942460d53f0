/*
 * Every page extends this activity, which sets up the data layer and page transition on create and
 * hides the system bars each time the window gains focus. Focus is the trigger because a swipe can
 * bring the bars back. After each setContentView, onContentChanged reattaches an inset listener
 * that pads the root view to clear the bars.
 */
package xyz.landator.babyradio

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.cos
import kotlin.math.sin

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

/*
 * Permission helpers. Before the system is asked, a dialog that cannot be cancelled explains the
 * purpose, and only its allow button triggers the system request. A permission that is already
 * granted skips everything.
 */
// —— 统一权限流：先说明用处（弹窗）→ 点允许才弹系统授权 ——
fun hasPerm(a: Activity, p: String) =
    a.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
fun requestPerms(a: Activity, ps: Array<String>, code: Int) {
    a.requestPermissions(ps, code)
}
fun requestPermsWithPurpose(a: Activity, perm: String, code: Int, title: String, purpose: String) {
    if (hasPerm(a, perm)) return
    val dlg = Dialog(a)
    val box = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        background = roundBgPx(Color.WHITE, dpPx(a, 22)); pad(this, 24, 22, 24, 18)
    }
    box.addView(label(a, title, 17f, C.INK, true))
    box.addView(label(a, purpose, 14f, C.MUT).apply { setPadding(0, dpPx(a, 12), 0, 0); setLineSpacing(0f, 1.2f) })
    val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    // Deny only closes the dialog and makes no system request, so the caller gets no result
    // callback.
    row.addView(label(a, "拒绝", 15f, C.MUT, true).apply {
        pad(this, 16, 12, 16, 12); setOnClickListener { dlg.dismiss() }
    })
    row.addView(label(a, "允许", 15f, Color.WHITE, true).apply {
        background = ripple(roundBgPx(C.CORAL, dpPx(a, 999)), 0x24000000)
        pad(this, 26, 12, 26, 12); pressable(this)
        // The dialog closes before the system prompt, and the result arrives in the activity's
        // onRequestPermissionsResult under the same request code.
        setOnClickListener { dlg.dismiss(); requestPerms(a, arrayOf(perm), code) }
    }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dpPx(a, 12) })
    box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dpPx(a, 14), 0, 0) })
    // Because the dialog is not cancelable, back or an outside tap cannot dismiss it; the user
    // must pick a button.
    dlg.setContentView(box); dlg.setCancelable(false); dlg.show()
}

// —— 尺寸与背景 ——
fun dpPx(c: Context, dp: Int): Int = (dp * c.resources.displayMetrics.density + 0.5f).toInt()
fun dpPx(v: View, dp: Int): Int = dpPx(v.context, dp)
@JvmName("dpPxContext")
fun Context.dpPx(dp: Int): Int = dpPx(this, dp)
@JvmName("dpPxView")
fun View.dpPx(dp: Int): Int = dpPx(context, dp)

fun roundBgPx(color: Int, radius: Int): GradientDrawable = roundBgPx(color, radius.toFloat())
fun roundBgPx(color: Int, radius: Float) = GradientDrawable().apply { setColor(color); cornerRadius = radius }

fun ripple(d: Drawable, color: Int): Drawable = RippleDrawable(ColorStateList.valueOf(color), d, null)
@JvmName("rippleDrawable")
fun Drawable.ripple(color: Int) = ripple(this, color)

/** 内边距（dp） */
fun pad(v: View, l: Int, t: Int, r: Int, b: Int) = v.setPadding(dpPx(v, l), dpPx(v, t), dpPx(v, r), dpPx(v, b))
@JvmName("padView")
fun View.pad(l: Int, t: Int, r: Int, b: Int) = pad(this, l, t, r, b)

/** 按下缩小、松开回弹；不吃掉触摸事件，点击照常触发 */
@SuppressLint("ClickableViewAccessibility")
fun pressable(v: View, scale: Float = 0.96f) = v.setOnTouchListener { x, e ->
    when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> x.animate().scaleX(scale).scaleY(scale).setDuration(90).start()
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> x.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
    }
    false
}
fun View.pressable() = pressable(this)

// —— 基础控件 ——
fun label(c: Context, text: String, sp: Float, color: Int, bold: Boolean = false) = TextView(c).apply {
    AppFont.load(c)
    this.text = text; textSize = sp; setTextColor(color)
    typeface = if (bold) AppFont.med ?: Typeface.DEFAULT_BOLD else AppFont.reg
}
@JvmName("labelContext")
fun Context.label(text: String, sp: Float, color: Int, bold: Boolean = false) = label(this, text, sp, color, bold)

fun vlayout(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }

/** 白底圆角卡片 */
fun card(c: Context) = vlayout(c).apply { background = roundBgPx(Color.WHITE, dpPx(c, 20)); pad(this, 16, 14, 16, 14) }

fun btn(c: Context, text: String, filled: Boolean, onClick: () -> Unit) = label(c, text, 15f, if (filled) Color.WHITE else C.INK, true).apply {
    gravity = Gravity.CENTER
    background = ripple(roundBgPx(if (filled) C.CORAL else C.BLUSH, dpPx(c, 999)), 0x24000000)
    pad(this, 16, 13, 16, 13); pressable(this); setOnClickListener { onClick() }
}
@JvmName("btnContext")
fun Context.btn(text: String, filled: Boolean, onClick: () -> Unit) = btn(this, text, filled, onClick)

fun iconDrawable(c: Context, resId: Int, color: Int, sizeDp: Int): Drawable = c.getDrawable(resId)!!.mutate().apply {
    setTint(color); setBounds(0, 0, dpPx(c, sizeDp), dpPx(c, sizeDp))
}
@JvmName("iconDrawableContext")
fun Context.iconDrawable(resId: Int, color: Int, sizeDp: Int) = iconDrawable(this, resId, color, sizeDp)

fun iconIv(c: Context, resId: Int, sizeDp: Int, tint: Int) = ImageView(c).apply {
    setImageResource(resId); setColorFilter(tint)
    layoutParams = LinearLayout.LayoutParams(dpPx(c, sizeDp), dpPx(c, sizeDp))
}

/** 头像 key → drawable id（未知 key 用星星） */
fun avatarResId(c: Context, avatarId: String): Int =
    c.resources.getIdentifier(AVATAR_RES[avatarId] ?: "av_star", "drawable", c.packageName)

/** 圆形头像，可带描边（dp） */
fun avatarIv(c: Context, avatarId: String, sizeDp: Int, strokeColor: Int = Color.TRANSPARENT, strokeDp: Int = 0) = ImageView(c).apply {
    setImageResource(avatarResId(c, avatarId))
    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(dpPx(c, strokeDp), strokeColor) }
    pad(this, strokeDp, strokeDp, strokeDp, strokeDp)
    layoutParams = LinearLayout.LayoutParams(dpPx(c, sizeDp), dpPx(c, sizeDp))
}
fun Context.avatarIv(avatarId: String, sizeDp: Int) = avatarIv(this, avatarId, sizeDp)

fun navBack(a: Activity) = iconIv(a, R.drawable.ic_arrow_back, 40, C.INK).apply {
    pad(this, 8, 8, 8, 8); pressable(this); setOnClickListener { a.finish() }
}
@JvmName("navBackActivity")
fun Activity.navBack() = navBack(this)

fun titleBar(a: Activity, title: String) = LinearLayout(a).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    addView(navBack(a))
    addView(label(a, title, 18f, C.INK, true).apply { setPadding(dpPx(a, 6), 0, 0, 0) })
}
@JvmName("titleBarActivity")
fun Activity.titleBar(title: String) = titleBar(this, title)

fun pageTransition(a: Activity) = a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

// —— 弹窗 ——
fun toast(c: Context, msg: String) = Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
@JvmName("toastContext")
fun Context.toast(msg: String) = toast(this, msg)

fun Activity.choose(title: String, msg: String, leftText: String, rightText: String, onLeft: () -> Unit, onRight: () -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setMessage(msg)
        .setNegativeButton(leftText) { _, _ -> onLeft() }
        .setPositiveButton(rightText) { _, _ -> onRight() }
        .show()
}
fun confirm(a: Activity, title: String, msg: String, onYes: () -> Unit) = a.choose(title, msg, "取消", "确定", {}, onYes)

fun inputDialog(a: Activity, title: String, cur: String, onOk: (String) -> Unit) {
    val et = EditText(a).apply { setText(cur); setSingleLine(); setSelection(text.length) }
    AlertDialog.Builder(a).setTitle(title).setView(et)
        .setNegativeButton("取消", null)
        .setPositiveButton("确定") { _, _ -> onOk(et.text.toString().trim()) }
        .show()
}

// —— 动效 ——
/** 弹一下：放大后回到原缩放 */
fun popView(v: View) {
    val sx = v.scaleX; val sy = v.scaleY
    v.animate().scaleX(sx * 1.18f).scaleY(sy * 1.18f).setDuration(110)
        .withEndAction { v.animate().scaleX(sx).scaleY(sy).setDuration(160).start() }.start()
}
fun heartPulse(v: View) = popView(v)

/** 从 anchor 中心向四周迸出几颗小心 */
fun heartBurst(a: Activity, anchor: ViewGroup) {
    val n = 6
    for (i in 0 until n) {
        val h = label(a, "♥", 12f, C.CORAL)
        anchor.addView(h, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        val ang = 2 * Math.PI * i / n
        h.animate().translationX((cos(ang) * dpPx(a, 34)).toFloat()).translationY((sin(ang) * dpPx(a, 34)).toFloat())
            .alpha(0f).setDuration(560).withEndAction { anchor.removeView(h) }.start()
    }
}

// —— 流式 chip 行 ——
/** 不限宽时的测量宽度（dp） */
fun View.measuredW(): Int {
    measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    return (measuredWidth / resources.displayMetrics.density).toInt()
}

/**
 * 把 (chip, 宽dp) 按 [widthDp] 折行放进 [row]。只有一行放不下时才用 [toggle]：
 * 收起时只留第一行并在行尾放 toggle，展开时全部行、toggle 跟在最后。
 */
fun flowTagRows(row: LinearLayout, widthDp: Int, pieces: List<Pair<View, Int>>, expanded: Boolean, toggle: Pair<View, Int>) {
    val gap = 6
    fun lines(limit: Int, items: List<Pair<View, Int>>): List<List<View>> {
        val out = mutableListOf(mutableListOf<View>()); var used = 0
        for ((v, w) in items) {
            if (out.last().isNotEmpty() && used + w > limit) { out.add(mutableListOf()); used = 0 }
            out.last().add(v); used += w + gap
        }
        return out
    }
    var shown = lines(widthDp, pieces)
    if (shown.size > 1) shown =
        if (expanded) lines(widthDp, pieces + toggle)
        else listOf(lines(widthDp - toggle.second - gap, pieces).first() + toggle.first)
    for (line in shown) {
        val r = LinearLayout(row.context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        for (v in line) r.addView(v, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dpPx(row, gap) })
        row.addView(r, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpPx(row, gap) })
    }
}
