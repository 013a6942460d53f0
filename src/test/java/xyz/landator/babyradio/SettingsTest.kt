/*
 * Edits the baby's name, due date and birthday on the settings screen and checks both the saved
 * values and the shown text. A second test checks the counts, the rows that open other screens,
 * the privacy page, and the full wipe that sends the app back to onboarding. started() pops the
 * application's queue of started activities, so each navigating tap is read once.
 */
package xyz.landator.babyradio

import android.app.AlertDialog
import android.content.DialogInterface
import android.webkit.WebView
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun seed() = Kit.seedHome()

    private fun started() = shadowOf(Kit.app).nextStartedActivity.component!!.className

    @Test fun editsNameDueDateAndBirthday() {
        val a = Kit.launch(SettingsActivity::class.java)
        Kit.tap(a, "宝宝昵称")
        val dlg = Kit.openDialogs().last() as AlertDialog
        // The surrounding spaces are trimmed before the name is saved.
        Kit.views(dlg.window!!.decorView).filterIsInstance<EditText>().single().setText(" 豆豆 ")
        // The positive button is clicked directly on the AlertDialog, then the looper is idled so
        // the save and the refreshed row are in place before the asserts.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Kit.idle()
        assertEquals("豆豆", Store.settings().optString("babyName"))
        assertTrue(Kit.onScreen(a, "豆豆"))

        Kit.tap(a, "预产期"); Kit.tap(a, "»"); Kit.tap(a, "20"); Kit.tap(a, "确认")   // opens on the saved 2027-03
        assertEquals("2028-03-20", Store.settings().optString("dueKey"))
        assertEquals("孕周已重新计算", Kit.lastToast())

        Kit.tap(a, "宝宝生日（可选）"); Kit.tap(a, "»"); Kit.tap(a, "1"); Kit.tap(a, "确认")   // opens a year ago
        val now = Calendar.getInstance()
        // The birthday picker opens a year back, so "»" brings it to this month and day 1 gives
        // the first of the month.
        assertEquals("${now.get(Calendar.YEAR)}-${pad2(now.get(Calendar.MONTH) + 1)}-01", Store.settings().optString("birthday"))
        assertTrue(gestInfo().born)
        // Tapping the birthday row again while a birthday is set offers to clear it. Confirming
        // empties the value, and the row reads 未设置.
        Kit.tap(a, "宝宝生日（可选）"); Kit.tap(a, "确定")
        assertEquals("", Store.settings().optString("birthday")); assertTrue(Kit.onScreen(a, "未设置"))
    }

    @Test fun showsCountsPrivacyAndWipesEverything() {
        // One failed upload task in uploads.json is what produces the "1 项失败" count.
        File(Kit.app.filesDir, "uploads.json").writeText(JSONArray().put(JSONObject().put("code", "C1").put("status", "failed")).toString())
        val a = Kit.launch(SettingsActivity::class.java)
        assertTrue(Kit.onScreen(a, "2 位") && Kit.onScreen(a, "1 项失败"))
        Kit.tap(a, "家庭成员"); assertEquals(MembersActivity::class.java.name, started())
        Kit.tap(a, "添加语音"); assertEquals(ImportActivity::class.java.name, started())
        Kit.tap(a, "分享记录"); assertEquals(UploadsActivity::class.java.name, started())

        Kit.tap(a, "数据与隐私")
        assertTrue(Kit.onScreen(a, PRIVACY_POINTS.lines().first()))
        Kit.tap(a, "查看完整《隐私政策》")
        val privacy = Kit.follow()
        val web = Kit.views(privacy.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).lastLoadedUrl)
        assertTrue(Kit.app.assets.open("privacy.html").reader().readText().contains("隐私政策"))

        Kit.tap(a, "知道了")
        // Confirming the wipe removes every member, clears the onboarded flag, finishes the screen
        // and starts onboarding.
        Kit.tap(a, "清空全部数据"); Kit.tap(a, "确定")
        assertEquals(0, Store.members().length())
        assertTrue(!Store.settings().optBoolean("onboarded") && a.isFinishing)
        assertEquals(OnboardActivity::class.java.name, started())
    }
}
