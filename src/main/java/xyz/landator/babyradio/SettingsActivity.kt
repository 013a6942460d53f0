/*
 * Builds the settings screen as three rounded white cards of tappable rows inside a scroll view.
 * The rows show values read from Store.settings() into the field s. render() clears and rebuilds
 * the whole view tree on create, on every resume, and after each edit, so the screen always shows
 * what is stored. Each edit handler changes s, saves the whole object through Store.saveSettings,
 * then calls render(). Wiping writes empty JSON into four preferences files, closes this task's
 * activities and opens onboarding.
 */
package xyz.landator.babyradio

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar
import java.util.Locale

class SettingsActivity : BaseActivity() {

    private lateinit var body: LinearLayout
    /**
     * Snapshot of the stored settings, reloaded at the start of every render(). Edits put keys
     * into it and then save the entire object.
     */
    private var s = Store.settings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this).apply { setBackgroundColor(C.BG); isVerticalScrollBarEnabled = false }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpPx(16), dpPx(8), dpPx(16), dpPx(16)) }
        scroll.addView(body)
        setContentView(scroll)
        render()
    }

    /**
     * Re-rendering here picks up member counts and upload states changed in MembersActivity or
     * UploadsActivity. Because onCreate also renders, the first display builds the views twice.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // Without clearing first, each call would append a second copy of every card.
        body.removeAllViews()
        s = Store.settings()
        // 标题栏
        body.addView(titleBar(this, "设置").apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = this@SettingsActivity.dpPx(8) }
        })

        // ── 宝宝信息卡 ──
        val profile = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBgPx(Color.WHITE, dpPx(20))
            setPadding(dpPx(4), dpPx(4), dpPx(4), dpPx(4))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpPx(12) }
        }
        body.addView(profile)
        addRow(profile, "宝宝昵称", s.optString("babyName")) { editName() }
        addRow(profile, "预产期", fmtDateCN(s.optString("dueKey"))) { editDue() }
        // An empty birthday shows a placeholder instead of formatting an empty string.
        addRow(profile, "宝宝生日（可选）",
            s.optString("birthday").let { if (it.isEmpty()) "未设置" else fmtDateCN(it) }) { pickBirthday() }
        addRow(profile, "家庭成员", "${Store.members().length()} 位") {
            startActivity(Intent(this, MembersActivity::class.java))
        }

        // ── 数据卡 ──
        val data = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBgPx(Color.WHITE, dpPx(20))
            setPadding(dpPx(4), dpPx(4), dpPx(4), dpPx(4))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpPx(12) }
        }
        body.addView(data)
        addRow(data, "添加语音", "输入取件码，接收家人的声音") {
            startActivity(Intent(this, ImportActivity::class.java))
        }
        addRow(data, "分享记录", uploadBrief()) { startActivity(Intent(this, UploadsActivity::class.java)) }
        addRow(data, "数据与隐私", "") { showPrivacy() }
        addRow(data, "清空全部数据", "", danger = true) { confirmWipe() }

        // ── 关于卡 ──
        val about = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBgPx(Color.WHITE, dpPx(20))
            setPadding(dpPx(4), dpPx(4), dpPx(4), dpPx(4))
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        body.addView(about)
        addRow(about, "关于宝宝电台", "v${appVersion()}") { }

        body.addView(TextView(this).apply {
            text = "声音只保存在这部手机里 · 宝宝电台 v${appVersion()}"
            textSize = 11f; setTextColor(0xFFC9BBB4.toInt()); gravity = Gravity.CENTER
            setPadding(0, dpPx(16), 0, 0)
        })
    }

    private fun appVersion(): String {
        // A null versionName or any lookup exception yields an empty string, so the footer then
        // reads just "v".
        return try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (e: Exception) { "" }
    }

    private fun uploadBrief(): String {
        val tasks = UploadManager.tasks(this)
        if (tasks.isEmpty()) return ""
        // Pending outranks failed: with 1 uploading and 2 failed tasks the summary is "上传中 1".
        // When there are no tasks at all the result is "", and addRow then omits the value text.
        val pending = tasks.count { it.status == "uploading" || it.status == "created" }
        val failed = tasks.count { it.status == "failed" }
        return when {
            pending > 0 -> "上传中 $pending"
            failed > 0 -> "$failed 项失败"
            else -> "${tasks.size} 条记录"
        }
    }

    /**
     * The label gets weight 1 with zero width, which pushes the value and the chevron to the right
     * edge. An empty value adds no view, and danger only colours the label red.
     */
    private fun addRow(parent: ViewGroup, label: String, value: String, danger: Boolean = false, onClick: () -> Unit) {
        parent.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dpPx(14), dpPx(12), dpPx(14), dpPx(12))
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            setOnClickListener { onClick() }
            addView(TextView(this@SettingsActivity).apply { text = label; textSize = 15f; setTextColor(if (danger) C.RED else C.INK)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
            if (value.isNotEmpty()) addView(TextView(this@SettingsActivity).apply {
                text = value; textSize = 13f; setTextColor(C.MUT); setPadding(0, 0, dpPx(8), 0)
            })
            addView(iconIv(this@SettingsActivity, R.drawable.ic_chevron_right, 18, C.LINE))
        })
    }

    private fun editName() {
        val cur = s.optString("babyName")
        // Empty input is ignored, so the name cannot be cleared through this dialog.
        inputDialog(this, "宝宝昵称", cur) { v ->
            if (v.isNotEmpty()) { s.put("babyName", v); Store.saveSettings(s); toast(this, "已保存"); render() }
        }
    }

    private fun editDue() {
        val cur = parseDate(s.optString("dueKey"))
        val initial = cur?.let { Calendar.getInstance().apply { time = it } }
        // The latest selectable moment is 86,400,000 ms (24 hours) after now. The picker's month
        // is zero-based, so (y, 0, 5) is stored as "y-01-05". Locale.US keeps the digits ASCII.
        showDatePickerSheet(this, "选择预产期", initial, System.currentTimeMillis() + 86_400_000L) { y, m, d ->
            s.put("dueKey", "%04d-%02d-%02d".format(Locale.US, y, m + 1, d))
            Store.saveSettings(s); toast(this, "孕周已重新计算"); render()
        }
    }

    private fun pickBirthday() {
        // 若已有生日：提供清除入口
        if (s.optString("birthday").isNotEmpty()) {
            confirm(this, "清除生日", "当前生日：${fmtDateCN(s.optString("birthday"))}\n\n确定要清除吗？（清除后首页回到孕周展示）") {
                s.put("birthday", ""); Store.saveSettings(s)
                toast(this, "已清除"); render()
            }
            return
        }
        // 首次设置：默认落在一年前，最晚可选到今天
        val defaultCal = Calendar.getInstance().also { it.add(Calendar.YEAR, -1) }
        val today = Calendar.getInstance()
        // Local midnight at the start of today. Adding 86,399,999 gives the last millisecond of
        // today as the picker's limit.
        val todayMid = Calendar.getInstance().apply {
            clear(); set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
        showDatePickerSheet(this, "选择生日", defaultCal, maxMs = todayMid + 86_399_999L) { y, m, d ->
            val date = "%04d-%02d-%02d".format(Locale.US, y, m + 1, d)
            val b = parseDate(date)
            // A second guard, applied after picking: any date parsing later than today's midnight
            // is refused. A date that fails to parse skips this check and is saved anyway.
            if (b != null && b.time > todayMid) { toast(this, "生日不能在未来哦"); return@showDatePickerSheet }
            s.put("birthday", date)
            Store.saveSettings(s)
            toast(this, "已设置，首页按月龄展示"); render()
        }
    }

    private fun showPrivacy() {
        val dlg = BottomSheetDialog(this)
        val ll = vlayout(this).apply { setPadding(dpPx(24), dpPx(20), dpPx(24), dpPx(28)) }
        ll.addView(label(this, "数据与隐私", 17f, C.INK, bold = true))
        ll.addView(label(this, PRIVACY_POINTS, 14f, C.MUT).apply { setPadding(0, dpPx(8), 0, dpPx(4)) })
        val link = label(this, "查看完整《隐私政策》", 13f, C.CORAL, bold = true).apply {
            setPadding(0, dpPx(2), 0, dpPx(14))
            setOnClickListener {
                // If the privacy screen cannot be started, the exception is swallowed and the tap
                // does nothing.
                try { startActivity(Intent(this@SettingsActivity, PrivacyActivity::class.java)) } catch (_: Exception) {}
            }
        }
        ll.addView(link)
        ll.addView(btn(this, "知道了", true) { dlg.dismiss() })
        dlg.setContentView(ll); dlg.show()
    }

    private fun confirmWipe() {
        confirm(this, "清空全部数据", "将删除全部录音、成员和打卡记录，且无法恢复。确定继续吗？") {
            // Each store is its own preferences file named by the key, with its JSON under "json".
            // finishAffinity() runs before onboarding starts, so back navigation cannot return to
            // screens built from the wiped data.
            put("settings", "{}"); put("members", "[]"); put("recordings", "[]"); put("days", "{}")
            finishAffinity()
            startActivity(Intent(this, OnboardActivity::class.java))
        }
    }

    /**
     * apply() writes asynchronously, so the new value is visible in memory at once but may reach
     * disk later.
     */
    private fun put(k: String, v: String) { getSharedPreferences(k, MODE_PRIVATE).edit().putString("json", v).apply() }
}
