/*
 * Builds and shows a bottom sheet with a hand-drawn month calendar; the user taps a day, then the
 * confirm button passes it to onPick. The function's local variables hold all the state. vy/vm is
 * the month being shown, and selY/selM/selD is the chosen day. The render closure rebuilds the
 * grid from these values. It runs after every arrow tap and every day tap, and once after the
 * sheet is shown.
 */
package xyz.landator.babyradio

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar

/**
 * 自绘的轻量日历日期选择，打开时显示 [initial] 所在月（未给则为本月）。
 * 按 [minMs]/[maxMs] 把范围外的日期置灰不可点。
 * 点选日期后再按"确认"回调 [onPick](年, 月0起, 日)。
 */
fun showDatePickerSheet(act: Activity, title: String,
                         initial: Calendar? = null,
                         minMs: Long? = null, maxMs: Long? = null,
                         onPick: (Int, Int, Int) -> Unit) {
    // Today is read once when the sheet opens, so the highlighted "today" does not change while
    // the sheet stays open.
    val today = Calendar.getInstance()
    val todayY = today.get(Calendar.YEAR); val todayM = today.get(Calendar.MONTH); val todayD = today.get(Calendar.DATE)
    // vy/vm only control which month is shown. Changing months with the arrows never changes the
    // selection.
    var vy = initial?.get(Calendar.YEAR) ?: todayY
    var vm = initial?.get(Calendar.MONTH) ?: todayM
    // With no initial value the selection stays null, and the confirm button refuses to continue
    // until a day is tapped.
    var selY: Int? = initial?.get(Calendar.YEAR)
    var selM: Int? = initial?.get(Calendar.MONTH)
    var selD: Int? = initial?.get(Calendar.DATE)

    // clear() zeroes the time fields, so the result is local midnight of that date. The month is
    // 0-based, like Calendar.MONTH.
    fun dayMs(y: Int, m: Int, d: Int): Long = Calendar.getInstance().apply { clear(); set(y, m, d) }.timeInMillis

    val sheet = BottomSheetDialog(act)
    val scroll = ScrollView(act).apply { isVerticalScrollBarEnabled = false }
    val col = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpPx(20), dpPx(16), dpPx(20), dpPx(28))
    }
    scroll.addView(col)

    col.addView(label(act, title, 17f, C.INK, bold = true).apply { setPadding(0, 0, 0, dpPx(6)) })

    // —— 日历卡片
    val card = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        background = roundBgPx(Color.WHITE, dpPx(20))
        setPadding(dpPx(14), dpPx(14), dpPx(14), dpPx(14))
    }
    col.addView(card)

    // This is lateinit because the arrow and day-cell listeners capture render before it is
    // assigned below. It is assigned before its first call.
    lateinit var render: () -> Unit

    // —— 年月导航条
    val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; setGravity(Gravity.CENTER_VERTICAL) }
    fun arrow(s: String, color: Int, onTap: () -> Unit) = TextView(act).apply {
        text = s; textSize = 20f; setTextColor(color); gravity = Gravity.CENTER; setPadding(dpPx(10), dpPx(4), dpPx(10), dpPx(4))
        pressable(); setOnClickListener { onTap() }
    }
    // « and » change only the year, so the shown month stays the same.
    head.addView(arrow("«", C.CORAL) { vy--; render() })
    // Stepping back from January (vm 0) wraps to December (11) of the previous year. The › arrow
    // wraps the other way.
    head.addView(arrow("‹", C.INK) { vm--; if (vm < 0) { vm = 11; vy-- }; render() })
    val monLabel = TextView(act).apply { textSize = 16f; setTextColor(C.INK); setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER }
    head.addView(monLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    head.addView(arrow("›", C.INK) { vm++; if (vm > 11) { vm = 0; vy++ }; render() })
    head.addView(arrow("»", C.CORAL) { vy++; render() })
    card.addView(head)

    // —— 周标题
    val wk = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
    // The week header starts on Monday, which matches the offset computed in render.
    listOf("一", "二", "三", "四", "五", "六", "日").forEach { w ->
        wk.addView(TextView(act).apply { text = w; textSize = 11f; setTextColor(C.MUT); gravity = Gravity.CENTER;
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
    }
    card.addView(wk)

    val rowsBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    card.addView(rowsBox)

    val hintTv = TextView(act).apply {
        textSize = 11f; setTextColor(C.MUT); gravity = Gravity.CENTER
        setPadding(0, dpPx(10), 0, 0)
    }
    card.addView(hintTv)

    // Each call clears rowsBox and rebuilds every row. Calling it again after a tap is how the
    // selection highlight moves.
    render = {
        monLabel.text = "${vy}年${vm + 1}月"
        rowsBox.removeAllViews()
        val first = Calendar.getInstance().apply { clear(); set(vy, vm, 1) }
        val maxDay = first.getActualMaximum(Calendar.DATE)
        // 周一为首：Calendar.MONDAY=2 → offset 0
        val offset = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
        var row: LinearLayout? = null
        var cell = 0
        fun newRow() { row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }; rowsBox.addView(row) }
        for (i in 0 until offset) {
            // Empty placeholders fill the columns before day 1. For a month starting on Sunday,
            // DAY_OF_WEEK 1 gives (1+5)%7 = 6, so six blanks come first and day 1 lands in the
            // seventh column.
            if (cell % 7 == 0) newRow()
            row!!.addView(View(act), LinearLayout.LayoutParams(0, dpPx(act, 38), 1f))
            cell++
        }
        var enabledCount = 0
        for (d in 1..maxDay) {
            if (cell % 7 == 0) newRow()
            val t = dayMs(vy, vm, d)
            // The bounds are compared with each day's midnight. For example, a maxMs set to this
            // afternoon still leaves today enabled, because today's midnight is earlier.
            val out = (minMs != null && t < minMs) || (maxMs != null && t > maxMs)
            // The highlight appears only in the shown month, but the selection is kept while the
            // user moves between months.
            val isSel = selY == vy && selM == vm && selD == d
            val isToday = todayY == vy && todayM == vm && todayD == d
            val cellView = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tv = TextView(act).apply {
                text = d.toString(); textSize = 13f; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(dpPx(32), dpPx(32))
                // The order sets precedence: selected wins over out-of-range, and out-of-range
                // wins over today.
                when {
                    isSel -> { setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); background = roundBgPx(C.CORAL, dpPx(16)) }
                    out -> setTextColor(0xFFD8CCC4.toInt())
                    isToday -> { setTextColor(C.DEEP); setTypeface(null, Typeface.BOLD) }
                    else -> setTextColor(C.INK)
                }
            }
            cellView.addView(tv)
            // Only in-range days get a click listener. enabledCount drives the hint shown when a
            // month has no selectable day.
            if (!out) { cellView.setOnClickListener { selY = vy; selM = vm; selD = d; render() }; enabledCount++ }
            row!!.addView(cellView)
            cell++
        }
        while (cell % 7 != 0) { row!!.addView(View(act), LinearLayout.LayoutParams(0, dpPx(act, 38), 1f)); cell++ }
        hintTv.text = if (enabledCount == 0) "这个月没有可选的日期" else "« » 可快速换年 · 点日期选中后按确认"
    }

    // —— 确认
    col.addView(btn(act, "确认", filled = true) {
        // Copying to locals lets the null checks smart-cast the captured vars to Int.
        val y = selY; val m = selM; val d = selD
        if (y == null || m == null || d == null) { toast(act, "请先点选一个日期"); return@btn }
        // The sheet is dismissed before onPick runs.
        sheet.dismiss(); onPick(y, m, d)
    }.apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpPx(act, 12) } })

    sheet.setContentView(scroll)
    sheet.setCanceledOnTouchOutside(true)
    sheet.show()
    // The first render fills the grid after the sheet is shown.
    render()
}
