/*
 * Builds the add/edit member form and can host it in a bottom sheet. The form has a name field, a
 * grid of relation cells in rows of four, an avatar grid in rows of five, and buttons that save
 * through Store.upsertMember or delete through Store.removeMember. Click listeners share the local
 * vars rel, ava and touched. A relation tap also sets the avatar until an avatar has been chosen,
 * and an avatar tap can set the relation through AVATAR_RELATION. paintRels and paintAvs restyle
 * every cell from the current selection, and the caller's close callback runs before any store
 * change.
 */
package xyz.landator.babyradio

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/**
 * 成员表单 + 编辑弹窗。
 */

fun showMemberSheet(act: Activity, m: JSONObject?, onDone: () -> Unit) {
    val dlg = BottomSheetDialog(act)
    // The close lambda captures dlg, so every button that calls close dismisses this sheet.
    dlg.setContentView(
        buildMemberForm(
            act, m,
            header = if (m != null) "编辑成员" else "添加成员",
            showCancel = true,
            close = { dlg.dismiss() },
            onDone = onDone
        )
    )
    dlg.show()
}

/**
 * 返回成员表单视图。header=null 时不渲染标题。
 */
fun buildMemberForm(
    act: Activity, m: JSONObject?, header: String?, showCancel: Boolean,
    close: () -> Unit, onDone: () -> Unit
): LinearLayout {

    val isEdit = m != null
    val wrap = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpPx(24), dpPx(20), dpPx(24), dpPx(28))
    }

    // A stored relation is kept only if it is in RELATIONS or is a key of RELATION_AVATAR; a
    // missing, empty or unknown value becomes "妈妈".
    var rel = m?.optString("relation")?.takeIf { it.isNotEmpty() }?.let {
        if (it in RELATIONS || it in RELATION_AVATAR) it else "妈妈"
    } ?: "妈妈"
    // The avatar is the stored avatarId, else the default for the chosen relation, else "bear"
    // when that relation has no mapping.
    var ava = m?.optString("avatarId")?.takeIf { it.isNotEmpty() } ?: (RELATION_AVATAR[rel] ?: "bear")
    // This starts true when editing, so relation taps never replace an existing member's avatar;
    // when adding, it turns true on the first avatar tap.
    var touched = isEdit

    if (header != null) act.label(header, 17f, C.INK, true)
        .also { it.setPadding(0, 0, 0, it.dpPx(14)); wrap.addView(it) }
    act.label("宝宝怎么称呼您", 12f, C.MUT)
        .also { it.setPadding(0, 0, 0, it.dpPx(6)); wrap.addView(it) }

    val nameIn = EditText(act).apply {
        AppFont.load(act)
        setText(m?.optString("name") ?: ""); textSize = 16f; setSingleLine()
        typeface = AppFont.reg; setTextColor(C.INK); hint = "例如：$rel"; setHintTextColor(C.MUT)
        background = roundBgPx(C.BLUSH, dpPx(16)); setPadding(dpPx(16), dpPx(14), dpPx(16), dpPx(14))
    }
    wrap.addView(nameIn)

    act.label("您是", 12f, C.MUT)
        .also { it.setPadding(0, it.dpPx(14), 0, it.dpPx(6)); wrap.addView(it) }

    // 头像网格建好后才赋值，供关系格子点击时重绘头像
    var repaintAvs: (() -> Unit)? = null
    val relCells = LinkedHashMap<String, TextView>()
    val relGrid = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    RELATIONS.chunked(4).forEach { rowCells ->
        val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        rowCells.forEach { r ->
            val cell = TextView(act).apply {
                tag = r; text = r; textSize = 14f; gravity = Gravity.CENTER
                setPadding(dpPx(6), dpPx(10), dpPx(6), dpPx(10))
                pressable()
                setOnClickListener {
                    rel = r
                    // The avatar follows the relation only while touched is false; repaintAvs is
                    // set once the form is built, so it is non-null by the time a user can tap.
                    if (!touched) { RELATION_AVATAR[r]?.let { ava = it }; repaintAvs?.invoke() }
                    paintRels(relCells, rel); nameIn.hint = "例如：$rel"
                }
            }
            // With weight 1 and zero width, the cells in a row split its width evenly; a short
            // last row, such as two cells, gives each cell half.
            row.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { rightMargin = act.dpPx(8) })
            relCells[r] = cell
        }
        relGrid.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = act.dpPx(8) })
    }
    wrap.addView(relGrid)

    act.label("选个头像", 12f, C.MUT)
        .also { it.setPadding(0, it.dpPx(14), 0, it.dpPx(6)); wrap.addView(it) }

    val avCells = LinkedHashMap<String, ImageView>()
    val avGrid = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    AVATARS.chunked(5).forEach { rowCells ->
        val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        rowCells.forEach { av ->
            val cell = FrameLayout(act)
            val iv = act.avatarIv(av, 52).apply {
                tag = av; pressable()
                setOnClickListener {
                    // paintAvs already redraws the avatars here, so only the relation cells and
                    // the name hint need updating when AVATAR_RELATION maps this avatar.
                    touched = true; ava = av; paintAvs(avCells, ava); popView(this)
                    AVATAR_RELATION[av]?.let {
                        rel = it; paintRels(relCells, rel); nameIn.hint = "例如：$rel"
                    }
                }
            }
            cell.addView(iv, FrameLayout.LayoutParams(act.dpPx(52), act.dpPx(52), Gravity.CENTER))
            row.addView(cell, LinearLayout.LayoutParams(0, act.dpPx(60), 1f))
            avCells[av] = iv
        }
        avGrid.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = act.dpPx(12) })
    }
    wrap.addView(avGrid)
    // Both grids get their first paint only after every cell is in its map, because each paint
    // pass walks the whole map.
    paintRels(relCells, rel); paintAvs(avCells, ava)
    repaintAvs = { paintAvs(avCells, ava) }

    // 底部按钮
    val btnRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dpPx(20), 0, 0) }

    if (isEdit) {
        btnRow.addView(act.btn("删除", false) {
            // The form closes before the confirm dialog opens; Store.removeMember and onDone run
            // only on the "删除" choice, and "再想想" does nothing.
            close()
            act.choose(
                "删除成员", "删除后该成员的专属标签会消失，录音保留。确定吗？",
                "再想想", "删除",
                {},
                { Store.removeMember(m!!.optString("id")); onDone() }
            )
        }.apply { setTextColor(C.RED) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { rightMargin = act.dpPx(8) })
    }
    if (showCancel) btnRow.addView(act.btn("取消", false) { close() },
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { rightMargin = act.dpPx(8) })
    btnRow.addView(act.btn(if (isEdit) "保存" else "添加", true) {
        close()
        // A blank or whitespace-only name falls back to the relation; for example, "  " with rel
        // "妈妈" saves the name "妈妈".
        val name = nameIn.text.toString().trim().ifEmpty { rel }
        // Editing keeps the stored id and color, with COLORS[0] if no color is stored. Adding
        // picks the color by member count modulo the palette size; for example, 7 members and 5
        // colors give COLORS[2].
        if (isEdit) Store.upsertMember(name, rel, ava, m!!.optString("color", COLORS[0]), m.optString("id"))
        else Store.upsertMember(name, rel, ava, COLORS[Store.members().length() % COLORS.size])
        onDone()
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

    wrap.addView(btnRow)
    return wrap
}

/**
 * The selected cell gets a soft coral fill, a 2dp coral stroke, deep text and the medium font, or
 * bold if that font is missing; all other cells get the blush fill, ink text and the regular font.
 */
private fun paintRels(m: Map<String, TextView>, rel: String) {
    m.forEach { (r, c) ->
        val on = r == rel
        c.background = GradientDrawable().apply {
            setColor(if (on) C.CORAL_SOFT else C.BLUSH); cornerRadius = c.dpPx(14).toFloat()
            if (on) setStroke(c.dpPx(2), C.CORAL)
        }.ripple(0x14FF7A66)
        c.setTextColor(if (on) C.DEEP else C.INK)
        c.setTypeface(if (on) AppFont.med ?: Typeface.DEFAULT_BOLD else AppFont.reg ?: Typeface.DEFAULT)
    }
}

private fun paintAvs(m: Map<String, ImageView>, ava: String) {
    m.forEach { (av, iv) ->
        val on = av == ava
        iv.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(if (on) iv.dpPx(3) else iv.dpPx(1), if (on) C.CORAL else C.LINE)
        }
        // The padding equals the stroke width, 3dp when selected and 1dp otherwise, so the image
        // sits inside its ring; the selected avatar is also scaled to 1.08.
        iv.setPadding(if (on) iv.dpPx(3) else iv.dpPx(1), if (on) iv.dpPx(3) else iv.dpPx(1), if (on) iv.dpPx(3) else iv.dpPx(1), if (on) iv.dpPx(3) else iv.dpPx(1))
        iv.scaleX = if (on) 1.08f else 1f; iv.scaleY = if (on) 1.08f else 1f
    }
}
