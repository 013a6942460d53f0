package xyz.landator.babyradio

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    private val now = System.currentTimeMillis()

    @Before fun seed() {
        Kit.seedHome()
        Kit.seedRecs(*Array(25) { i ->
            if (i < 5) Kit.rec("b$i", "m2", "大B", now - i, tags = listOf("睡前听"), scene = "讲故事")
            else Kit.rec("a$i", "m1", "小A", now - i, note = "note$i")
        })
    }

    private fun rows(a: TimelineActivity) = Kit.views(a.window.decorView).count { it.isShown && it.isLongClickable }

    @Test fun filtersAndPages() {
        val a = Kit.launch(TimelineActivity::class.java)
        assertEquals(20, rows(a))
        Kit.tap(a, "加载更多（还有 5 条）")
        assertEquals(25, rows(a)); assertTrue(Kit.onScreen(a, "到底啦 · 共 25 条声音"))
        Kit.tap(a, "大B"); assertEquals(5, rows(a))
        Kit.tap(a, "全部"); Kit.tap(a, "#睡前听"); assertEquals(5, rows(a))
        Kit.tap(a, "小A"); assertEquals(0, rows(a)); assertTrue(Kit.onScreen(a, "还没有声音"))
    }

    @Test fun editsAndDeletesFromTheLongPressMenu() {
        val a = Kit.launch(TimelineActivity::class.java)
        Kit.longTap(a, "note5"); Kit.tap(a, "编辑")
        Kit.views(Kit.openDialogs().last().window!!.decorView).filterIsInstance<EditText>().single().setText("新的话")
        Kit.tap(a, "#宝宝喜欢"); Kit.tap(a, "大B"); Kit.tap(a, "保存")
        val r = Store.recordingOf("a5")!!
        assertEquals(listOf("新的话", "m2", "大B"), listOf(r.optString("note"), r.optString("memberId"), r.optString("memberName")))
        assertEquals(listOf("宝宝喜欢"), Store.recTags(r))
        assertTrue(Kit.onScreen(a, "#宝宝喜欢"))

        Kit.longTap(a, "note6"); Kit.tap(a, "删除"); Kit.tap(a, "确定")
        assertNull(Store.recordingOf("a6")); assertFalse(File(Kit.app.filesDir, "a6.aac").exists())
        assertEquals("已删除", Kit.lastToast())
    }

    @Test fun deletingTheLastTaggedOneClearsTheTagFilter() {
        Kit.seedRecs(Kit.rec("t1", "m1", "小A", now, tags = listOf("睡前听"), note = "有标签"), Kit.rec("u1", "m1", "小A", now - 1, note = "无标签"))
        val a = Kit.launch(TimelineActivity::class.java)
        Kit.tap(a, "#睡前听"); Kit.longTap(a, "有标签"); Kit.tap(a, "删除"); Kit.tap(a, "确定")
        assertTrue(Kit.onScreen(a, "无标签"))
    }
}
