/*
 * Drives the main activity's home tab with a seeded family and four recordings. It checks the
 * pregnancy card, the member chips, the recent list, the bottom tabs, and then the daily check-in
 * with its calendar. Assertions read text on screen and pop the application's queue of started
 * activities, so each tap that navigates is followed by exactly one read of that queue.
 */
package xyz.landator.babyradio

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun started() = shadowOf(Kit.app).nextStartedActivity

    @Test fun homeShowsCardMembersRecentAndTabs() {
        Kit.seedHome()
        val now = System.currentTimeMillis()
        // Timestamps one second apart order r1 as the newest and r4 as the oldest. With only three
        // recent rows, r4 ("小A · 聊天") drops off while r2 ("大B · 讲故事") stays.
        Kit.seedRecs(Kit.rec("r1", "m1", "小A", now - 1000), Kit.rec("r2", "m2", "大B", now - 2000, scene = "讲故事"),
            Kit.rec("r3", "m1", "小A", now - 3000), Kit.rec("r4", "m1", "小A", now - 4000, scene = "聊天"))
        val a = Kit.launch(MainActivity::class.java)
        assertTrue(Kit.onScreen(a, gestInfo().weekText))
        assertTrue(Kit.onScreen(a, "大B · 讲故事"))
        assertFalse(Kit.onScreen(a, "小A · 聊天"))   // only the newest three

        Kit.tap(a, gestInfo().weekText); assertEquals(GuideActivity::class.java.name, started().component!!.className)
        Kit.tap(a, "大B")
        // Tapping a member chip switches Store's current member to m2 and announces the new
        // speaker with a toast.
        assertEquals("m2", Store.currentMember()!!.optString("id")); assertEquals("现在是「大B」在说话", Kit.lastToast())
        // The plus icon opens the add-member dialog. Dismissing every open dialog lets the later
        // taps reach the activity instead of the dialog.
        Kit.tap(a, "@ic_plus"); assertTrue(Kit.onScreen(a, "添加成员")); Kit.openDialogs().forEach { it.dismiss() }
        Kit.tap(a, "大B · 讲故事"); assertEquals("r2", started().getStringExtra("id"))
        Kit.tap(a, "全部"); assertEquals(TimelineActivity::class.java.name, started().component!!.className)
        Kit.tap(a, "@ic_mic"); assertEquals(RecordActivity::class.java.name, started().component!!.className)

        // The three tabs are stacked; the one showing is the top visible child.
        val webs = Kit.views(a.window.decorView).filterIsInstance<WebView>()
        val frame = webs[0].parent as android.view.ViewGroup
        fun top() = (0 until frame.childCount).map { frame.getChildAt(it) }.last { it.visibility == View.VISIBLE }
        Kit.tap(a, "百科")
        assertEquals("file:///android_asset/encyclopedia.html", shadowOf(top() as WebView).lastLoadedUrl)
        Kit.tap(a, "盲盒")
        assertEquals("file:///android_asset/predict.html", shadowOf(top() as WebView).lastLoadedUrl)
        // Back on the home tab the topmost visible child is no longer a WebView, so the home
        // content is what shows.
        Kit.tap(a, "首页"); assertFalse(top() is WebView)
    }

    @Test fun checkInCountsTheStreakAndTheCalendarListsTheDay() {
        Kit.seedHome()
        // Yesterday's date key already lists m1, so checking in today extends the run to 2 days.
        Kit.prefs("days", org.json.JSONObject().put(dateKey(java.util.Date(System.currentTimeMillis() - 86_400_000L)), org.json.JSONArray().put("m1")).toString())
        Kit.seedRecs(Kit.rec("r1", "m1", "小A", System.currentTimeMillis()))
        val a = Kit.launch(MainActivity::class.java)
        Kit.tap(a, "和宝宝说句话了吗？点我打卡")
        // One second of main-looper time lets work posted by the check-in tap run before the
        // streak and its text are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(Store.checkedToday())
        assertTrue(Kit.onScreen(a, "今天已打卡 · 连续 2 天"))

        Kit.tap(a, "日历")
        assertTrue(Kit.onScreen(a, "连续打卡 2 天"))
        // Today's day number opens that day's list, which holds the single recording seeded for
        // now.
        Kit.tap(a, Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString())
        assertTrue(Kit.onScreen(a, "1 段声音"))
        Kit.tap(a, "小A · 唱歌 · 0'12\"")
        assertEquals("r1", started().getStringExtra("id"))
    }
}
