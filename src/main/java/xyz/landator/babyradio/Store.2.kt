package xyz.landator.babyradio

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

// 每月的陪伴文案
val MONTH_TIPS = arrayOf(
    "", "孕1月·小种子刚刚安家，妈妈要多休息", "孕2月·宝宝的心脏开始跳动啦", "孕3月·小手小脚慢慢成形了",
    "孕4月·宝宝对声音有一点点反应了", "孕5月·胎动越来越明显，多和TA说话吧",
    "孕6月·宝宝能听见外面的声音啦", "孕7月·宝宝会记住熟悉的声音哦",
    "孕8月·宝宝在练习睁眼看世界", "孕9月·快见面了，多录一些祝福吧",
    "孕10月·随时待命，全家一起等待"
)

fun gestInfo(): Gest {
    val s: JSONObject = Store.settings()
    val name = s.optString("babyName", "宝宝")
    val now = Calendar.getInstance()
    val today = Calendar.getInstance().apply {
        // Clearing first drops the time of day, so today is local midnight like the parsed dates
        // and day differences come out as whole days.
        clear(); set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
    val birth = parseDate(s.optString("birthday"))
    if (birth != null && today >= birth.time) {
        // Birth and today are both local midnights, so this counts whole days since birth.
        val d = ((today - birth.time) / 86400000L).toInt()
        val age = when {
            d == 0 -> "今天出生啦"
            d < 31 -> "出生 $d 天"
            else -> {
                // Date.year counts from 1900 and Date.month is zero-based, matching
                // Calendar.MONTH.
                var m = (now.get(Calendar.YEAR) - (birth.year + 1900)) * 12 + (now.get(Calendar.MONTH) - birth.month)
                var day = now.get(Calendar.DAY_OF_MONTH) - birth.date
                if (day < 0) {
                    m -= 1
                    val dim = Calendar.getInstance().apply {
                        set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 0)
                    }.getActualMaximum(Calendar.DAY_OF_MONTH)
                    day += dim
                }
                "$m 个月" + if (day > 0) " $day 天" else ""
            }
        }
        // Adding 1 makes the birth day day 1.
        return Gest(true, false, 0, age, "和$name 在一起的第 ${d + 1} 天", "多和宝宝说话，TA 记得你的声音哦")
    }

    val dueKey = s.optString("dueKey")
    val due = parseDate(dueKey) ?: Date()
    // Pregnancy is counted as 280 days ending at the due date.
    val lmpMs = due.time - 280L * 86400000
    val dpd = (((today - lmpMs) / 86400000L).toInt()).coerceIn(0, 300)
    val wk = dpd / 7
    val dy = dpd % 7
    val remain = 280 - dpd
    val isDue = remain <= 0
    val pregAge = if (isDue) "$name 已经出生啦，陪伴不结束" else "孕 $wk 周${if (dy > 0) " + $dy 天" else ""}"
    val babyAge = if (isDue) "和$name 在一起" else "距离和$name 见面还有 $remain 天"
    // Months are 28 days, clamped to 1..10 because index 0 is empty. For example, 100 days gives
    // month 4.
    val m = dpd / 28 + 1
    return Gest(isDue, !isDue && wk >= 37, wk, pregAge, babyAge, MONTH_TIPS[min(10, max(1, m))])
}

// ===== 工具 =====
fun parseDate(k: String): Date? = try {
    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(k)
} catch (e: Exception) { null }
fun pad2(n: Int) = if (n < 10) "0$n" else "$n"
fun dateKey(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)
fun todayKey(): String = dateKey(Date())
fun fmtDateCN(k: String): String = try {
    // A null result throws into the catch, so unparseable keys come back unchanged.
    val d = parseDate(k)!!
    "${d.month + 1}月${d.date}日"
} catch (e: Exception) { k }
fun fmtStamp(ts: Long): String {
    val d = Date(ts)
    return "${d.month + 1}/${d.date} ${pad2(d.hours)}:${pad2(d.minutes)}"
}
fun fmtDur(sec: Int) = "${sec / 60}'${pad2(sec % 60)}\""
fun fmtClock(sec: Int) = "${sec / 60}:${pad2(sec % 60)}"
