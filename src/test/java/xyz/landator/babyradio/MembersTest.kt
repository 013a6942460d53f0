/*
 * Adds, renames and deletes family members through the members screen and checks what Store saves
 * for each. name() types into the only EditText of the topmost open dialog, so it must be called
 * after the dialog is open and before its button is tapped.
 */
package xyz.landator.babyradio

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembersTest {
    private fun name(text: String) =
        Kit.views(Kit.openDialogs().last().window!!.decorView).filterIsInstance<EditText>().single().setText(text)

    @Test fun addsEditsAndDeletesMembers() {
        Kit.seedHome(); Store.setMember("m1")
        val a = Kit.launch(MembersActivity::class.java)
        Kit.tap(a, "添加成员"); name("阿公"); Kit.tap(a, "爷爷"); Kit.tap(a, "添加")
        val added = Store.members().getJSONObject(2)
        // The new member lands at index 2, after the two seeded members. It gets the avatar id
        // "ye" for 爷爷, and the test expects COLORS[2].
        assertEquals(listOf("阿公", "爷爷", "ye", COLORS[2]), listOf("name", "relation", "avatarId", "color").map { added.optString(it) })
        assertTrue(Kit.onScreen(a, "阿公"))

        Kit.tap(a, "大B"); name("大宝爸"); Kit.tap(a, "保存")
        val edited = Store.memberOf("m2")!!
        // Renaming keeps the member's relation and colour unchanged.
        assertEquals(listOf("大宝爸", "爸爸", "#7FB5E8"), listOf(edited.optString("name"), edited.optString("relation"), edited.optString("color")))

        // The first 删除 opens a confirmation whose own 删除 button removes m1. Since m1 was current,
        // the current member moves to m2.
        Kit.tap(a, "小A"); Kit.tap(a, "删除"); Kit.tap(a, "删除")
        assertEquals(null, Store.memberOf("m1"))
        assertEquals("m2", Store.currentMember()!!.optString("id"))
        assertEquals(2, Store.members().length())
    }
}
