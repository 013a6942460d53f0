/*
 * Builds a bottom-sheet month calendar and a per-day recording list. The sheet's views are created
 * once. render() clears and refills the day grid from Store.days() for the month held in vy and
 * vm, and the arrow buttons change those two values and redraw through rerender. Tapping a marked
 * day opens showDayRecords, which filters Store.recList() by creation date and opens
 * PlayerActivity for the chosen entry.
 */

package xyz.landator.babyradio

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.Calendar
import java.util.Date

import org.json.JSONArray

/** 月历：已打过卡的日子打红心，点开可回听。 */
fun showCalendarSheet(act: Activity) {
    var vy = Calendar.getInstance().get(Calendar.YEAR)
    var vm = Calendar.getInstance().get(Calendar.MONTH)   // 0-indexed

    val dlg = BottomSheetDialog(act)
    val scroll = ScrollView(act).apply { isVerticalScrollBarEnabled = false }
    val out = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dpPx(this, 20), dpPx(this, 16), dpPx(this, 20), dpPx(this, 28)) }
    scroll.addView(out)

    val card = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; background = roundBgPx(Color.WHITE, dpPx(this, 20)); setPadding(dpPx(this, 14), dpPx(this, 14), dpPx(this, 14), dpPx(this, 14)) }
    out.addView(card)

    // Nav clicks reach render through this holder, which is set right after the first render
    // because render is declared after the buttons.
    var rerender: (() -> Unit)? = null
    // 月份导航
    val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    val mon = TextView(act).apply { textSize = 16f; setTextColor(C.INK); typeface = android.graphics.Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER }
    fun nav(t: String, d: Int) = TextView(act).apply { text = t; textSize = 20f; setPadding(dpPx(this, 12), dpPx(this, 4), dpPx(this, 12), dpPx(this, 4)); pressable(this)
        // The month wraps within 0..11 and carries into the year: stepping back from 0 gives 11 of
        // the previous year.
        setOnClickListener { vm += d; if (vm < 0) { vm = 11; vy-- } else if (vm > 11) { vm = 0; vy++ }; rerender?.invoke() } }
    head.addView(nav("‹", -1)); head.addView(mon, LinearLayout.LayoutParams(0, -2, 1f)); head.addView(nav("›", +1))
    card.addView(head)

    // 星期栏 一…日
    val wk = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
    for (t in listOf("一","二","三","四","五","六","日")) wk.addView(TextView(act).apply { text = t; textSize = 11f; setTextColor(C.MUT); gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
    card.addView(wk)
    // 日格子容器
    val grid = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    card.addView(grid)

    val streakTv = TextView(act).apply { textSize = 14f; setTextColor(C.MUT); gravity = Gravity.CENTER; setPadding(0, dpPx(this, 8), 0, 0) }
    card.addView(streakTv)
    dlg.setContentView(scroll); dlg.show()

    fun render() {
        mon.text = "${vy}年${vm + 1}月"; grid.removeAllViews()
        val days = Store.days()
        // Day 0 of the next month rolls back to the last day of month m, so getActualMaximum
        // yields that month's length, for example 29 for a leap-year February.
        fun daysInMonth(y: Int, m: Int) = Calendar.getInstance().apply { clear(); set(y, m + 1, 0) }.getActualMaximum(Calendar.DAY_OF_MONTH)
        val first = Calendar.getInstance().apply { clear(); set(vy, vm, 1) }
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so adding 5 mod 7 gives the number of
        // blanks before day 1 in a Monday-first week: Monday gives 0 and Sunday gives 6.
        val lead = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7          // 周一起算
        val total = daysInMonth(vy, vm)
        val today = todayKey()
        var row: LinearLayout? = null; var idx = 0
        fun newRow() { row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }; grid.addView(row) }
        for (i in 0 until lead) { if (idx % 7 == 0) newRow(); row!!.addView(View(act), LinearLayout.LayoutParams(0, dpPx(act, 40), 1f)); idx++ }
        for (d in 1..total) {
            if (idx % 7 == 0) newRow()
            // This key must match the text of todayKey() and the keys of Store.days(); otherwise
            // today and the hearts are not marked.
            val key = "$vy-${pad2(vm + 1)}-${pad2(d)}"
            val arr = days.optJSONArray(key) ?: JSONArray(); val has = arr.length() > 0; val isToday = today == key
            val cell = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
            // 今日：珊瑚色粗体 + 白色圆底；有打卡的日子下方标红心
            cell.addView(TextView(act).apply { text = "$d"; textSize = 13f; gravity = Gravity.CENTER
                setTextColor(if (isToday) C.DEEP else C.INK)
                if (isToday) { typeface = android.graphics.Typeface.DEFAULT_BOLD
                    background = roundBgPx(Color.WHITE, dpPx(this, 15)) }
                layoutParams = LinearLayout.LayoutParams(dpPx(this, 30), dpPx(this, 30)) })
            cell.addView(TextView(act).apply { text = if (has) "♥" else " "; textSize = 9f; setTextColor(0xFFE4574D.toInt()); gravity = Gravity.CENTER })
            // Only days with a non-empty array react to taps.
            cell.setOnClickListener { if (has) showDayRecords(act, key) }
            row!!.addView(cell); idx++
        }
        // Blank cells fill the last row up to 7 so every day cell keeps a one-seventh width.
        while (idx % 7 != 0) { row!!.addView(View(act), LinearLayout.LayoutParams(0, dpPx(act, 40), 1f)); idx++ }
        streakTv.text = "连续打卡 ${Store.streak()} 天"
    }
    render(); rerender = { render() }
}

/** 点中某天：列出当天录的所有声音，点一条进入播放 */
private fun showDayRecords(act: Activity, key: String) {
    // Keeps records whose createdAt timestamp, converted by dateKey, equals the tapped key; a
    // missing createdAt reads as 0.
    val list = Store.recList().filter { dateKey(Date(it.optLong("createdAt"))) == key }
    // A checked-in day with no recordings only shows a toast.
    if (list.isEmpty()) { toast(act, "${fmtDateCN(key)} · 打卡 ✓"); return }
    val dlg = BottomSheetDialog(act)
    val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dpPx(act, 24), dpPx(act, 20), dpPx(act, 24), dpPx(act, 28)) }
    box.addView(label(act, "${fmtDateCN(key)} · ${list.size} 段声音", 17f, C.INK, true)
        .apply { setPadding(0, 0, 0, dpPx(act, 8)) })
    for (r in list) box.addView(label(act, "${r.optString("memberName","?")} · ${r.optString("scene")} · ${fmtDur(r.optInt("durationSec"))}",
        14f, C.INK).apply { setPadding(dpPx(this, 4), dpPx(this, 12), dpPx(this, 4), dpPx(this, 12)); pressable(this)
            // The sheet closes before the player opens, and the player receives the record's id
            // under the "id" extra.
            setOnClickListener { dlg.dismiss(); act.startActivity(Intent(act, PlayerActivity::class.java).putExtra("id", r.optString("id"))) } })
    dlg.setContentView(box); dlg.show()
}
