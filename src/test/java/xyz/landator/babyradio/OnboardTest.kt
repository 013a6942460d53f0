/*
 * Walks a fresh install through onboarding. The main activity finishes and hands over, privacy is
 * agreed, a due date is picked, and a first member is added. Afterwards the settings hold both
 * flags and the chosen date. A second launch of the main screen stays open and starts nothing.
 */
package xyz.landator.babyradio

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class OnboardTest {
    @Test fun firstStartOnboardsThenGoesStraightHome() {
        assertTrue(Kit.launch(MainActivity::class.java).isFinishing)
        val a = Kit.follow()
        assertTrue(a is OnboardActivity)

        Kit.tap(a, "同意并继续")
        Kit.tap(a, "下一步")
        // Pressing next before a due date is chosen stays on the step and shows a toast.
        assertEquals("请先选择预产期", Kit.lastToast())
        // "»" moves the picker forward one year from the month it opens on. Day 15 therefore
        // yields next year, this month, the 15th, which is the dueKey checked below.
        Kit.tap(a, "点这里选择"); Kit.tap(a, "»"); Kit.tap(a, "15"); Kit.tap(a, "确认")
        Kit.tap(a, "下一步")
        Kit.views(a.window.decorView).filterIsInstance<EditText>().single().setText("小A")
        Kit.tap(a, "爸爸")
        Kit.tap(a, "添加")

        val s = Store.settings()
        assertTrue(s.optBoolean("agreedPrivacy") && s.optBoolean("onboarded"))
        val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1
        assertEquals("$nextYear-${pad2(Calendar.getInstance().get(Calendar.MONTH) + 1)}-15", s.optString("dueKey"))
        assertEquals("爸爸", Store.members().getJSONObject(0).optString("relation"))
        assertTrue(a.isFinishing)
        assertTrue(Kit.follow() is MainActivity)
        assertFalse(Kit.launch(MainActivity::class.java).isFinishing)
        assertEquals(null, shadowOf(Kit.app).nextStartedActivity)
    }
}
