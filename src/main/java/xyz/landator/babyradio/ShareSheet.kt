/*
 * Builds the bottom-sheet share menu for one recording and runs the three share actions it offers.
 * showShareSheet looks the recording up by id and adds one row per option through showOption.
 * Tapping a row closes the sheet first, then runs its action: the poster sheet, a local copy of
 * the audio shared through FileProvider, or a pickup code fetched through UploadManager and then
 * copied and shared as text. memberRelationOf is a separate lookup over the Store members.
 */
package xyz.landator.babyradio

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import org.json.JSONObject

/** 成员的亲戚关系：优先按 memberId 取成员的 relation 字段，
 *  取不到再按名字找一遍，都没有时返回空串。 */
fun memberRelationOf(memberId: String, name: String): String {
    // The id lookup wins only when its relation is non-empty; an empty relation or unknown id
    // falls through to the name scan.
    Store.memberOf(memberId)?.optString("relation")?.let { if (it.isNotEmpty()) return it }
    // 按 name 也找一遍
    Store.members().let { arr ->
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            // The first member with this name and a non-empty relation wins; same-named members
            // with an empty relation are skipped, and no match yields "".
            if (m.optString("name") == name) {
                m.optString("relation").let { if (it.isNotEmpty()) return it }
            }
        }
    }
    return ""
}

/** 分享面板：图片分享、语音面对面分享、语音远程分享三种方式。 */
fun showShareSheet(act: Activity, recId: String) {
    // An unknown recId shows a toast and builds no sheet.
    val rec = Store.recordingOf(recId) ?: run { toast(act, "录音不见了"); return }
    val sheet = BottomSheetDialog(act)
    val root = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpPx(20), dpPx(18), dpPx(20), dpPx(26))
    }
    // 标题 · 让用户清楚这是在选分享方式
    root.addView(label(act, "分享这段声音", 17f, C.INK, true)
        .apply { setPadding(0, 0, 0, dpPx(2)) })
    // The optString and optInt defaults mean missing fields show as blank text or 0 seconds.
    root.addView(label(act,
        "${rec.optString("memberName")} · ${rec.optString("scene")} · ${rec.optInt("durationSec")}秒",
        12f, C.MUT).apply { setPadding(0, 0, 0, dpPx(10)) })

    // ① 图片分享 · 海报
    showOption(act, root, sheet,
        "图片分享",
        "生成声音卡片，微信里当图片发") { showPosterSheet(act, recId) }
    // ② 直接发送音频给家人（用系统分享 · 适合微信·QQ 文件传输）
    showOption(act, root, sheet,
        "语音面对面分享",
        "直接发语音文件，适合微信传文件，不上传") { shareAudioFile(act, rec) }
    // ③ 远程分享
    showOption(act, root, sheet,
        "语音远程分享",
        "生成取件码口令，对方打开宝宝电台就能听") { sharePickupCode(act, rec) }
    sheet.setContentView(root); sheet.show()
}

/** 单条分享选项 · 标题 + 副标题，点击后关闭面板再执行 */
private fun showOption(act: Activity, parent: LinearLayout, sheet: BottomSheetDialog,
                       title: String, hint: String, onTap: () -> Unit) {
    val opt = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        background = roundBgPx(C.BLUSH, dpPx(16)); setPadding(dpPx(16), dpPx(12),
            dpPx(16), dpPx(12))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = act.dpPx(8) }
        pressable(this)
        // Dismissing before onTap means the action's own chooser or sheet opens after this panel
        // has closed.
        setOnClickListener { sheet.dismiss(); onTap() }
    }
    opt.addView(TextView(act).apply {
        text = title; textSize = 16f; setTextColor(C.INK)
        setTypeface(null, android.graphics.Typeface.BOLD)
    })
    opt.addView(TextView(act).apply {
        text = hint; textSize = 12f; setTextColor(C.MUT); setPadding(0, dpPx(2), 0, 0)
    })
    parent.addView(opt)
}

/** 直接把音频文件通过系统分享面板发出去 · 适合微信传文件 / QQ 离线传文件。
 *  整个动作不上传服务器——纯本地到本地。 */
fun shareAudioFile(act: Activity, rec: JSONObject) {
    try {
        // Only the file name after the last '/' of audioPath is kept and looked up under filesDir.
        val src = File(act.filesDir, rec.optString("audioPath").substringAfterLast('/'))
        if (!src.exists()) { toast(act, "音频文件不存在"); return }
        // 复制进 cache 目录给 FileProvider 提供临时 URI
        val ts = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
            .format(java.util.Date(rec.optLong("createdAt").takeIf { it > 0 } ?: System.currentTimeMillis()))
        // The member name is cleaned first, so "a_b" becomes "ab" and a blank name becomes "家人".
        val fileName = "宝宝电台_${cleanFileName(rec.optString("memberName"))}_$ts.aac"
        val dstDir = File(act.cacheDir, "shared_audio").apply { mkdirs() }
        val dst = File(dstDir, fileName)
        // Sharing the same recording again gives the same name, and overwrite replaces the earlier
        // copy.
        src.copyTo(dst, overwrite = true)
        // The authority must match a provider declared as packageName + ".fileprovider"; a failure
        // here is caught below.
        val uri = androidx.core.content.FileProvider.getUriForFile(act,
            act.packageName + ".fileprovider", dst)
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "audio/aac"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without storage permission.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.startActivity(android.content.Intent.createChooser(send, "把语音发给家人（微信/QQ 均可）"))
    } catch (e: Exception) { toast(act, "分享失败：${e.message ?: ""}") }
}

/**
 * Strips characters not allowed in file names, plus '_', which serves as the separator in the
 * shared name.
 */
private fun cleanFileName(s: String): String =
    s.replace(Regex("[\\\\/:*?\"<>|_]"), "").ifEmpty { "家人" }

/** 远程分享：上传后生成取件码口令，复制到剪贴板并弹系统分享面板 */
fun sharePickupCode(act: Activity, rec: JSONObject) {
    toast(act, "正在生成声音口令…")
    // The callback gets either a code, or null together with an error that is shown in the toast.
    UploadManager.startRemoteShare(act, rec) { code, error ->
        if (code == null) { toast(act, "云端生成口令失败：" + error); return@startRemoteShare }
        val senderName = rec.optString("memberName")
        val scene = rec.optString("scene")
        val dur = rec.optInt("durationSec")
        val full = pickupShareText(code, senderName, scene, dur)
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("babyradio", full))
        // 复制后读回一次剪贴板，出错时忽略
        try {
            // The text read back is discarded, and any exception is ignored.
            cm.primaryClip?.getItemAt(0)?.coerceToText(act)?.toString()
        } catch (e: Exception) {
        }
        toast(act, "口令已复制，上传转后台进行")
        // 同时弹系统分享面板
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            // The same text that was copied to the clipboard is sent through the system share
            // chooser.
            type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, full)
        }
        act.startActivity(android.content.Intent.createChooser(send, "把口令发给家人（微信/QQ 均可）"))
    }
}
