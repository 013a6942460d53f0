/*
 * Plays seeded recordings in the player screen against Robolectric's media player, which reports
 * every file as 60 000 ms long. It checks pause, seek, speed, loop modes, the sleep timer, and
 * moving between recordings. The activity's private MediaPlayer field "mp" is read by reflection
 * so its state can be asserted directly. Loop mode is stored in Store's settings, so a screen
 * opened later reads the mode set on an earlier one.
 */
package xyz.landator.babyradio

import android.content.Intent
import android.os.Looper
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * now is fixed once per test instance, so the seeded times order r1 newest, then r2, then r3.
     */
    private val now = System.currentTimeMillis()

    // Showing the player's animated background moves the test clock on by several seconds, so the
    // sound lasts a minute.
    @Before fun seed() {
        Kit.seedHome()
        Kit.seedRecs(Kit.rec("r1", "m1", "小A", now - 1000), Kit.rec("r2", "m2", "大B", now - 2000), Kit.rec("r3", "m1", "小A", now - 3000))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun open(id: String) = Kit.launch(PlayerActivity::class.java, Intent(Kit.app, PlayerActivity::class.java).putExtra("id", id))
    /**
     * The reflection depends on the activity field being named exactly "mp".
     */
    private fun player(a: PlayerActivity) = a.javaClass.getDeclaredField("mp").apply { isAccessible = true }.get(a) as android.media.MediaPlayer
    private fun startedId() = shadowOf(Kit.app).nextStartedActivity?.getStringExtra("id")

    @Test fun playPauseSeekSpeedLoopAndTimer() {
        val a = open("r2")
        val mp = player(a)
        assertTrue(mp.isPlaying)
        // The share and back buttons lie above the full-screen background and content layers.
        val root = a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        // The layer order expected is: two non-image layers (background and content) first, then
        // the two icon buttons drawn above them.
        assertEquals(listOf(false, false, true, true), (0 until root.childCount).map { root.getChildAt(it) is android.widget.ImageView })
        Kit.tap(a, "@ic_pause"); assertFalse(mp.isPlaying)
        val bar = Kit.views(a.window.decorView).filterIsInstance<SeekBar>().single()
        // Progress 500 lands at 30 000 ms, halfway through the 60 000 ms sound. The test fires the
        // stop-tracking callback itself, because that is where the seek is applied.
        bar.progress = 500; shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar); Kit.idle()
        assertEquals(30_000, mp.currentPosition)
        // Tapping the "1x" label sets the speed to 0.75 and leaves playback paused.
        Kit.tap(a, "1x"); assertEquals(0.75f, mp.playbackParams.speed); assertFalse(mp.isPlaying)
        Kit.tap(a, "@ic_play"); assertTrue(mp.isPlaying)

        Kit.tap(a, "列表循环"); assertEquals(2, Store.settings().optInt("loopMode"))
        Kit.tap(a, "不循环"); assertEquals(0, Store.settings().optInt("loopMode")); assertTrue(mp.isLooping)
        open("r1").let { b -> assertTrue(Kit.onScreen(b, "单曲循环")); assertTrue(player(b).isLooping) }

        // Starting the timer shows a ten-minute label. Advancing the main looper by ten minutes
        // fires it, which pauses playback and shows a toast.
        Kit.tap(a, "定时关"); assertTrue(Kit.onScreen(a, "定时10分"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertFalse(mp.isPlaying); assertEquals("定时到，已暂停", Kit.lastToast())
    }

    @Test fun listLoopPlaysTheNextOneAndSwipesReachNeighbours() {
        val a = open("r2")
        // Sixty-one seconds runs past the one-minute length of r2. At the end of playback the
        // player opens r3, the next older recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("r3", startedId())

        val b = open("r2")
        // The swipe target is found by its shape: a clickable FrameLayout with no click listener
        // whose first child is also a FrameLayout.
        val disc = Kit.views(b.window.decorView).first { it.isClickable && it is android.widget.FrameLayout && it.hasOnClickListeners().not() && (it as android.widget.FrameLayout).getChildAt(0) is android.widget.FrameLayout }
        fun swipe(dx: Float) { Kit.swipe(disc, 200f, 200f, dx); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // Swiping left opens the older neighbour r3 and swiping right the newer r1. Each swipe
        // gets one second of looper time to finish.
        swipe(-400f); assertEquals("r3", startedId())
        swipe(400f); assertEquals("r1", startedId())
    }
}
