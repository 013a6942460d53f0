/*
 * Client for a card relay service plus local bookkeeping for shared voice recordings. The card
 * flow builds a JSON card with base64 audio and uploads it for a pickup code; the receiver
 * downloads it by code and importCard stores the audio and a recording. The pickup flow under
 * /api/v1/pickups creates an entry, uploads the audio file, queries it, and lets importPickup
 * stream the audio to disk. Both import paths resolve the sender to a family member through
 * matchIdentity and Store before adding the recording. Handled and own pickup codes are kept in
 * Store settings.
 */
package xyz.landator.babyradio

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 中转服务地址；JVM 属性 babyradio.api 可改指别处（如本机的 stubs/ 服务） */
val API_BASE: String get() = System.getProperty("babyradio.api") ?: "https://api.babyradio.example"
/**
 * Same prefix that pickupShareText and the extractPickupCode regex write out literally, so
 * changing it here alone changes neither.
 */
const val PICKUP_PREFIX = "BBRADIO://pickup/"

/**
 * Blocking GET that returns the status code and the body as text; for non-2xx the body comes from
 * the error stream, or is empty if there is none.
 */
fun apiGet(path: String): Pair<Int, String> {
    val c = URL(API_BASE + path).openConnection() as HttpURLConnection
    c.connectTimeout = 15000; c.readTimeout = 30000
    return try {
        c.requestMethod = "GET"
        val code = c.responseCode
        // Reading responseCode performs the request, so this line must run after requestMethod is
        // set.
        val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        code to body
    } finally { c.disconnect() }
}

/**
 * Only the status code is returned; no response body is read.
 */
fun apiDelete(path: String): Int {
    val c = URL(API_BASE + path).openConnection() as HttpURLConnection
    c.connectTimeout = 15000; c.requestMethod = "DELETE"
    return try { c.responseCode } finally { c.disconnect() }
}

/** 上传卡片 JSON（multipart 字段名 file）→ 取件码 */
fun uploadCard(json: String, onCode: (String) -> Unit, onErr: (String) -> Unit) {
    // Runs on a new thread, so onCode and onErr are called off the caller's thread and the caller
    // must switch threads before touching UI.
    Thread {
        try {
            val body = json.toByteArray(Charsets.UTF_8)
            val boundary = "BBCARD"
            // The whole card is sent as one multipart part named file; the JSON bytes sit between
            // head and tail.
            val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"card.bbcard\"\r\nContent-Type: application/json\r\n\r\n".toByteArray(Charsets.UTF_8)
            val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
            val payload = head + body + tail
            val c = URL("$API_BASE/api/cards").openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 60000
            c.requestMethod = "POST"; c.doOutput = true
            // Fixed-length mode needs the exact byte count, which is why the payload is assembled
            // in full before connecting.
            c.setFixedLengthStreamingMode(payload.size)
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.outputStream.write(payload); c.outputStream.flush(); c.outputStream.close()
            val code = c.responseCode
            val resp = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
            c.disconnect()
            // Only 201 counts as success; any other code, including other 2xx, goes to onErr with
            // the body's error field, or with e.g. "HTTP 500" when the body is not JSON.
            if (code == 201) onCode(JSONObject(resp).optString("code"))
            else onErr((try { JSONObject(resp) } catch (_: Exception) { JSONObject() }).optString("error", "HTTP $code"))
        } catch (e: Exception) { onErr(e.message ?: "上传失败") }
    }.start()
}

/** 凭取件码下载卡片 JSON */
fun downloadCard(code: String, onJson: (String) -> Unit, onErr: (String) -> Unit) {
    Thread {
        try {
            // The code is URL-encoded before it is placed in the path.
            val c = URL("$API_BASE/api/cards/${java.net.URLEncoder.encode(code,"UTF-8")}").openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 30000
            val http = c.responseCode
            val body = (if (http in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
            c.disconnect()
            // Success hands over the raw body text unparsed; parsing is left to the caller.
            if (http in 200..299) onJson(body) else onErr((try { JSONObject(body) } catch (_: Exception) { JSONObject() }).optString("error", "HTTP $http"))
        } catch (e: Exception) { onErr(e.message ?: "下载失败") }
    }.start()
}

fun deleteCard(code: String, onDone: () -> Unit) {
    Thread {
        // Failures are swallowed and onDone runs regardless, so callers learn nothing about
        // whether the delete succeeded.
        try { apiDelete("/api/cards/" + java.net.URLEncoder.encode(code, "UTF-8")) } catch (_: Exception) {}
        onDone()
    }.start()
}

/** 回执查询：是否已领取 */
fun cardStatus(code: String, onClaimed: (Boolean) -> Unit, onErr: (String) -> Unit) {
    Thread {
        try {
            val c = URL("$API_BASE/api/cards/${java.net.URLEncoder.encode(code, "UTF-8")}/status").openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 15000
            val http = c.responseCode
            // Only exactly 200 is success here; other 2xx codes are reported through onErr.
            val body = (if (http == 200) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
            c.disconnect()
            // A missing downloaded field reads as false, i.e. not yet claimed.
            if (http == 200) onClaimed(JSONObject(body).optBoolean("downloaded", false))
            else onErr("HTTP $http")
        } catch (e: Exception) { onErr(e.message ?: "查询失败") }
    }.start()
}

/** 按发送者的称呼+名字匹配家庭成员：两者都相同为 exact，任一相同为 partial */
fun matchIdentity(card: JSONObject): Match {
    // A card without a sender object always yields level none.
    val sender = card.optJSONObject("sender") ?: return Match("none", null, emptyList())
    val rel = sender.optString("relation")
    val name = sender.optString("name")
    val members = Store.members()
    val all = (0 until members.length()).map { members.getJSONObject(it) }
    // The first member matching both relation and name wins; any other exact duplicates are
    // ignored.
    val exact = all.firstOrNull { it.optString("relation") == rel && it.optString("name") == name }
    if (exact != null) return Match("exact", exact, emptyList())
    // Example: sender relation matches a member but the name differs, so that member lands in the
    // partial candidates.
    val partial = all.filter { it.optString("relation") == rel || it.optString("name") == name }
    return if (partial.isNotEmpty()) Match("partial", null, partial) else Match("none", null, emptyList())
}

/**
 * Builds a version 2 card; the recording's createdAt is stored as recordedAt, which importCard
 * reads back as the new recording's createdAt.
 */
fun buildCardJson(rec: JSONObject, senderName: String, senderRel: String,
                  senderAvatarId: String, babyName: String, audioB64: String): JSONObject =
    JSONObject().put("v", 2)
        .put("cardId", rec.optString("cardId", "c${System.currentTimeMillis()}"))
        .put("createdAt", System.currentTimeMillis())
        .put("sender", JSONObject().put("name", senderName).put("relation", senderRel).put("avatarId", senderAvatarId))
        .put("baby", JSONObject().put("name", babyName))
        .put("recording", JSONObject().put("scene", rec.optString("scene"))
            .put("tags", rec.optJSONArray("tags") ?: JSONArray())
            .put("note", rec.optString("note"))
            .put("durationSec", rec.optInt("durationSec"))
            .put("gestText", rec.optString("gestText"))
            .put("recordedAt", rec.optLong("createdAt")))
        .put("audio", JSONObject().put("format", "aac").put("b64", audioB64))

/** 从粘贴的文本中取出 8 位取件码（大写） */
fun extractPickupCode(text: String?): String? {
    if (text.isNullOrEmpty()) return null
    // Finds the first occurrence anywhere in the text; the prefix must match exactly, while the
    // eight code characters may be any case.
    val m = Regex("BBRADIO://pickup/([A-Za-z0-9]{8})").find(text) ?: return null
    return m.groupValues[1].uppercase(Locale.ROOT)
}

/**
 * The code is wrapped in 《》 so that extractPickupCode can find it again inside the pasted message.
 */
fun pickupShareText(code: String, senderName: String, scene: String, durSec: Int): String =
    "【宝宝电台】$senderName 送来一段声音（$scene · ${durSec}秒）\n长按复制这整条消息，打开「宝宝电台」就能收听 ↓\n《BBRADIO://pickup/${code}》"

/**
 * Only one handled code is remembered, so marking a new one forgets the previous.
 */
fun pickupHandled(code: String): Boolean =
    Store.settings().optString("handledPickup", "") == code

fun markPickupHandled(code: String) {
    val s = Store.settings()
    s.put("handledPickup", code)
    Store.saveSettings(s)
}

fun myPickupCode(code: String): Boolean =
    Store.settings().optString("myPickupCodes", "").split(',').contains(code)

/** 记录自己发出的取件码（最新在前，最多 32 个） */
fun markMyPickupCode(code: String) {
    val s = Store.settings()
    // Splitting an empty setting gives one empty string, which the filter drops.
    val list = s.optString("myPickupCodes", "").split(',').filter { it.isNotEmpty() }.toMutableList()
    list.remove(code)
    list.add(0, code)
    // Example: stored "A,B,C" and code B gives "B,A,C"; a 33rd code pushes the oldest off the end.
    s.put("myPickupCodes", list.take(32).joinToString(","))
    Store.saveSettings(s)
}

/**
 * Returns null on success or a readable error message; missing sender, recording or audio objects
 * throw and end up as that message.
 */
fun importCard(card: JSONObject, code: String, ctx: Context): String? {
    return try {
        val sender = card.getJSONObject("sender")
        val rec = card.getJSONObject("recording")
        val audio = card.getJSONObject("audio")
        val match = matchIdentity(card)
        val cardId = card.optString("cardId", "c${System.currentTimeMillis()}")
        val fn = "card_$cardId.aac"
        // The audio is written under filesDir with a name derived from cardId, so importing the
        // same card again overwrites the same file.
        val bytes = Base64.getDecoder().decode(audio.optString("b64"))
        ctx.openFileOutput(fn, Context.MODE_PRIVATE).use { it.write(bytes) }
        // A partial match takes the first candidate as is; with no match, a new member is created
        // from the sender fields with a default color.
        val member = when (match.level) {
            "exact" -> match.member!!
            "partial" -> match.candidates.first()
            else -> Store.upsertMember(sender.optString("name"), sender.optString("relation"),
                sender.optString("avatarId"), sender.optString("color", "#FF8A7A"))
        }
        // The new recording points at the audio by file name only, relative to the app's files
        // directory.
        val rec2 = JSONObject()
            .put("id", "r${System.currentTimeMillis()}").put("memberId", member.optString("id"))
            .put("memberName", member.optString("name"))
            .put("memberAvatarId", member.optString("avatarId"))
            .put("memberColor", member.optString("color"))
            .put("scene", rec.optString("scene")).put("note", rec.optString("note"))
            .put("tags", rec.optJSONArray("tags") ?: JSONArray())
            .put("audioPath", fn).put("mime", "aac")
            .put("durationSec", rec.optInt("durationSec"))
            .put("gestText", rec.optString("gestText"))
            .put("createdAt", rec.optLong("recordedAt"))
            .put("source", "shared").put("cardId", cardId)
        Store.addRecording(rec2)
        // The relay copy is deleted in the background after import; the empty callback ignores the
        // outcome.
        deleteCard(code) {}
        null
    } catch (e: Exception) { "导入失败：" + (e.message ?: "数据无效") }
}

/* ───── 拾音口（/api/v1/pickups/{code}） ───── */

fun apiSend(method: String, path: String, body: String): Pair<Int, String> {
    // Shared by the pickup calls for any JSON request body; the body is written before the
    // response is read.
    val c = URL("$API_BASE$path").openConnection() as HttpURLConnection
    c.connectTimeout = 15000; c.readTimeout = 30000
    c.requestMethod = method; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    val b = body.toByteArray(Charsets.UTF_8)
    c.setFixedLengthStreamingMode(b.size)
    c.outputStream.use { it.write(b) }
    // If reading the input stream throws (HttpURLConnection does so for error codes), the catch
    // below reads the code and the error body instead.
    return try {
        val code = c.responseCode
        code to c.inputStream.bufferedReader().readText()
    } catch (e: Exception) {
        val code = c.responseCode
        val errBody = c.errorStream?.bufferedReader()?.readText() ?: ""
        code to errBody
    } finally { c.disconnect() }
}

/**
 * A body that is not JSON becomes an empty object, so callers must check the status code.
 */
fun pickupCreate(meta: JSONObject): Pair<Int, JSONObject> {
    val (code, body) = apiSend("POST", "/api/v1/pickups", meta.toString())
    return code to try { JSONObject(body) } catch (_: Exception) { JSONObject() }
}

fun pickupSetStatus(code: String, status: String): Int {
    val path = "/api/v1/pickups/${java.net.URLEncoder.encode(code, "UTF-8")}/status"
    return apiSend("PUT", path, JSONObject().put("status", status).toString()).first
}

/**
 * Same parsing rule as pickupCreate: invalid or empty bodies yield an empty JSONObject.
 */
fun pickupQuery(code: String): Pair<Int, JSONObject> {
    val (http, body) = apiGet("/api/v1/pickups/${java.net.URLEncoder.encode(code, "UTF-8")}")
    return http to try { JSONObject(body) } catch (_: Exception) { JSONObject() }
}

/**
 * Streams the file in 32 KB chunks inside one multipart part instead of loading it into memory.
 */
fun pickupUploadFile(code: String, f: File, onProgress: (Int) -> Unit): Pair<Int, JSONObject> {
    val boundary = "BBPICKUP"
    val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.aac\"\r\nContent-Type: audio/aac\r\n\r\n".toByteArray(Charsets.UTF_8)
    val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
    // The exact total is required by fixed-length streaming mode; head and tail are counted
    // alongside the file size.
    val total = head.size + f.length().toInt() + tail.size
    val c = URL("$API_BASE/api/v1/pickups/${java.net.URLEncoder.encode(code, "UTF-8")}/file").openConnection() as HttpURLConnection
    c.connectTimeout = 15000; c.readTimeout = 120000
    c.requestMethod = "PUT"; c.doOutput = true
    c.setFixedLengthStreamingMode(total)
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    return try {
        val out = c.outputStream
        out.write(head)
        f.inputStream().use { ins ->
            val buf = ByteArray(32 * 1024)
            var sent = 0L; var lastPct = -1
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                out.write(buf, 0, n); sent += n
                // Example: a 200000-byte file after its first 32768-byte chunk reports 16; an
                // empty file never enters this division, so onProgress is never called.
                val pct = (sent * 100 / f.length()).toInt()
                if (pct != lastPct) { lastPct = pct; onProgress(pct) }
            }
        }
        out.write(tail); out.flush(); out.close()
        val http = c.responseCode
        val body = (if (http in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        http to try { JSONObject(body) } catch (_: Exception) { JSONObject() }
    } finally { c.disconnect() }
}

/**
 * The file is written only on a 2xx response; otherwise it is left untouched and only the code is
 * returned.
 */
fun pickupDownload(code: String, outFile: File): Int {
    val c = URL("$API_BASE/api/v1/pickups/${java.net.URLEncoder.encode(code, "UTF-8")}/download").openConnection() as HttpURLConnection
    c.connectTimeout = 15000; c.readTimeout = 60000
    return try {
        val http = c.responseCode
        if (http in 200..299) {
            c.inputStream.use { ins -> outFile.outputStream().use { out -> ins.copyTo(out, 32 * 1024) } }
        }
        http
    } finally { c.disconnect() }
}

/**
 * Returns the DELETE status code; callers interpret it.
 */
fun pickupRevoke(code: String): Int =
    apiDelete("/api/v1/pickups/${java.net.URLEncoder.encode(code, "UTF-8")}")

/** 从拾音口查询结果取出发送者的 name / relation */
fun pickupSenderJson(q: JSONObject): JSONObject =
    JSONObject().put("name", q.optJSONObject("sender")?.optString("name") ?: "")
        .put("relation", q.optJSONObject("sender")?.optString("relation") ?: "")

/**
 * Maps known relation words to avatar ids; any other relation gets "star".
 */
fun defaultAvatarFor(relation: String): String = when (relation) {
    "妈妈" -> "mom"; "爸爸" -> "dad"; "奶奶" -> "nai"; "爷爷" -> "ye"
    "外婆" -> "wp"; "外公" -> "wg"; else -> "star"
}

/**
 * Returns an error message or null, paired with the new recording id, which is empty on failure.
 */
fun importPickup(q: JSONObject, code: String, ctx: Context): Pair<String?, String> {
    return try {
        // 拉音频并保存到 app 私有目录
        val fn = "pickup_$code.aac"
        val http = pickupDownload(code, File(ctx.filesDir, fn))
        // 410 gets its own message saying the voice was already taken; the early return skips
        // member lookup.
        if (http !in 200..299) return (if (http == 410) "该语音已经被取走" else "下载失败（HTTP $http）") to ""
        val sender = q.getJSONObject("sender")
        val rec = q.getJSONObject("recording")
        // Only the sender is wrapped into a card-shaped object, since matchIdentity reads nothing
        // else.
        val match = matchIdentity(JSONObject().put("sender", sender))
        // For partial matches, candidates whose name matches come first; e.g. [relation-only
        // match, name match] picks the name match.
        val member = when (match.level) {
            "exact" -> match.member!!
            "partial" -> match.candidates.sortedByDescending { it.optString("name") == sender.optString("name") }.first()
            else -> {
                // Empty avatar or color fields fall back to a relation-based avatar and the
                // default color.
                val rel = sender.optString("relation")
                Store.upsertMember(sender.optString("name"), rel,
                    sender.optString("avatarId").ifEmpty { defaultAvatarFor(rel) },
                    sender.optString("color").ifEmpty { "#FF8A7A" })
            }
        }
        // The id and createdAt come from the time of import, not of recording; cardId is tagged
        // with the pickup code.
        val recId = "r${System.currentTimeMillis()}"
        val rec2 = JSONObject()
            .put("id", recId).put("memberId", member.optString("id"))
            .put("memberName", member.optString("name"))
            .put("memberAvatarId", member.optString("avatarId"))
            .put("memberColor", member.optString("color"))
            .put("scene", rec.optString("scene")).put("note", rec.optString("note"))
            .put("tags", rec.optJSONArray("tags") ?: JSONArray())
            .put("audioPath", fn).put("mime", "aac")
            .put("durationSec", rec.optInt("durationSec"))
            .put("gestText", "").put("createdAt", System.currentTimeMillis())
            .put("source", "shared").put("cardId", "pickup_$code")
        Store.addRecording(rec2)
        null to recId
    } catch (e: Exception) { ("导入失败：" + (e.message ?: "数据无效")) to "" }
}
