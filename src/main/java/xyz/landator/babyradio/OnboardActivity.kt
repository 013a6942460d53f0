package xyz.landator.babyradio

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Calendar
import java.util.Locale

/** 首次启动：隐私确认 → 宝宝昵称与预产期 → 第一位家庭成员，完成后进入首页。 */
class OnboardActivity : BaseActivity() {
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sv = ScrollView(this).apply { setBackgroundColor(C.BG); isVerticalScrollBarEnabled = false }
        body = vlayout(this).apply { pad(this, 24, 40, 24, 24) }
        sv.addView(body)
        setContentView(sv)
        if (Store.settings().optBoolean("agreedPrivacy")) stepBaby() else stepPrivacy()
    }

    private fun head(title: String, sub: String) {
        body.removeAllViews()
        body.addView(label(this, title, 24f, C.INK, true))
        body.addView(label(this, sub, 14f, C.MUT).apply { pad(this, 0, 6, 0, 18) })
    }

    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpPx(top) }

    private fun stepPrivacy() {
        head("欢迎来到宝宝电台", "录下家人的声音，说给宝宝听。开始之前，请先了解我们怎样对待您的数据：")
        body.addView(label(this, PRIVACY_POINTS, 14f, C.INK).apply { setLineSpacing(0f, 1.3f) })
        body.addView(label(this, "查看完整《隐私政策》", 13f, C.CORAL, true).apply {
            pad(this, 0, 12, 0, 12)
            setOnClickListener { startActivity(Intent(this@OnboardActivity, PrivacyActivity::class.java)) }
        })
        body.addView(btn(this, "同意并继续", true) {
            Store.saveSettings(Store.settings().put("agreedPrivacy", true)); stepBaby()
        }, gap(12))
        body.addView(btn(this, "不同意", false) { finish() }, gap(10))
    }

    private fun stepBaby() {
        head("宝宝的信息", "之后可以在设置里修改")
        val s = Store.settings()
        body.addView(label(this, "宝宝昵称", 12f, C.MUT).apply { pad(this, 0, 0, 0, 6) })
        val nameIn = EditText(this).apply {
            setText(s.optString("babyName")); textSize = 16f; setSingleLine(); typeface = AppFont.reg; setTextColor(C.INK)
            background = roundBgPx(C.BLUSH, dpPx(16)); pad(this, 16, 14, 16, 14)
        }
        body.addView(nameIn)
        body.addView(label(this, "预产期", 12f, C.MUT).apply { pad(this, 0, 14, 0, 6) })
        var due = s.optString("dueKey")
        val dueTv = label(this, if (due.isEmpty()) "点这里选择" else fmtDateCN(due), 16f, if (due.isEmpty()) C.MUT else C.INK).apply {
            background = roundBgPx(C.BLUSH, dpPx(16)); pad(this, 16, 14, 16, 14)
        }
        dueTv.setOnClickListener {
            val initial = parseDate(due)?.let { Calendar.getInstance().apply { time = it } }
            showDatePickerSheet(this, "选择预产期", initial, System.currentTimeMillis() + 86_400_000L) { y, m, d ->
                due = "%04d-%02d-%02d".format(Locale.US, y, m + 1, d)
                dueTv.text = fmtDateCN(due); dueTv.setTextColor(C.INK)
            }
        }
        body.addView(dueTv)
        body.addView(btn(this, "下一步", true) {
            if (due.isEmpty()) { toast(this, "请先选择预产期"); return@btn }
            Store.saveSettings(s.put("babyName", nameIn.text.toString().trim().ifEmpty { "宝宝" }).put("dueKey", due))
            stepMember()
        }, gap(24))
    }

    private fun stepMember() {
        head("您是宝宝的谁", "先添加第一位家人，之后可以在首页继续添加")
        body.addView(buildMemberForm(this, null, header = null, showCancel = false, close = {}) {
            Store.saveSettings(Store.settings().put("onboarded", true))
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        })
    }
}
