package xyz.landator.babyradio

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

/** 分享记录：远程分享的上传任务与进度；失败可重试，口令可撤回。 */
class UploadsActivity : BaseActivity() {
    private lateinit var body: LinearLayout
    private val refresh: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sv = ScrollView(this).apply { setBackgroundColor(C.BG); isVerticalScrollBarEnabled = false }
        body = vlayout(this).apply { pad(this, 16, 8, 16, 16) }
        sv.addView(body)
        setContentView(sv)
    }

    /** Renders on every return and follows the uploads while the list is showing. */
    override fun onResume() { super.onResume(); UploadManager.addListener(refresh); render() }
    override fun onPause() { UploadManager.removeListener(refresh); super.onPause() }

    private fun render() {
        body.removeAllViews()
        body.addView(titleBar(this, "分享记录"))
        val tasks = UploadManager.tasks(this)
        if (tasks.isEmpty()) body.addView(label(this, "还没有远程分享过声音", 13f, C.MUT).apply {
            gravity = Gravity.CENTER; pad(this, 0, 48, 0, 0)
        }, LinearLayout.LayoutParams(-1, -2))
        for (t in tasks) body.addView(card(this).apply {
            addView(label(this@UploadsActivity, "${t.memberName} · ${t.scene} · ${fmtDur(t.durationSec)}", 15f, C.INK, true))
            addView(label(this@UploadsActivity, "取件码 ${t.code} · ${fmtStamp(t.createdAt)}", 12f, C.MUT))
            addView(label(this@UploadsActivity, statusText(t), 13f, if (t.status == "failed") C.RED else C.CORAL).apply { pad(this, 0, 6, 0, 0) })
            if (t.status == "uploading") addView(ProgressBar(this@UploadsActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100; progress = t.progress
            })
            addView(LinearLayout(this@UploadsActivity).apply {
                pad(this, 0, 10, 0, 0)
                if (t.status == "failed") addView(btn(this@UploadsActivity, "重试", true) { UploadManager.retry(this@UploadsActivity, t.code) },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dpPx(8) })
                addView(btn(this@UploadsActivity, "撤回", false) { revoke(t.code) }, LinearLayout.LayoutParams(0, -2, 1f))
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpPx(10) })
    }

    private fun statusText(t: UploadManager.Task) = when (t.status) {
        "created" -> "等待上传"
        "uploading" -> "上传中 ${t.progress}%"
        "ready" -> "已上传，等家人领取"
        "failed" -> "上传失败：${t.errMsg}"
        else -> t.status
    }

    private fun revoke(code: String) = confirm(this, "撤回这段声音？", "撤回后取件码失效，家人就收不到了。") {
        Thread {
            val msg = try { pickupRevoke(code).let { if (it in 200..299) "已撤回" else "撤回失败（HTTP $it）" } }
                catch (e: Exception) { "撤回失败：" + (e.message ?: "网络异常") }
            runOnUiThread { toast(this, msg) }
        }.start()
    }
}
