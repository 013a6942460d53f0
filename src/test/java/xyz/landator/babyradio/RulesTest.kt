/*
 * Checks the helpers the screens depend on. These are: pregnancy week and baby age from the due
 * date and birthday, the check-in streak, merging recordings by member name, the chip-row layout,
 * pickup-code parsing and remembered own codes, and matching a card's sender to family members.
 * Dates are built relative to today through day(offset) and dateKey, so the expectations hold on
 * any run date.
 */
package xyz.landator.babyradio

import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date

/** The rules the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before fun init() = Store.init(Kit.app)

    /**
     * offset counts days from today, and a negative offset is in the past.
     */
    private fun day(offset: Int): String = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.let { dateKey(it.time) }

    @Test fun gestInfoCountsPregnancyWeeksAndBabyAge() {
        Kit.prefs("settings", JSONObject().put("dueKey", day(100)).put("babyName", "小豆").toString())
        val g = gestInfo()
        assertEquals(25, g.week)                         // 280 − 100 = 180 days = 25 weeks + 5 days
        assertEquals("孕 25 周 + 5 天", g.weekText)
        assertEquals("距离和小豆 见面还有 100 天", g.remainText)
        assertFalse(g.born)

        Kit.prefs("settings", JSONObject().put("dueKey", day(-3)).toString())
        assertTrue(gestInfo().born)                       // past the due date

        // A set birthday takes over from the due date. Ten days ago reads as "出生 10 天", and the
        // companion count includes today, so it says day 11.
        Kit.prefs("settings", JSONObject().put("dueKey", day(100)).put("birthday", day(-10)).toString())
        assertEquals("出生 10 天", gestInfo().weekText)
        assertEquals("和宝宝 在一起的第 11 天", gestInfo().remainText)
    }

    @Test fun streakSkipsAnUncheckedTodayAndStopsAtAGap() {
        fun days(vararg offsets: Int) = Kit.prefs("days", JSONObject().apply { offsets.forEach { put(day(it), JSONArray().put("m1")) } }.toString())
        // -1, -2 and -3 with today unchecked count 3. Next, 0, -1 and -3 stop at the gap at -2,
        // giving 2. An empty map gives 0.
        days(-1, -2, -3); assertEquals(3, Store.streak())
        days(0, -1, -3); assertEquals(2, Store.streak())
        days(); assertEquals(0, Store.streak())
        // Marking today twice still leaves a single entry in today's list.
        Store.markToday(); Store.markToday()
        assertEquals(1, Store.days().getJSONArray(todayKey()).length())
    }

    @Test fun memberIndexMergesTheSameNameUnderItsFirstId() {
        // r2 has a different id but the same name as r1. Both are counted under m1, the id of the
        // newest one, so the totals are 2 for 小A and 1 for 大B.
        Kit.seedRecs(Kit.rec("r1", "m1", "小A", 3), Kit.rec("r2", "m9", "小A", 2), Kit.rec("r3", "m2", "大B", 1))
        assertEquals(listOf(Triple("m1", "小A", 2), Triple("m2", "大B", 1)), Store.memberIndex())
        assertTrue(Store.memberMatch(Store.recordingOf("r2")!!, "m1", "小A"))
    }

    @Test fun flowTagRowsKeepsOneLineCollapsedAndWrapsAllExpanded() {
        fun chips(vararg w: Int) = w.map { View(Kit.app) to it }
        fun lines(pieces: List<Pair<View, Int>>, expanded: Boolean): List<Int> {
            val row = LinearLayout(Kit.app)
            // The row is 250 wide and the toggle 34. Three chips of 100 (300) never fit on one
            // line, while two chips plus the toggle (234) do, which fixes the line counts below.
            flowTagRows(row, 250, pieces, expanded, View(Kit.app) to 34)
            return (0 until row.childCount).map { (row.getChildAt(it) as LinearLayout).childCount }
        }
        assertEquals(listOf(2), lines(chips(100, 100), false))              // fits: no toggle
        assertEquals(listOf(3), lines(chips(100, 100, 100, 100), false))    // two chips + toggle
        assertEquals(listOf(2, 3), lines(chips(100, 100, 100, 100), true))  // all chips, toggle last
    }

    @Test fun pickupCodesAreFoundInShareTextAndOwnCodesAreKept() {
        val text = pickupShareText("ab12cd34", "小A", "唱歌", 12)
        // The code is found in the share text and returned in upper case.
        assertEquals("AB12CD34", extractPickupCode(text))
        // A code shorter than 8 characters after the scheme is not recognised.
        assertEquals(null, extractPickupCode("BBRADIO://pickup/AB12"))
        // C0000000 to C0000039 are marked, then C0000039 again. The checks show C0000008 still
        // remembered and C0000007 forgotten.
        repeat(40) { markMyPickupCode("C%07d".format(it)) }
        markMyPickupCode("C0000039")
        assertTrue(myPickupCode("C0000039") && myPickupCode("C0000008") && !myPickupCode("C0000007"))
    }

    @Test fun senderMatchesMembersExactlyOrPartly() {
        Kit.seedHome()
        fun card(name: String, rel: String) = JSONObject().put("sender", JSONObject().put("name", name).put("relation", rel))
        assertEquals("exact", matchIdentity(card("小A", "妈妈")).level)
        // The same name with a different relation is a partial match, with m1 as the only
        // candidate.
        assertEquals(listOf("m1"), matchIdentity(card("小A", "外婆")).candidates.map { it.optString("id") })
        assertEquals("none", matchIdentity(card("老C", "爷爷")).level)
    }
}
