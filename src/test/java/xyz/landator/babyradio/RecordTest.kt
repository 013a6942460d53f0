/*
 * Records through RecordActivity with microphone access granted. The test stands in for the system
 * by building the service that the activity asked to start, then saves the take with a note, a tag
 * and a speaker, and checks the fields that readers of a recording use. A second test refuses the
 * microphone, first in the app's own explanation and then in the system prompt. It expects no
 * service to start and nothing to be saved.
 */
package xyz.landator.babyradio

import android.Manifest
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    @Before fun seed() = Kit.seedHome()

    @Test fun recordsWhileTheServiceRunsAndSavesWhatReadersUse() {
        shadowOf(Kit.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val a = Kit.launch(RecordActivity::class.java)
        Kit.tap(a, "讲故事")
        Kit.tap(a, "@ic_mic")
        // The system starts the service the app asked for.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(Kit.app).nextStartedService).create().startCommand(0, 1)
        assertTrue(RecordingService.isRunning())
        // Five seconds of looper time produce the 5 to 6 second duration checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Kit.tap(a, "@ic_mic")
        // Stopping asks the system to stop the service. The test destroys the service itself,
        // after which isRunning reports false.
        assertNotNull(shadowOf(Kit.app).nextStoppedService); service.destroy()
        assertFalse(RecordingService.isRunning())

        Kit.views(Kit.openDialogs().last().window!!.decorView).filterIsInstance<EditText>().single().setText("想你了")
        // The speaker picked in the save dialog is the one whose id, name, avatar and colour the
        // saved recording carries.
        Kit.tap(a, "#第一次"); Kit.tap(a, "大B"); Kit.tap(a, "保存")

        val r = Store.recList().single()
        assertEquals(listOf("m2", "大B", "dad", "#7FB5E8", "讲故事", "想你了", "aac", gestInfo().weekText),
            listOf("memberId", "memberName", "memberAvatarId", "memberColor", "scene", "note", "mime", "gestText").map { r.optString(it) })
        assertEquals(listOf("第一次"), Store.recTags(r))
        // createdAt must fall within the last minute, which allows for the five seconds the test
        // advanced.
        assertTrue(r.optInt("durationSec") in 5..6 && System.currentTimeMillis() - r.optLong("createdAt") < 60_000)
        assertTrue(File(Kit.app.filesDir, r.optString("audioPath")).exists() && r.optString("id").isNotEmpty())
        val home = Kit.follow()
        assertTrue(home is MainActivity && Kit.onScreen(home, "大B · 讲故事"))
    }

    @Test fun withoutTheMicrophoneNothingIsRecorded() {
        val a = Kit.launch(RecordActivity::class.java)
        Kit.tap(a, "@ic_mic")
        assertTrue(Kit.onScreen(a, "麦克风权限使用说明"))
        Kit.tap(a, "拒绝")
        // Declining the app's own explanation never reaches a system permission request.
        assertNull(shadowOf(a).lastRequestedPermission)
        Kit.tap(a, "@ic_mic"); Kit.tap(a, "允许")
        // The system prompt is answered with a denial, which ends in the toast and an untouched
        // screen.
        Kit.answerPermissions(a, grant = false)
        assertEquals("没有麦克风权限，无法录音；可在系统设置 > 应用权限里开启", Kit.lastToast())
        assertNull(shadowOf(Kit.app).nextStartedService)
        assertTrue(Kit.onScreen(a, "点一下开始录音") && Store.recList().isEmpty())
    }
}
