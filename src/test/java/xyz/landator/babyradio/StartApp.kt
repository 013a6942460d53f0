package xyz.landator.babyradio

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host, for a person to use: Robolectric launches the manifest's launcher
 * activity and follows every activity and service the app starts. The steps of -Dsteps="a|b|…"
 * are what the user does; after the start and after each step it prints what the screen shows and
 * writes target/screens/NN.png. Steps:
 *   tap:TEXT  long:TEXT  type:TEXT (into the first input on top)  back  away (leave the app and
 *   come back)  clip:TEXT (copy text in another app)  grant / deny (answer the system permission
 *   prompt)  pick:FILE (choose a photo in the gallery)  js:METHOD:ARG (the page calls
 *   window.BabyRadio)  swipe:left|right  wait:SECONDS
 * The relay stub of stubs/ runs for the whole session; the app's data stays between steps only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<*>>()
    private val top get() = stack.last().get()
    private var lastToast: String? = null

    @Test fun start() {
        println("relay stub: " + Stub.base)
        // The stand-in speaker plays any file as 12 seconds of sound. Animations are off, as in the
        // device's developer options: Robolectric would otherwise fast-forward the clock through them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(12_000, 0) }
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        open(Kit.app.packageManager.getLaunchIntentForPackage(Kit.app.packageName)!!)
        show("start")
        val steps = System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }
        for (s in steps) {
            if (stack.isEmpty()) return
            try { act(s.trim()) } catch (e: Throwable) { println("  [could not do \"$s\"] ${e.message}") }
            show(s.trim())
        }
    }

    private fun open(i: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(i.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true))
    }

    /** A user's step takes a second: the clock moves on, the app's threads run, then the system starts what was asked and drops what finished. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(40) { Kit.idle(); Thread.sleep(25) }
        while (true) {
            Kit.idle()
            val app = shadowOf(Kit.app)
            val svc = app.nextStartedService
            if (svc != null) {
                val name = svc.component!!.className
                if (name !in services) services[name] = Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, svc).create().startCommand(0, 1)
                continue
            }
            val stopped = app.nextStoppedService
            if (stopped != null) { services.remove(stopped.component!!.className)?.destroy(); continue }
            val next = app.nextStartedActivity
            if (next != null) {
                when {
                    next.action == Intent.ACTION_CHOOSER -> println("  [system share sheet] " + next.getStringExtra(Intent.EXTRA_TITLE)
                        + " ← " + next.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { it.getStringExtra(Intent.EXTRA_TEXT) ?: it.extras?.get(Intent.EXTRA_STREAM) })
                    next.component?.packageName == Kit.app.packageName && next.component!!.className.startsWith("xyz.") -> open(next)
                    next.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> println("  [system permission prompt: answer with grant or deny]")
                    next.component != null -> println("  [opened ${next.component!!.shortClassName}]")
                    else -> println("  [asked the system to open ${next.data}]")
                }
                continue
            }
            val done = stack.lastOrNull()?.get()?.isFinishing == true
            if (done) {
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                if (stack.isEmpty()) { println("  [the app closed]"); return }
                stack.last().restart().start().resume().windowFocusChanged(true)
                continue
            }
            return
        }
    }

    private fun act(step: String) {
        val verb = step.substringBefore(':'); val arg = step.substringAfter(':', "")
        val a = top
        when (verb) {
            "tap" -> Kit.tap(a, arg)
            "long" -> Kit.longTap(a, arg)
            "type" -> (Kit.roots(a).flatMap { Kit.views(it) }.first { it is EditText && it.isShown } as EditText).setText(arg)
            "back" -> if (Kit.roots(a).size > 1) Kit.openDialogs().last { it.window!!.decorView == Kit.roots(a).first() }.cancel() else a.onBackPressed()
            "away" -> stack.last().pause().stop().restart().start().resume().windowFocusChanged(true)
            "clip" -> (Kit.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", arg))
            "grant", "deny" -> Kit.answerPermissions(a, verb == "grant")
            "pick" -> Kit.pick(File(arg))
            "js" -> {
                val web = page(a) ?: error("no web page on screen")
                val bridge = shadowOf(web).getJavascriptInterface("BabyRadio")
                val (name, value) = arg.split(':', limit = 2).let { it[0] to it.getOrNull(1) }
                if (value == null) bridge.javaClass.getMethod(name).invoke(bridge)
                else bridge.javaClass.getMethod(name, String::class.java).invoke(bridge, value)
            }
            "swipe" -> a.window.decorView.let { Kit.swipe(it, it.width / 2f, it.height * 0.35f, if (arg == "left") -300f else 300f) }
            "wait" -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(arg.toLong())); Thread.sleep(300) }
            else -> error("unknown step $step")
        }
        settle()
    }

    /**
     * The web page on screen: shown, with no visible view at least as large stacked above it (a
     * floating button does not hide it). Robolectric's WebView measures as 0×0; it then counts as the
     * size of its parent, which every WebView of the app fills.
     */
    private fun page(a: Activity) = Kit.views(a.window.decorView).filterIsInstance<WebView>().lastOrNull { w ->
        val p = w.parent as android.view.ViewGroup
        val width = w.width.takeIf { it > 0 } ?: p.width; val height = w.height.takeIf { it > 0 } ?: p.height
        w.isShown && (p.indexOfChild(w) + 1 until p.childCount).map { p.getChildAt(it) }
            .none { it.visibility == android.view.View.VISIBLE && it.width >= width && it.height >= height }
    }

    private var shot = 0
    private fun show(step: String) {
        settle()
        if (stack.isEmpty()) return
        val a = top
        println("== $step → ${a.javaClass.simpleName}")
        for (r in Kit.roots(a)) println("  " + Kit.texts(r).joinToString(" | "))
        page(a)?.let { println("  [web page] " + shadowOf(it).lastLoadedUrl) }
        ShadowToast.getTextOfLatestToast()?.let { if (it != lastToast || ShadowToast.shownToastCount() > 0) println("  [toast] $it") }
        lastToast = ShadowToast.getTextOfLatestToast(); ShadowToast.reset()
        val d = a.window.decorView
        val bmp = Bitmap.createBitmap(d.width.coerceAtLeast(1), d.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        d.draw(c)
        for (dlg in Kit.openDialogs().filter { it.window!!.decorView in Kit.roots(a) }) {
            val v = dlg.window!!.decorView
            c.save(); c.translate((d.width - v.width) / 2f, (d.height - v.height).toFloat().let { if (v.height >= d.height) 0f else it / 2f }); v.draw(c); c.restore()
        }
        val f = File("target/screens/%02d.png".format(shot++)).apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  [screen] ${f.path}")
    }
}
