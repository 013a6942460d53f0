package xyz.landator.babyradio

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/**
 * 保存 / 编辑一段声音：留言、标签（常用标签 + 这条已有的）、说话人（[pickMember] 时可选）。
 * 点保存回调 onSave(留言, 标签, 说话人)；点取消或划走弹窗算放弃（返回的弹窗收到 cancel）。
 */
fun showSaveModal(act: Activity, edit: Boolean, pickMember: Boolean, note: String, tags: List<String>,
                  member: JSONObject?, onSave: (String, List<String>, JSONObject?) -> Unit): BottomSheetDialog {
    val dlg = BottomSheetDialog(act)
    val box = vlayout(act).apply { pad(this, 24, 20, 24, 28) }
    box.addView(label(act, if (edit) "编辑这段声音" else "保存这段声音", 17f, C.INK, true))

    box.addView(label(act, "想对宝宝说的话（可选）", 12f, C.MUT).apply { pad(this, 0, 14, 0, 6) })
    val noteIn = EditText(act).apply {
        setText(note); textSize = 15f; typeface = AppFont.reg; setTextColor(C.INK)
        hint = "例如：今天第一次感觉到你在动"; setHintTextColor(C.MUT)
        background = roundBgPx(C.BLUSH, dpPx(act, 16)); pad(this, 16, 12, 16, 12)
    }
    box.addView(noteIn)

    box.addView(label(act, "标签", 12f, C.MUT).apply { pad(this, 0, 14, 0, 6) })
    val chosen = LinkedHashSet(tags)
    val tagRow = LinearLayout(act)
    for (t in (QUICK_TAGS + tags).distinct()) tagRow.addView(label(act, "#$t", 13f, C.INK).apply {
        pad(this, 12, 6, 12, 6)
        fun paint() {
            val on = t in chosen
            background = roundBgPx(if (on) C.CORAL else C.BLUSH, dpPx(act, 999)); setTextColor(if (on) Color.WHITE else C.INK)
        }
        paint(); setOnClickListener { if (!chosen.remove(t)) chosen.add(t); paint() }
    }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dpPx(act, 8) })
    box.addView(HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; addView(tagRow) })

    var who = member
    if (pickMember) {
        box.addView(label(act, "谁在说话", 12f, C.MUT).apply { pad(this, 0, 14, 0, 6) })
        val row = LinearLayout(act)
        val cells = mutableListOf<Pair<JSONObject, View>>()
        fun paintWho() = cells.forEach { (m, v) -> v.alpha = if (m.optString("id") == who?.optString("id")) 1f else 0.4f }
        val arr = Store.members()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            val cell = vlayout(act).apply {
                gravity = Gravity.CENTER; pad(this, 4, 0, 4, 0)
                addView(avatarIv(act, m.optString("avatarId", "star"), 44))
                addView(label(act, m.optString("name"), 11f, C.INK))
                setOnClickListener { who = m; paintWho() }
            }
            row.addView(cell); cells.add(m to cell)
        }
        paintWho()
        box.addView(HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; addView(row) })
    }

    val btns = LinearLayout(act).apply { setPadding(0, dpPx(act, 20), 0, 0) }
    btns.addView(btn(act, "取消", false) { dlg.cancel() },
        LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dpPx(act, 8) })
    btns.addView(btn(act, "保存", true) { dlg.dismiss(); onSave(noteIn.text.toString().trim(), chosen.toList(), who) },
        LinearLayout.LayoutParams(0, -2, 1f))
    box.addView(btns)
    dlg.setContentView(box); dlg.show()
    return dlg
}
