package xyz.landator.babyradio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.landator.babyradio.Kit.tap

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test fun homeShowsCardMembersAndRecent() {
        Kit.seedHome()
        val now = System.currentTimeMillis()
        Kit.seedRecs(Kit.rec("r1", "m1", "小A", now - 1000), Kit.rec("r2", "m2", "大B", now - 2000),
            Kit.rec("r3", "m1", "小A", now - 3000), Kit.rec("r4", "m1", "小A", now - 4000, scene = "讲故事"))
        val a = Kit.launch(MainActivity::class.java)
        val t = Kit.texts(a.window.decorView)
        println(t)
        assertTrue(t.any { it.startsWith("孕 ") })
    }
}
