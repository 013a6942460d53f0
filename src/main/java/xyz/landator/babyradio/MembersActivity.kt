/*
 * Builds a scrollable screen listing the members returned by Store.members(), with one white
 * rounded row per member showing avatar, name and relation, and an add button at the end. onCreate
 * wraps a vertical LinearLayout, kept in body, inside a ScrollView and then calls render. render
 * rebuilds body's children from scratch. Tapping a row calls showMemberSheet with that member's
 * JSON object, and the add button calls it with null. Both pass a lambda that calls render, so the
 * list can be rebuilt from Store.
 */
package xyz.landator.babyradio

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class MembersActivity : BaseActivity() {
    /**
     * Only render fills this container, so onCreate must assign it before render is first called.
     */
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sv = ScrollView(this).apply { setBackgroundColor(C.BG); isVerticalScrollBarEnabled = false }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpPx(16), dpPx(8), dpPx(16), dpPx(16))
        }
        sv.addView(body)
        setContentView(sv)
        render()
    }

    private fun render() {
        // Clearing first keeps repeated renders from stacking duplicate rows under the title.
        body.removeAllViews()
        body.addView(titleBar("家庭成员").apply {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the bar spans the full width.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = this@MembersActivity.dpPx(8) }
        })

        val arr = Store.members()
        for (i in 0 until arr.length()) {
            // Each click listener captures its own m, so a row opens the sheet for its own member.
            val m = arr.getJSONObject(i)
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = roundBgPx(Color.WHITE, dpPx(18))
                setPadding(dpPx(14), dpPx(10), dpPx(14), dpPx(10))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpPx(8) }
                pressable()
                setOnClickListener { showMemberSheet(this@MembersActivity, m) { render() } }
            }
            // A member without a color key falls back to the default coral hex, but a malformed
            // string makes parseColor throw, which stops render.
            val color = Color.parseColor(m.optString("color", "#FF8A7A"))
            row.addView(avatarIv(this, m.optString("avatarId", "bear"), 46, color, 3))
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpPx(12), 0, 0, 0)
            }
            col.addView(TextView(this).apply {
                text = m.optString("name"); textSize = 15f; setTextColor(C.INK); setTypeface(null, Typeface.BOLD)
            })
            col.addView(TextView(this).apply {
                text = m.optString("relation"); textSize = 12f; setTextColor(C.MUT)
            })
            // Width 0 with weight 1 gives the text column all leftover space, which pushes the
            // chevron to the right edge.
            row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(ImageView(this).apply { setImageDrawable(iconDrawable(R.drawable.ic_chevron_right, C.MUT, 16)) })
            body.addView(row)
        }

        // 添加成员
        body.addView(TextView(this).apply {
            text = "添加成员"
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(C.CORAL)
            typeface = AppFont.med
            setCompoundDrawables(iconDrawable(R.drawable.ic_plus, C.CORAL, 16), null, null, null)
            compoundDrawablePadding = dpPx(6)
            background = roundBgPx(Color.WHITE, dpPx(18))
            setPadding(dpPx(14), dpPx(12), dpPx(14), dpPx(12))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpPx(8) }
            // Passes null in place of a member object and uses the same re-render callback as the
            // rows.
            pressable(); setOnClickListener { showMemberSheet(this@MembersActivity, null) { render() } }
        })
    }
}
