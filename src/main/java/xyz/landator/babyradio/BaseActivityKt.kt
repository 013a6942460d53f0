/*
 * Permission helpers. Before the system is asked, a dialog that cannot be cancelled explains the
 * purpose, and only its allow button triggers the system request. A permission that is already
 * granted skips everything.
 */
@file:JvmName("BaseActivityKt")

package xyz.landator.babyradio

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout

// —— 统一权限流：先说明用处（弹窗）→ 点允许才弹系统授权 ——
fun hasPerm(a: Activity, p: String) =
    a.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
fun requestPerms(a: Activity, ps: Array<String>, code: Int) {
    a.requestPermissions(ps, code)
}
fun requestPermsWithPurpose(a: Activity, perm: String, code: Int, title: String, purpose: String) {
    if (hasPerm(a, perm)) return
    val dlg = Dialog(a)
    val box = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        background = roundBgPx(Color.WHITE, dpPx(a, 22)); pad(this, 24, 22, 24, 18)
    }
    box.addView(label(a, title, 17f, C.INK, true))
    box.addView(label(a, purpose, 14f, C.MUT).apply { setPadding(0, dpPx(a, 12), 0, 0); setLineSpacing(0f, 1.2f) })
    val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    // Deny only closes the dialog and makes no system request, so the caller gets no result
    // callback.
    row.addView(label(a, "拒绝", 15f, C.MUT, true).apply {
        pad(this, 16, 12, 16, 12); setOnClickListener { dlg.dismiss() }
    })
    row.addView(label(a, "允许", 15f, Color.WHITE, true).apply {
        background = ripple(roundBgPx(C.CORAL, dpPx(a, 999)), 0x24000000)
        pad(this, 26, 12, 26, 12); pressable(this)
        // The dialog closes before the system prompt, and the result arrives in the activity's
        // onRequestPermissionsResult under the same request code.
        setOnClickListener { dlg.dismiss(); requestPerms(a, arrayOf(perm), code) }
    }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dpPx(a, 12) })
    box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dpPx(a, 14), 0, 0) })
    // Because the dialog is not cancelable, back or an outside tap cannot dismiss it; the user
    // must pick a button.
    dlg.setContentView(box); dlg.setCancelable(false); dlg.show()
}
