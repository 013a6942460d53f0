/*
 * Keeps the app's data as JSON strings, each in its own SharedPreferences file under the key
 * "json"; every call reads the data fresh and every save rewrites it whole. init must run before
 * any other Store call, because ctx is lateinit. Family members, recordings (metadata plus audio
 * files in app-private storage) and per-day check-in lists are edited as JSONArray or JSONObject
 * and then saved back. Recordings carry a copy of the member's id, name and avatar, which
 * syncMemberFields can bring up to date. gestInfo turns the saved birthday or due date into age or
 * pregnancy text, using the date helpers at the end.
 */
package xyz.landator.babyradio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/** 本地数据存储（SharedPreferences + 录音文件） */
object Store {
    private lateinit var ctx: Context
    /**
     * Keeps the application context rather than the passed one, so the object outlives any
     * Activity it was given.
     */
    fun init(c: Context) { ctx = c.applicationContext }

    /**
     * Each logical table k lives in a preferences file named k; def is returned when nothing is
     * stored there.
     */
    private fun raw(k: String, def: String): String =
        ctx.getSharedPreferences(k, Context.MODE_PRIVATE).getString("json", def) ?: def
    private fun put(k: String, v: String) {
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following raw() already sees the new value.
        ctx.getSharedPreferences(k, Context.MODE_PRIVATE).edit().putString("json", v).apply()
    }

    // ---- 设置 ----
    fun settings(): JSONObject {
        // Missing keys are filled with defaults only in the returned object; they are not
        // persisted until saveSettings is called.
        val o = JSONObject(raw("settings", "{}"))
        if (!o.has("babyName")) o.put("babyName", "宝宝")
        if (!o.has("dueKey")) o.put("dueKey", "")
        if (!o.has("birthday")) o.put("birthday", "")
        if (!o.has("onboarded")) o.put("onboarded", false)
        if (!o.has("memberId")) o.put("memberId", "")   // 记录员，未设置则回退首个家庭成员
        return o
    }
    fun saveSettings(s: JSONObject) = put("settings", s.toString())

    // ---- 家庭成员 ----
    fun members(): JSONArray = JSONArray(raw("members", "[]"))
    fun saveMembers(a: JSONArray) = put("members", a.toString())
    /**
     * Linear scan that returns the first member whose id matches, or null.
     */
    fun memberOf(id: String): JSONObject? {
        val a = members()
        return (0 until a.length()).map { a.getJSONObject(it) }.find { it.optString("id") == id }
    }
    /**
     * When editId matches a member, only its name, relation and avatarId change and its color is
     * kept. A null or unknown editId appends a new member with id "m" plus the current
     * milliseconds and all four fields. The list is saved either way, and the stored object is
     * returned.
     */
    fun upsertMember(name: String, relation: String, avatarId: String, color: String, editId: String? = null): JSONObject {
        val a = members()
        var m: JSONObject? = null
        if (editId != null) {
            for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == editId) {
                m = a.getJSONObject(i); m.put("name", name); m.put("relation", relation); m.put("avatarId", avatarId); break
            }
        }
        if (m == null) {
            m = JSONObject().put("id", "m" + System.currentTimeMillis()).put("name", name)
                .put("relation", relation).put("avatarId", avatarId).put("color", color)
            a.put(m)
        }
        saveMembers(a)
        return m
    }
    /** 当前记录员：settings.memberId 命中即用，否则回退首个家庭成员 */
    fun currentMember(): JSONObject? {
        val mid = settings().optString("memberId")
        // An unset memberId is empty and normally matches no member, so the call falls through to
        // the first member, or null when there are none.
        return memberOf(mid) ?: if (members().length() > 0) members().getJSONObject(0) else null
    }
    fun setMember(id: String) {
        val s = settings(); s.put("memberId", id); saveSettings(s)
    }
    /** 删除成员；若删的是当前记录员，则改用剩余的首个成员（没有则清空） */
    fun removeMember(id: String) {
        val a = members()
        val n = JSONArray()
        // Rebuilds the array without any entry whose id matches, so duplicates of that id all go.
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") != id) n.put(a.getJSONObject(i))
        saveMembers(n)
        val s = settings()
        if (s.optString("memberId") == id) {
            s.put("memberId", if (n.length() > 0) n.getJSONObject(0).optString("id") else "")
            saveSettings(s)
        }
    }

    // ---- 录音 ----
    fun recordings(): JSONArray = JSONArray(raw("recordings", "[]"))
    fun saveRecordings(a: JSONArray) = put("recordings", a.toString())

    fun recordingOf(id: String): JSONObject? {
        val a = recordings()
        return (0 until a.length()).map { a.getJSONObject(it) }.find { it.optString("id") == id }
    }

    /**
     * Prepends the new entry at index 0, followed by the existing entries in their order.
     */
    fun addRecording(m: JSONObject) {
        val a = recordings()
        val n = JSONArray(); n.put(m)
        for (i in 0 until a.length()) n.put(a.getJSONObject(i))
        saveRecordings(n)
    }

    /** 删除录音：移除元数据 + 删除对应音频文件。返回被删对象 */
    fun removeRecording(id: String): JSONObject? {
        val a = recordings()
        var removed: JSONObject? = null
        val n = JSONArray()
        for (i in 0 until a.length()) {
            val m = a.getJSONObject(i)
            if (m.optString("id") == id) removed = m else n.put(m)
        }
        saveRecordings(n)
        // Only the last path segment is passed to deleteFile, which resolves names in the app's
        // private files directory; for example, "/x/files/r1.m4a" deletes "r1.m4a". Errors are
        // swallowed, so the metadata removal stands.
        removed?.optString("audioPath")?.let { p ->
            try { ctx.deleteFile(p.substringAfterLast('/')) } catch (e: Exception) {}
        }
        return removed
    }

    /**
     * Changes the first recording with this id. Note and tags are always replaced, while the
     * member snapshot is only overwritten when member is non-null. Nothing is saved when no id
     * matches.
     */
    fun updateRecordingMeta(id: String, note: String, tags: List<String>, member: JSONObject?) {
        val a = recordings()
        for (i in 0 until a.length()) {
            val m = a.getJSONObject(i)
            if (m.optString("id") == id) {
                m.put("note", note); m.put("tags", JSONArray(tags))
                if (member != null) {
                    m.put("memberId", member.optString("id"))
                    m.put("memberName", member.optString("name"))
                    m.put("memberAvatarId", member.optString("avatarId"))
                }
                saveRecordings(a)
                return
            }
        }
    }

    fun sortedRecordings(): List<JSONObject> {
        val a = recordings()
        // Entries without createdAt count as 0 and sort last.
        return (0 until a.length()).map { a.getJSONObject(it) }.sortedByDescending { it.optLong("createdAt") }
    }

    // ---- 日历打卡 ----
    fun days(): JSONObject = JSONObject(raw("days", "{}"))
    fun saveDays(d: JSONObject) = put("days", d.toString())

    /** 记录员 id：settings 未设置时回退首个家庭成员，再不行用常量 "me" */
    fun effectiveMemberId(): String =
        settings().optString("memberId").ifEmpty { currentMember()?.optString("id") ?: "me" }

    /**
     * True when today's list holds this recorder's id, but also when it holds any id at all, so
     * another member's check-in today counts too.
     */
    fun checkedToday(): Boolean {
        val list = days().optJSONArray(todayKey()) ?: return false
        val mid = effectiveMemberId()
        for (i in 0 until list.length()) if (list.optString(i) == mid) return true
        return list.length() > 0
    }
    /**
     * Adds the recorder's id to today's list at most once; if it is already there, the method
     * returns without writing.
     */
    fun markToday() {
        val key = todayKey()
        val d = days(); val list = d.optJSONArray(key) ?: JSONArray()
        val mid = effectiveMemberId()
        for (i in 0 until list.length()) if (list.optString(i) == mid) return
        list.put(mid); d.put(key, list); saveDays(d)
    }
    /**
     * Walks back from now one day at a time, counting days with any check-in, and stops at the
     * first empty day. An empty today does not stop it. Example: check-ins yesterday and the day
     * before but not today give 2. The count is capped at 999.
     */
    fun streak(): Int {
        val d = days(); var n = 0; var cur = Date(); var first = true
        while (n < 999) {
            val list = d.optJSONArray(dateKey(cur)) ?: JSONArray()
            if (list.length() > 0) n++
            else if (!first) return n   // 今天没记录不打断，从昨天往回数
            cur = Date(cur.time - 86_400_000L)
            first = false
        }
        return n
    }

    // ---- 工具方法 ----
    fun recList(): List<JSONObject> { val a = recordings(); return (0 until a.length()).map { a.getJSONObject(it) } }
    fun recTags(r: JSONObject): List<String> {
        val a = r.optJSONArray("tags") ?: return emptyList(); return (0 until a.length()).map { a.optString(it) }
    }
    fun allTags(): List<Pair<String, Int>> {
        val map = HashMap<String, Int>()
        recList().forEach { r -> recTags(r).forEach { t -> map[t] = (map[t] ?: 0) + 1 } }
        // Each tag occurrence across all recordings counts once; ties keep HashMap order, which is
        // unspecified.
        return map.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }
    /** 按标记者聚合。录音把成员快照存在记录上，成员编辑/删除后旧记录仍指向旧 id，
     *  这里用首次出现的 memberName→id 把同名的不同 id 归并为一条，防止重复条目。*/
    fun memberIndex(): List<Triple<String, String, Int>> {
        class Agg(val id: String, var name: String, var cnt: Int)
        val m = LinkedHashMap<String, Agg>()
        val aliasFor = HashMap<String, String>()   // memberName → 归并后的 id
        // Example: records (m1,"Mom"), (m2,"Mom"), (m3,"") yield m1 "Mom" 2 and m3 "" 1, in
        // first-appearance order because of the LinkedHashMap.
        recList().forEach { r ->
            var mid = r.optString("memberId")
            val name = r.optString("memberName")
            /**
             * Records with an empty name are never merged and are grouped by their raw memberId,
             * which may also be empty.
             */
            if (name.isNotEmpty() && name in aliasFor) mid = aliasFor[name]!!
            else if (name.isNotEmpty()) aliasFor[name] = mid
            val a = m.getOrPut(mid) { Agg(mid, name, 0) }
            if (name.isNotEmpty()) a.name = name
            a.cnt++
        }
        return m.values.map { Triple(it.id, it.name, it.cnt) }
    }
    /**
     * Matches on the stored id, or on the stored name when a non-empty memberName is given, the
     * same name-based grouping memberIndex uses.
     */
    fun memberMatch(r: JSONObject, memberId: String, memberName: String?): Boolean {
        if (r.optString("memberId") == memberId) return true
        return !memberName.isNullOrEmpty() && r.optString("memberName") == memberName
    }
    /** 把旧录音的快照名/头像同步到当前成员。*/
    fun syncMemberFields() {
        val current = HashMap<String, Pair<String, String>>()
        val a = members()
        for (i in 0 until a.length()) a.getJSONObject(i).let {
            current[it.optString("id")] = it.optString("name") to it.optString("avatarId")
        }
        // Records whose memberId matches no current member are left as they are.
        if (current.isEmpty()) return
        val r = recordings(); var changed = false
        for (i in 0 until r.length()) {
            val rec = r.getJSONObject(i)
            current[rec.optString("memberId")]?.let { (name, av) ->
                if (rec.optString("memberName") != name || rec.optString("memberAvatarId") != av) {
                    rec.put("memberName", name); rec.put("memberAvatarId", av); changed = true
                }
            }
        }
        // Writes only when at least one record differed.
        if (changed) saveRecordings(r)
    }
}

// 每月的陪伴文案
val MONTH_TIPS = arrayOf(
    "", "孕1月·小种子刚刚安家，妈妈要多休息", "孕2月·宝宝的心脏开始跳动啦", "孕3月·小手小脚慢慢成形了",
    "孕4月·宝宝对声音有一点点反应了", "孕5月·胎动越来越明显，多和TA说话吧",
    "孕6月·宝宝能听见外面的声音啦", "孕7月·宝宝会记住熟悉的声音哦",
    "孕8月·宝宝在练习睁眼看世界", "孕9月·快见面了，多录一些祝福吧",
    "孕10月·随时待命，全家一起等待"
)

/**
 * A birthday on or before today gives post-birth text; otherwise pregnancy progress comes from
 * dueKey, with now used as the due date when dueKey is missing or unparsable.
 */
fun gestInfo(): Gest {
    val s: JSONObject = Store.settings()
    val name = s.optString("babyName", "宝宝")
    val now = Calendar.getInstance()
    // Local midnight today, so differences from dates parsed at midnight come out as whole days.
    val today = Calendar.getInstance().apply {
        clear(); set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
    val birth = parseDate(s.optString("birthday"))
    if (birth != null && today >= birth.time) {
        // Days since birth, 0 on the birth day; the companion text shows d+1, so the birth day is
        // day 1.
        val d = ((today - birth.time) / 86400000L).toInt()
        val age = when {
            d == 0 -> "今天出生啦"
            d < 31 -> "出生 $d 天"
            else -> {
                // Calendar month difference, then day difference; a negative day borrows the
                // previous month's length. Example: born Jan 31 and today Mar 15 in a non-leap
                // year gives m=2 and day=-16, which becomes 1 month 12 days.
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
        return Gest(true, false, 0, age, "和$name 在一起的第 ${d + 1} 天", "多和宝宝说话，TA 记得你的声音哦")
    }

    val dueKey = s.optString("dueKey")
    val due = parseDate(dueKey) ?: Date()
    // Counting starts 280 days before the due date. Example: due in 100 days gives dpd=180, week
    // 25 plus 5 days, remain 100, and month 180/28+1=7.
    val lmpMs = due.time - 280L * 86400000
    val dpd = (((today - lmpMs) / 86400000L).toInt()).coerceIn(0, 300)
    val wk = dpd / 7
    val dy = dpd % 7
    val remain = 280 - dpd
    // The second flag is true only from week 37 onward and before the due day.
    val isDue = remain <= 0
    val pregAge = if (isDue) "$name 已经出生啦，陪伴不结束" else "孕 $wk 周${if (dy > 0) " + $dy 天" else ""}"
    val babyAge = if (isDue) "和$name 在一起" else "距离和$name 见面还有 $remain 天"
    val m = dpd / 28 + 1
    // m is clamped to 1..10, so the empty entry at index 0 is never shown and days past 280 still
    // map to month 10.
    return Gest(isDue, !isDue && wk >= 37, wk, pregAge, babyAge, MONTH_TIPS[min(10, max(1, m))])
}

// ===== 工具 =====
fun parseDate(k: String): Date? = try {
    // Parses to local midnight and returns null on any parse failure.
    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(k)
} catch (e: Exception) { null }
fun pad2(n: Int) = if (n < 10) "0$n" else "$n"
/**
 * Local-time yyyy-MM-dd, the key format used for days() entries and for stored birthday and
 * dueKey.
 */
fun dateKey(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)
fun todayKey(): String = dateKey(Date())
/**
 * Returns the input unchanged when it cannot be parsed.
 */
fun fmtDateCN(k: String): String = try {
    val d = parseDate(k)!!
    "${d.month + 1}月${d.date}日"
} catch (e: Exception) { k }
fun fmtStamp(ts: Long): String {
    val d = Date(ts)
    // Local time, for example "3/7 09:05".
    return "${d.month + 1}/${d.date} ${pad2(d.hours)}:${pad2(d.minutes)}"
}
/**
 * Example: 125 gives 2'05".
 */
fun fmtDur(sec: Int) = "${sec / 60}'${pad2(sec % 60)}\""
/**
 * Example: 65 gives 1:05.
 */
fun fmtClock(sec: Int) = "${sec / 60}:${pad2(sec % 60)}"
