/*
 * Shows every stored recording as a paged list grouped by month, with a row of member chips and an
 * optional row of tag chips above it for filtering. rebuild() is the one refresh path: it re-reads
 * Store.recList(), applies both filters into `filtered`, clears the list, repaints the chip rows
 * through buildFilters()/paintLine() and shows the first page through loadMore(). Further pages
 * are appended by a "load more" button. The long-press menu edits or deletes a recording through
 * Store and then calls rebuild() again.
 */
package xyz.landator.babyradio

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

internal class TimelineActivity : BaseActivity() {

    /**
     * Member filter, holding either "all" or a member id from Store.memberIndex(); it is compared
     * against the same ids when chips are marked active.
     */
    private var filter = "all"
    /** 标签筛选：all = 不按标签过滤，否则只看带该 tag 的 */
    private var tagFilter = "all"
    /** 成员那一排是否展开 */
    private var membersExpanded = false
    /**
     * Same role as membersExpanded, but for the tag row; each flag is flipped only by its own
     * row's toggle.
     */
    private var tagsExpanded = false
    /**
     * Result of the last rebuild() filtering; loadMore() pages through this snapshot and does not
     * query Store again.
     */
    private var filtered: List<JSONObject> = emptyList()
    /**
     * Count of `filtered` items already added to listBody; rebuild() resets it to 0 and loadMore()
     * advances it by each batch.
     */
    private var shown = 0
    private val PAGE = 20
    private lateinit var filterRow: LinearLayout
    private lateinit var tagRow: LinearLayout
    private lateinit var listBody: LinearLayout
    /**
     * Refreshed on every buildFilters(); rebuild() reads it during filtering before buildFilters()
     * runs, so it holds the names from the previous paint.
     */
    private var memberNames: Map<String, String> = emptyMap()   // id → name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this).apply { setBackgroundColor(C.BG); isVerticalScrollBarEnabled = false }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpPx(4), dpPx(4), dpPx(4), dpPx(16)) }
        scroll.addView(col); setContentView(scroll)

        col.addView(titleBar(this, "全部录音").apply { setPadding(dpPx(8), dpPx(4), dpPx(8), dpPx(4)) })
        filterRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpPx(12), dpPx(8), dpPx(12), 0) }
        col.addView(filterRow)
        // 标签条：只有存在标签才显示，用 #标签 区分于成员
        tagRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpPx(12), dpPx(4), dpPx(12), 0) }
        col.addView(tagRow)
        listBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpPx(12), dpPx(8), dpPx(12), dpPx(16)) }
        col.addView(listBody)

        rebuild()
    }

    /**
     * 渲染一排 chip，右端放一个展开/收起按钮；切换时清空后整排重排。
     * items: (label, active, onClick)
     */
    private fun paintLine(
        row: LinearLayout,
        items: List<Triple<String, Boolean, () -> Unit>>,
        expanded: Boolean,
        onToggle: () -> Unit
    ) {
        // Clearing first lets each toggle or filter change repaint the row from scratch instead of
        // appending duplicates.
        row.removeAllViews()
        if (items.isEmpty()) return
        // Screen width is converted to dp and 32 is taken off, to match the horizontal padding
        // around the row; e.g. 1080 px at density 2.75 gives 392 − 32 = 360.
        val sw = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt() - 32
        val toggleW = 34
        // Continuing the example, 360 − 34 − 26 = 300 dp is the widest a single chip may be.
        val budget = sw - toggleW - 26     // chip 可用宽（留 toggle + 余量）

        // 超宽的 chip 限到 budget
        val pieces = mutableListOf<Pair<View, Int>>()
        for ((label, active, onClick) in items) {
            val v = chipView(label, active, onClick)
            var w = v.measuredW()
            // A chip wider than the budget is capped so it cannot push the toggle off the line;
            // its ellipsize setting cuts the text with "…".
            if (w > budget) {
                v.maxWidth = dpPx(budget)   // 超宽 → 截断
                w = budget
            }
            pieces.add(v to w)
        }
        val toggle = toggleView(expanded, onToggle)
        // Each chip is handed over together with its width in dp, and the toggle with toggleW.
        flowTagRows(row, sw, pieces, expanded, toggle to toggleW)
    }

    private fun toggleView(expanded: Boolean, onClick: () -> Unit) = TextView(this).apply {
        text = if (expanded) "∧" else "∨"     // 展开时向上 / 收起时向下
        textSize = 15f
        setTextColor(C.CORAL)
        setTypeface(null, Typeface.BOLD)
        setPadding(dpPx(8), dpPx(2), dpPx(8), dpPx(2))
        setOnClickListener { onClick() }
    }

    private fun chipView(label: String, active: Boolean, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 12f
        setTextColor(if (active) Color.WHITE else C.MUT)
        background = roundBgPx(if (active) C.PRIMARY else Color.WHITE, 30f)
        setPadding(dpPx(12), dpPx(4), dpPx(12), dpPx(4))
        // Single-line plus end ellipsize is what makes the maxWidth cap in paintLine show a
        // truncated label rather than wrapping.
        isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END
        setOnClickListener { onClick() }
    }

    private fun buildFilters() {
        // 成员 chip
        val memItems = mutableListOf<Triple<String, Boolean, () -> Unit>>(
            Triple("全部", filter == "all") { filter = "all"; rebuild() }
        )
        // Names are collected into a fresh map and assigned once at the end, so memberNames always
        // matches the chips just built.
        val names = HashMap<String, String>()
        for ((id, name) in Store.memberIndex()) {
            names[id] = name
            memItems.add(Triple(name, filter == id) { filter = id; rebuild() })
        }
        memberNames = names
        // The toggle only flips the flag and repaints the chips; the list and `shown` are left as
        // they are. Both rows are redrawn because buildFilters paints both.
        paintLine(filterRow, memItems, membersExpanded) { membersExpanded = !membersExpanded; buildFilters() }

        // 标签 chip（仅存在标签才显示；带 # 与成员区分）
        val tags = Store.allTags()
        // With no tags the row is hidden and the method ends here, so no tag chips or toggle are
        // created.
        if (tags.isEmpty()) { tagRow.visibility = View.GONE; return }
        tagRow.visibility = View.VISIBLE
        val tagItems = mutableListOf<Triple<String, Boolean, () -> Unit>>(
            Triple("全部标签", tagFilter == "all") { tagFilter = "all"; rebuild() }
        )
        // Only the tag text is used; the second value of each entry is ignored.
        for ((t, _) in tags) {
            tagItems.add(Triple("#$t", tagFilter == t) { tagFilter = t; rebuild() })
        }
        paintLine(tagRow, tagItems, tagsExpanded) { tagsExpanded = !tagsExpanded; buildFilters() }
    }

    private fun rebuild() {
        // With no tags left the tag row is hidden, so its filter is cleared too.
        if (Store.allTags().isEmpty()) tagFilter = "all"
        val all = Store.recList()
        // A recording passes only if it matches the member filter and then the tag filter; "all"
        // on either side lets everything through on that side.
        filtered = all.filter { r ->
            val byMember = filter == "all" || Store.memberMatch(r, filter, memberNames[filter])
            // When the member filter is "all", the `||` short-circuits, so memberMatch and the
            // name lookup are skipped.
            if (!byMember) return@filter false
            // A recording with no "tags" array is treated as having an empty one, so it fails any
            // specific tag filter.
            if (tagFilter == "all") return@filter true
            (r.optJSONArray("tags") ?: org.json.JSONArray()).let { a ->
                (0 until a.length()).any { a.optString(it) == tagFilter }
            }
        }
        // The order matters: reset the page counter, clear old rows, repaint chips with the new
        // active states, then add the first page.
        shown = 0
        listBody.removeAllViews()
        buildFilters()
        loadMore()
    }

    private fun loadMore() {
        // Example with 45 matches: the calls take items 0–19, 20–39 and 40–44, leaving 25, then 5,
        // then 0 remaining.
        val batch = filtered.drop(shown).take(PAGE)
        // An empty batch with matches still present means every item is already shown, so nothing
        // is added.
        if (batch.isEmpty() && filtered.isNotEmpty()) return
        // Only the empty-result case reaches here with nothing to page, and it shows the
        // placeholder instead.
        if (filtered.isEmpty()) {
            listBody.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(0, dpPx(72), 0, 0)
                addView(iconIv(this@TimelineActivity, R.drawable.ic_mic, 44, C.LINE))
                addView(label(this@TimelineActivity, "还没有声音", 15f, C.INK, true).apply { setPadding(0, dpPx(14), 0, 0) })
                addView(label(this@TimelineActivity, "回到首页，对着麦克风说第一句悄悄话吧", 12f, C.MUT)
                    .apply { setPadding(0, dpPx(4), 0, 0) })
            })
            return
        }
        // The tracker restarts on each call, so every appended page begins with a month header
        // even if it continues the previous page's month.
        var lastMonth = ""
        for (r in batch) {
            // createdAt is read as epoch milliseconds; a missing value gives 0 and falls into the
            // epoch's month.
            val d = java.util.Date(r.optLong("createdAt"))
            val ym = android.text.format.DateFormat.format("yyyy年M月", d).toString()
            if (ym != lastMonth) {
                listBody.addView(TextView(this).apply {
                    text = ym; textSize = 13f; setTextColor(C.MUT)
                    setTypeface(null, Typeface.BOLD); setPadding(0, dpPx(12), 0, dpPx(6))
                })
                lastMonth = ym
            }
            listBody.addView(makeItem(r))
        }
        shown += batch.size
        // While items remain, a button is added showing how many are left, e.g. "还有 25 条" after
        // the first page of 45.
        if (shown < filtered.size) {
            listBody.addView(Button(this).apply {
                text = "加载更多（还有 ${filtered.size - shown} 条）"; isAllCaps = false; textSize = 13f
                setTextColor(C.MUT); background = roundBgPx(Color.WHITE, 36f)
                setPadding(dpPx(16), dpPx(8), dpPx(16), dpPx(8))
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.CENTER; lp.topMargin = dpPx(6); layoutParams = lp
                // The button removes itself before loading, so the next page and any new button
                // follow the items already shown.
                setOnClickListener { listBody.removeView(this); loadMore() }
            })
        } else if (filtered.size > PAGE) {
            listBody.addView(TextView(this).apply {
                text = "到底啦 · 共 ${filtered.size} 条声音"; textSize = 12f; setTextColor(0xFFC9BBB4.toInt()); gravity = Gravity.CENTER
                setPadding(0, dpPx(8), 0, 0)
            })
        }
    }

    /** 列表条目 */
    private fun makeItem(r: JSONObject): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = roundBgPx(Color.WHITE, 36f)
            setPadding(dpPx(12), dpPx(10), dpPx(12), dpPx(10))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dpPx(8) }
        }
        // Tapping opens the player, passing only the recording id as the "id" extra.
        row.setOnClickListener { startActivity(Intent(this, PlayerActivity::class.java).putExtra("id", r.optString("id"))) }
        // 长按 → 分享 / 编辑 / 删除
        row.setOnLongClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            showRecActions(r)
            // Returning true consumes the long press, so the tap listener does not also fire.
            true
        }
        // A recording without memberAvatarId falls back to the "bear" avatar.
        val myAv = r.optString("memberAvatarId", "bear")
        row.addView(avatarIv(this, myAv, 38).apply {
            layoutParams = LinearLayout.LayoutParams(dpPx(38), dpPx(38)).apply { rightMargin = dpPx(10) }
        })
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dpPx(10), 0, 0, 0)
            addView(LinearLayout(this@TimelineActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(this@TimelineActivity).apply {
                    text = r.optString("memberName"); textSize = 15f; setTextColor(C.INK)
                    setTypeface(null, Typeface.BOLD)
                })
                addView(TextView(this@TimelineActivity).apply {
                    text = " ${r.optString("scene")}"; textSize = 11f; setTextColor(C.MUT)
                    background = roundBgPx(C.BLUSH, 18f); setPadding(8, 1, 8, 1)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { marginEnd = 6 }
                })
            })
            // 标签（带 #）
            val rTags = Store.recTags(r)
            // The tag line is added only when the recording has tags, so untagged rows stay
            // shorter.
            if (rTags.isNotEmpty()) {
                addView(TextView(this@TimelineActivity).apply {
                    text = rTags.joinToString(" ") { "#$it" }; textSize = 11f; setTextColor(C.CORAL)
                    isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END
                })
            }
            addView(TextView(this@TimelineActivity).apply {
                text = "${r.optString("gestText")} · ${fmtStamp(r.optLong("createdAt"))}"
                textSize = 12f; setTextColor(C.MUT); setPadding(0, dpPx(2), 0, 0)
            })
            // 备注（若有）跟在时间下方
            val recNote = r.optString("note")
            // optString returns an empty string for a missing note, so no note line is added then.
            if (recNote.isNotEmpty()) addView(TextView(this@TimelineActivity).apply {
                text = recNote; textSize = 13f; setPadding(0, dpPx(2), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TextView(this).apply {
            text = fmtDur(r.optInt("durationSec")); textSize = 12f; setTextColor(C.MUT)
        })
        return row
    }

    /** 录音长按菜单：分享 / 编辑 / 删除 / 取消 */
    private fun showRecActions(r: JSONObject) {
        // The sheet is created per long press; every action dismisses it first.
        val sheet = BottomSheetDialog(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dpPx(24), dpPx(20), dpPx(24), dpPx(28))
        }
        box.addView(label(this, "${r.optString("memberName")} · ${r.optString("scene")} · ${fmtDur(r.optInt("durationSec"))}",
            16f, C.INK, true).apply { setPadding(0, 0, 0, dpPx(2)) })
        box.addView(label(this, fmtStamp(r.optLong("createdAt")), 12f, C.MUT).apply { setPadding(0, 0, 0, dpPx(8)) })
        actionRow(box, "分享", C.INK) { sheet.dismiss(); showShareSheet(this, r.optString("id")) }
        actionRow(box, "编辑", C.INK) {
            sheet.dismiss()
            val id = r.optString("id")
            // The recording is fetched again by id instead of using the captured `r`, so the
            // editor starts from current stored values.
            val cur = Store.recordingOf(id)
            // If the recording is gone, the list is rebuilt so the stale row disappears.
            if (cur == null) { toast(this, "这条声音已不在列表里"); rebuild(); return@actionRow }
            showSaveModal(this, true,
                true,
                cur.optString("note"),
                Store.recTags(cur),
                Store.memberOf(cur.optString("memberId"))
            ) { note, tags, member -> applyEdit(cur, note, tags, member) }
        }
        actionRow(box, "删除", C.RED) {
            sheet.dismiss()
            confirm(this, "删除这段声音？",
                "「${r.optString("memberName")} · ${r.optString("scene")}」删除后无法恢复。") {
                // Deletion happens only after confirmation and is followed by rebuild(), which
                // also updates page counts and chips.
                Store.removeRecording(r.optString("id")); toast(this, "已删除"); rebuild()
            }
        }
        actionRow(box, "取消", C.MUT) { sheet.dismiss() }
        sheet.setContentView(box); sheet.show()
    }

    private fun actionRow(parent: LinearLayout, text: String, color: Int, onClick: () -> Unit) {
        parent.addView(TextView(this).apply {
            this.text = text; textSize = 16f; setTextColor(color)
            background = roundBgPx(C.BLUSH, 18f); setPadding(dpPx(16), dpPx(14), dpPx(16), dpPx(14))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpPx(8) }
            // pressable() is applied before the click listener is attached.
            pressable()
            setOnClickListener { onClick() }
        })
    }

    private fun applyEdit(r: JSONObject, note: String, tags: List<String>, member: JSONObject?) {
        val id = r.optString("id")
        // Stored metadata is changed by id, and rebuild() then reapplies the filters, so a tag
        // edit can take the item out of the current tag view.
        Store.updateRecordingMeta(id, note, tags, member)
        toast(this, "已保存修改"); rebuild()
    }
}
