package xyz.landator.babyradio

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Helpers that drive the app as a user would: find what the screen shows, tap it, let the main looper run. */
object Kit {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the app's worker threads run until [cond] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View): List<String> = views(root).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    fun openDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun ownerOf(d: Dialog): Activity? =
        generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? Activity }

    /** Roots a tap can reach: [act]'s open dialogs first (newest on top), then the activity. */
    fun roots(act: Activity?): List<View> =
        openDialogs().filter { act == null || ownerOf(it) == act }.reversed().map { it.window!!.decorView } + listOfNotNull(act?.window?.decorView)

    /** Views showing [text], exact matches first; "@name" is the image of drawable/name, for buttons that show only an icon. */
    fun matches(act: Activity?, text: String): List<View> = roots(act).flatMap { r ->
        val shown = views(r).filter { it.isShown }
        if (text.startsWith("@")) shown.filter { v ->
            (v as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId } ==
                app.resources.getIdentifier(text.substring(1), "drawable", app.packageName)
        } else shown.filter { (it as? TextView)?.text?.toString() == text } +
            shown.filter { (it as? TextView)?.text?.toString()?.let { t -> t != text && text in t } == true }
    }

    fun find(act: Activity?, text: String): View? = matches(act, text).firstOrNull()

    private fun handler(act: Activity?, text: String, ok: (View) -> Boolean): View =
        matches(act, text).firstNotNullOfOrNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull(ok) }
            ?: throw AssertionError("nothing to tap shows \"$text\": " + roots(act).flatMap { texts(it) })

    /** Taps the view showing [text], or its nearest parent that takes taps. */
    fun tap(act: Activity?, text: String) { handler(act, text) { it.hasOnClickListeners() }.performClick(); idle() }

    fun longTap(act: Activity?, text: String) { handler(act, text) { it.isLongClickable }.performLongClick(); idle() }

    /** Answers the system's permission prompt for what [act] asked last, as the user would. */
    fun answerPermissions(act: Activity, grant: Boolean) {
        val req = shadowOf(act).lastRequestedPermission ?: throw AssertionError("nothing was asked")
        if (grant) shadowOf(app).grantPermissions(*req.requestedPermissions)
        val r = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(req.requestedPermissions.size) { r }))
        idle()
    }

    /** A finger dragged [dx] px sideways from (x, y) on [v], in steps 100 ms apart. */
    fun swipe(v: View, x: Float, y: Float, dx: Float) {
        val t = SystemClock.uptimeMillis()
        for ((i, e) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 3, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx).withIndex())
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100L * i, e.first, x + e.second, y, 0))
    }

    /** Stands for PictureSelector's gallery: the user chooses [f]. */
    fun pick(f: File) = SelectorProviders.getInstance().selectorConfig.onResultCallListener
        .onResult(arrayListOf(LocalMedia().apply { path = f.absolutePath; realPath = path }))

    fun onScreen(act: Activity?, text: String) = find(act, text) != null

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the activity the app asked for last, as the system would. */
    fun follow(): Activity {
        val i = shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity started")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(i.component!!.className) as Class<Activity>, i)
    }

    /** Writes one of Store's files, and points Store at this test's app as an activity would. */
    fun prefs(name: String, json: String) {
        Store.init(app)
        app.getSharedPreferences(name, 0).edit().putString("json", json).commit()
    }

    /** A finished onboarding with two members, as the app would have stored it. */
    fun seedHome(dueKey: String = "2027-03-01") {
        prefs("settings", JSONObject().put("agreedPrivacy", true).put("onboarded", true).put("dueKey", dueKey)
            .put("babyName", "小豆").toString())
        prefs("members", JSONArray()
            .put(JSONObject().put("id", "m1").put("name", "小A").put("relation", "妈妈").put("avatarId", "mom").put("color", "#FF8A7A"))
            .put(JSONObject().put("id", "m2").put("name", "大B").put("relation", "爸爸").put("avatarId", "dad").put("color", "#7FB5E8"))
            .toString())
    }

    /** A recording as RecordActivity stores it, with its audio file in filesDir. */
    fun rec(id: String, member: String, name: String, createdAt: Long, tags: List<String> = emptyList(),
            scene: String = "唱歌", note: String = ""): JSONObject {
        File(app.filesDir, "$id.aac").writeBytes(ByteArray(2048) { it.toByte() })
        return JSONObject().put("id", id).put("memberId", member).put("memberName", name)
            .put("memberAvatarId", "mom").put("memberColor", "#FF8A7A").put("scene", scene).put("note", note)
            .put("tags", JSONArray(tags)).put("audioPath", "$id.aac").put("mime", "aac").put("durationSec", 12)
            .put("gestText", "孕 20 周").put("createdAt", createdAt)
    }

    fun seedRecs(vararg r: JSONObject) = prefs("recordings", JSONArray(r.toList()).toString())
}
