/*
 * Shares a recorded audio file through a pickup code and uploads it in the background.
 * startRemoteShare asks the server for a code, saves a Task to uploads.json in filesDir and then
 * runs runUpload on the same worker thread. runUpload saves status and progress through update,
 * and retry runs it again for a code that already has a Task. Every read-modify-write of the JSON
 * file holds the object's monitor, and each change posts the registered listeners to the main
 * thread.
 */
package xyz.landator.babyradio

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程提货上传管理器：创建提货码并在后台上传音频。
 * 任务持久化到 uploads.json，状态变化通知 UI 刷新。
 */
object UploadManager {
    private const val FILE = "uploads.json"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by its own lock, separate from the object monitor that protects the task file.
     */
    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(l: () -> Unit) { synchronized(listeners) { listeners.add(l) } }
    fun removeListener(l: () -> Unit) { synchronized(listeners) { listeners.remove(l) } }
    private fun notifyUi() = synchronized(listeners) {
        // Iterates over a snapshot, so a listener can add or remove listeners while the posted
        // calls are pending.
        listeners.toList().forEach { l -> main.post { l() } }
    }

    class Task(
        val code: String, val recId: String, val fileName: String,
        val memberName: String, val scene: String, val durationSec: Int,
        val sizeBytes: Long, val status: String, val progress: Int,
        val errMsg: String, val createdAt: Long, val updatedAt: Long
    )

    /**
     * Parses the whole file on every call. A missing or corrupt file gives an empty list instead
     * of an error, and a missing status reads as "created".
     */
    @Synchronized fun tasks(ctx: Context): List<Task> = try {
        val arr = JSONArray(File(ctx.filesDir, FILE).readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Task(
                o.optString("code"), o.optString("recId"), o.optString("fileName"),
                o.optString("memberName"), o.optString("scene"),
                o.optInt("durationSec"), o.optLong("sizeBytes"),
                o.optString("status", "created"), o.optInt("progress"),
                o.optString("errMsg"), o.optLong("createdAt"), o.optLong("updatedAt")
            )
        }.sortedByDescending { it.createdAt }
    } catch (e: Exception) { emptyList() }

    private fun save(ctx: Context, list: List<Task>) = try {
        val arr = JSONArray()
        // Only the 50 newest tasks by createdAt are written, so older tasks are dropped on the
        // next save.
        list.sortedByDescending { it.createdAt }.take(50).forEach {
            arr.put(JSONObject().put("code", it.code).put("recId", it.recId)
                .put("fileName", it.fileName).put("memberName", it.memberName)
                .put("scene", it.scene).put("durationSec", it.durationSec)
                .put("sizeBytes", it.sizeBytes).put("status", it.status)
                .put("progress", it.progress).put("errMsg", it.errMsg)
                .put("createdAt", it.createdAt).put("updatedAt", it.updatedAt))
        }
        File(ctx.filesDir, FILE).writeText(arr.toString())
    } catch (e: Exception) {}

    /**
     * A null argument keeps the old value, and updatedAt is always refreshed. An unknown code
     * returns without saving or notifying.
     */
    @Synchronized private fun update(ctx: Context, code: String, status: String? = null,
                       progress: Int? = null, errMsg: String? = null) {
        val list = tasks(ctx).toMutableList()
        val i = list.indexOfFirst { it.code == code }
        if (i < 0) return
        val t = list[i]
        list[i] = Task(t.code, t.recId, t.fileName, t.memberName, t.scene, t.durationSec,
            t.sizeBytes, status ?: t.status, progress ?: t.progress, errMsg ?: t.errMsg,
            t.createdAt, System.currentTimeMillis())
        save(ctx, list)
        notifyUi()
    }

    fun taskOf(ctx: Context, code: String) = tasks(ctx).find { it.code == code }

    /** 创建分享提货码并启动后台上传。onReady(code,err)（主线程回调）。 */
    fun startRemoteShare(ctx: Context, rec: JSONObject, onReady: (String?, String?) -> Unit) {
        val app = ctx.applicationContext
        // Only the last path segment of audioPath is used, resolved in filesDir: "/x/y/a.m4a"
        // becomes filesDir/a.m4a.
        val file = File(app.filesDir, rec.optString("audioPath").substringAfterLast('/'))
        // This error reaches onReady on the caller's thread, not through the main handler.
        if (!file.exists()) return onReady(null, "音频文件不存在")
        Thread {
            try {
                val size = file.length()
                val meta = JSONObject()
                    .put("senderName", rec.optString("memberName"))
                    .put("senderRelation", memberRelationOf(rec.optString("memberId"), rec.optString("memberName")))
                    .put("senderAvatarId", rec.optString("memberAvatarId", "mom"))
                    .put("senderColor", rec.optString("memberColor", "#FF8A7A"))
                    .put("scene", rec.optString("scene"))
                    .put("note", rec.optString("note"))
                    .put("durationSec", rec.optInt("durationSec"))
                    .put("sizeBytes", size)
                val (status, res) = pickupCreate(meta)
                // On failure no Task is stored. The message is the response's "error" field or,
                // for example, "HTTP 500".
                if (status != 201) {
                    notifyUi()
                    main.post { onReady(null, res.optString("error", "HTTP $status")) }
                    return@Thread
                }
                val code = res.optString("code")
                markMyPickupCode(code)
                // Locks the same monitor as the @Synchronized functions, so this append cannot
                // interleave with an update.
                synchronized(this) {
                    val list = tasks(app).toMutableList()
                    list.add(Task(code, rec.optString("id"), file.name, rec.optString("memberName"),
                        rec.optString("scene"), rec.optInt("durationSec"), size,
                        "created", 0, "", System.currentTimeMillis(), System.currentTimeMillis()))
                    save(app, list)
                }
                notifyUi()
                // The caller gets the code before the upload starts. The upload then continues on
                // this worker thread.
                main.post { onReady(code, null) }
                runUpload(app, code)
            } catch (e: Exception) {
                main.post { onReady(null, e.message ?: "分享失败") }
            }
        }.start()
    }

    /** 手动重试上传。 */
    fun retry(ctx: Context, code: String) {
        val app = ctx.applicationContext
        val t = taskOf(app, code) ?: return
        // A task whose file is gone is marked failed and no thread starts.
        if (!File(app.filesDir, t.fileName).exists()) {
            update(app, code, "failed", null, "原音频已被删除")
            return
        }
        // Resets progress to 0 and clears the old error before the thread starts, so the UI shows
        // a fresh attempt.
        update(app, code, "uploading", 0, "")
        Thread { runUpload(app, code) }.start()
    }

    private fun runUpload(app: Context, code: String) {
        val t = taskOf(app, code) ?: return
        val file = File(app.filesDir, t.fileName)
        try {
            pickupSetStatus(code, "uploading")
            update(app, code, "uploading")
            // Integer division gives -10/5 = -2, so p=0 saves at once. p=1..4 stay in bucket 0,
            // and p=5 saves again, so at most one write happens per 5% bucket.
            var lastSaved = -10
            val (status, res) = pickupUploadFile(code, file, { p ->
                if (p / 5 > lastSaved / 5) {   // 每 5% 落盘一次
                    lastSaved = p
                    update(app, code, progress = p)
                }
            })
            // Only 201 counts as success, and it forces progress to 100.
            if (status == 201) {
                update(app, code, "ready", 100, "")
            } else {
                pickupSetStatus(code, "failed")
                update(app, code, "failed", errMsg = res.optString("error", "HTTP $status"))
            }
        } catch (e: Exception) {
            // Nested try, so a failed remote status call still lets the local task be marked
            // failed.
            try { pickupSetStatus(code, "failed") } catch (e2: Exception) {}
            update(app, code, "failed", errMsg = e.message ?: "网络异常")
        }
    }
}
