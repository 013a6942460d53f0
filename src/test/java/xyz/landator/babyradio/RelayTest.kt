/*
 * Exercises remote sharing end to end against a relay stub. The flows covered are: uploading a
 * recording to get a pickup code, picking it up on a simulated second install from the clipboard
 * or a typed code, revoking, retrying a failed upload, concurrent uploads, and the separate card
 * endpoints. Relay calls complete asynchronously, so each step waits on a condition with
 * Kit.waitFor until the expected status, toast or screen text appears. The second phone is
 * simulated by overwriting the settings, members and recordings prefs in place; files in the app
 * folder, including the upload list, are left as they were.
 */
package xyz.landator.babyradio

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference

/** Remote share, receiving and cards, against the relay stub of stubs/. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val clipboard get() = Kit.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private lateinit var audio: ByteArray

    @Before fun seed() {
        Stub.base
        Kit.seedHome()
        Kit.seedRecs(Kit.rec("r1", "m1", "小A", System.currentTimeMillis(), note = "早安"))
        // The seeded recording's bytes are kept so every import can be compared byte for byte.
        audio = File(Kit.app.filesDir, "r1.aac").readBytes()
    }

    private fun share(): String {
        // The callback may run on another thread, so the code comes back through an
        // AtomicReference. Until the code arrives, the wait looks up the task for an empty code.
        val code = AtomicReference<String>()
        UploadManager.startRemoteShare(Kit.app, Store.recordingOf("r1")!!) { c, _ -> code.set(c) }
        Kit.waitFor("upload") { UploadManager.taskOf(Kit.app, code.get() ?: "")?.status == "ready" }
        return code.get()
    }

    /** Another phone: onboarded with its own family, none of its own codes. */
    private fun secondInstall() {
        Kit.prefs("settings", JSONObject().put("agreedPrivacy", true).put("onboarded", true).put("dueKey", "2027-03-01").toString())
        // The second phone's only member is m7, 老爸 with relation 爸爸, so a sender 小A with relation
        // 妈妈 matches nobody there.
        Kit.prefs("members", JSONArray().put(JSONObject().put("id", "m7").put("name", "老爸").put("relation", "爸爸")).toString())
        Kit.prefs("recordings", "[]")
    }

    @Test fun sharedCodeUploadsAndIsPickedUpFromTheClipboardOnAnotherPhone() {
        val a = Kit.launch(TimelineActivity::class.java)
        Kit.longTap(a, "早安"); Kit.tap(a, "分享"); Kit.tap(a, "语音远程分享")
        Kit.waitFor("upload") { UploadManager.tasks(Kit.app).singleOrNull()?.status == "ready" }
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        val code = extractPickupCode(text)!!
        assertEquals(UploadManager.tasks(Kit.app).single().code, code)
        // The chooser's inner intent carries the same text that was placed on the clipboard.
        assertEquals(text, shadowOf(Kit.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The relay already reports the code as ready before the other phone asks for it.
        val (http, q) = pickupQuery(code)
        assertEquals(200, http); assertEquals("ready", q.optString("status"))

        secondInstall()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The activity is taken through a full background and foreground cycle and regains window
        // focus before the test waits for the offer.
        home.pause().stop().restart().start().resume().windowFocusChanged(true)
        val main = home.get()
        Kit.waitFor("the offer") { Kit.onScreen(main, "收到一段声音") }
        // The offer text is built from the sender name, the scene and a 12-second duration.
        assertTrue(Kit.onScreen(main, "「小A」传来一段声音（唱歌 · 12秒），现在收下吗？"))
        Kit.tap(main, "确定")
        Kit.waitFor("the import") { Kit.onScreen(main, "收到啦") }
        val r = Store.recList().single()
        assertEquals(listOf("小A", "shared", "pickup_$code"), listOf(r.optString("memberName"), r.optString("source"), r.optString("cardId")))
        // Because no member matched, the import added one that carries the sender's relation 妈妈.
        assertEquals("妈妈", Store.memberOf(r.optString("memberId"))!!.optString("relation"))
        assertArrayEquals(audio, File(Kit.app.filesDir, r.optString("audioPath")).readBytes())
        // After the import the clipboard holds no non-empty text.
        assertFalse(clipboard.hasPrimaryClip() && clipboard.primaryClip!!.getItemAt(0).text?.isNotEmpty() == true)
        Kit.tap(main, "播放")
        assertEquals(r.optString("id"), shadowOf(Kit.app).nextStartedActivity.getStringExtra("id"))
    }

    @Test fun typedCodesAreImportedAndUnknownOrRevokedOnesAreRefused() {
        val code = share()
        secondInstall()
        val a = Kit.launch(ImportActivity::class.java)
        fun query(text: String) {
            Kit.views(a.window.decorView).filterIsInstance<EditText>().single().setText(text); Kit.tap(a, "查询")
        }
        // "zzzz" is too short for an 8-character code and is refused with a toast. "ZZZZ2222" has
        // the right shape, reaches the relay, and comes back as not found.
        query("zzzz"); assertEquals("请粘贴完整的分享消息，或输入 8 位取件码", Kit.lastToast())
        query("ZZZZ2222"); Kit.waitFor("404") { Kit.lastToast() == "口令无效，请确认复制的是完整分享消息" }
        // A lowercase copy of the code is still accepted.
        query(code.lowercase())
        Kit.waitFor("the offer") { Kit.onScreen(a, "收到一段声音") }
        Kit.tap(a, "确定")
        Kit.waitFor("the import") { Kit.onScreen(a, "收到啦") }
        assertEquals("pickup_$code", Store.recList().single().optString("cardId"))

        val uploads = Kit.launch(UploadsActivity::class.java)
        // After revoking from the uploads list, a query for the same code is answered with the
        // expired message.
        Kit.tap(uploads, "撤回"); Kit.tap(uploads, "确定")
        Kit.waitFor("revoke") { Kit.lastToast() == "已撤回" }
        query(code); Kit.waitFor("410") { Kit.lastToast() == "口令已失效（超过 3 天或对方已撤销）" }
    }

    @Test fun aFailedUploadIsRetriedFromTheUploadsList() {
        // A pickup is created directly on the relay so the code exists there. uploads.json is then
        // written by hand with a failed task for that code and r1.aac, so the retry must upload
        // under the same code.
        val (http, res) = pickupCreate(JSONObject().put("senderName", "小A").put("scene", "唱歌").put("durationSec", 12))
        assertEquals(201, http)
        val code = res.optString("code")
        File(Kit.app.filesDir, "uploads.json").writeText(JSONArray().put(JSONObject().put("code", code).put("recId", "r1")
            .put("fileName", "r1.aac").put("memberName", "小A").put("scene", "唱歌").put("durationSec", 12)
            .put("status", "failed").put("errMsg", "网络异常").put("createdAt", 1L)).toString())
        val a = Kit.launch(UploadsActivity::class.java)
        assertTrue(Kit.onScreen(a, "上传失败：网络异常"))
        Kit.tap(a, "重试")
        Kit.waitFor("the retried upload") { Kit.onScreen(a, "已上传，等家人领取") }
        assertEquals("ready", pickupQuery(code).second.optString("status"))
    }

    @Test fun sharesUploadingAtOnceKeepEveryTask() {
        // Six shares of the same recording are started together, and all six tasks must reach
        // ready with none lost from the list.
        repeat(6) { UploadManager.startRemoteShare(Kit.app, Store.recordingOf("r1")!!) { _, _ -> } }
        Kit.waitFor("six uploads") { UploadManager.tasks(Kit.app).count { it.status == "ready" } == 6 }
    }

    @Test fun cardsRoundTripThroughTheRelay() {
        // The card embeds the recording's audio as Base64. It is uploaded, reported unclaimed, and
        // downloaded back as a JSON body.
        val card = buildCardJson(Store.recordingOf("r1")!!, "小A", "妈妈", "mom", "小豆", Base64.getEncoder().encodeToString(audio))
        val code = AtomicReference<String>(); val claimed = AtomicReference<Boolean>(); val body = AtomicReference<String>()
        uploadCard(card.toString(), { code.set(it) }, { throw AssertionError(it) })
        Kit.waitFor("card code") { code.get() != null }
        cardStatus(code.get(), { claimed.set(it) }, { throw AssertionError(it) })
        Kit.waitFor("status") { claimed.get() == false }
        downloadCard(code.get(), { body.set(it) }, { throw AssertionError(it) })
        Kit.waitFor("card") { body.get() != null }

        // Recordings are cleared so the imported card is the only one. importCard is expected to
        // return null for this successful import.
        Kit.prefs("recordings", "[]")
        assertNull(importCard(JSONObject(body.get()), code.get(), Kit.app))
        val r = Store.recList().single()
        // The sender 小A with relation 妈妈 matches the seeded m1 exactly, so the card lands under m1
        // instead of a new member.
        assertEquals(listOf("m1", card.optString("cardId")), listOf(r.optString("memberId"), r.optString("cardId")))
        assertArrayEquals(audio, File(Kit.app.filesDir, r.optString("audioPath")).readBytes())
        // Once imported, the relay reports the card as claimed.
        claimed.set(null); cardStatus(code.get(), { claimed.set(it) }, { throw AssertionError(it) })
        Kit.waitFor("claimed") { claimed.get() == true }
    }
}
