package xyz.landator.babyradio

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout

/** 添加语音：粘贴家人发来的分享消息或输入 8 位取件码，查询后收下。 */
class ImportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = vlayout(this).apply { setBackgroundColor(C.BG); pad(this, 16, 8, 16, 16) }
        col.addView(titleBar(this, "添加语音"))
        col.addView(label(this, "输入取件码，接收家人的声音", 13f, C.MUT).apply { pad(this, 4, 12, 4, 8) })
        val input = EditText(this).apply {
            textSize = 15f; typeface = AppFont.reg; setTextColor(C.INK)
            hint = "粘贴分享消息，或输入 8 位取件码"; setHintTextColor(C.MUT)
            background = roundBgPx(C.BLUSH, dpPx(16)); pad(this, 16, 14, 16, 14)
        }
        col.addView(input)
        col.addView(btn(this, "查询", true) {
            // 整条分享消息和单独的取件码都按口令格式取码
            val code = extractPickupCode(PICKUP_PREFIX + input.text.toString().trim())
            if (code == null) toast(this, "请粘贴完整的分享消息，或输入 8 位取件码")
            else receivePickup(code) { _, msg -> toast(this, msg) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpPx(16) })
        setContentView(col)
    }
}
