package xyz.landator.babyradio

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Real pixels are needed: the photos travel to the stub as JPEG and come back as images. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BabyFaceTest {
    // Each test has a stub of its own, so the server's daily count starts at zero.
    @Before fun seed() {
        Stub.start()
        // PictureSelector remembers its last open in a static field; each test's clock starts anew.
        com.luck.picture.lib.utils.DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        Kit.seedHome()
    }

    private fun photo(name: String, color: Int) = File(Kit.app.cacheDir, "$name.jpg").apply {
        outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun quota() = Kit.app.getSharedPreferences("bbface_quota", 0)
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())

    private fun withPhotos(): BabyFaceActivity {
        val a = Kit.launch(BabyFaceActivity::class.java)
        // PictureSelector ignores a second open within 600 ms of the device's uptime, which starts at 0 here.
        val later = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        Kit.tap(a, "宝妈正面照"); Kit.tap(a, "允许"); later(); Kit.answerPermissions(a, grant = true)
        Kit.pick(photo("mom", Color.RED)); Kit.idle()
        later(); Kit.tap(a, "宝爸正面照"); Kit.pick(photo("dad", Color.BLUE)); Kit.idle()
        assertFalse(Kit.onScreen(a, "上传照片"))
        return a
    }

    @Test fun generatesFromBothPhotosAndSavesAResult() {
        val a = Kit.launch(BabyFaceActivity::class.java)
        Kit.tap(a, "生成宝宝盲盒"); assertEquals("请先上传宝妈和宝爸的照片", Kit.lastToast())
        val b = withPhotos()
        Kit.tap(b, "生成宝宝盲盒")
        Kit.waitFor("the results") { Kit.onScreen(b, "再生成一次") }
        val images = Kit.views(b.window.decorView).filterIsInstance<ImageView>().mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }
        assertEquals(2, images.count { it.width == 512 })
        assertEquals(1, quota().getInt("count", 0))
        Kit.tap(b, "保存图片")
        assertEquals("已保存到相册「宝宝电台」", Kit.lastToast())
    }

    @Test fun theDailyLimitHoldsLocallyAndFollowsTheServer() {
        quota().edit().putString("date", today()).putInt("count", 3).commit()
        val a = withPhotos()
        Kit.tap(a, "生成宝宝盲盒"); assertEquals("今天已达到生成图片上限", Kit.lastToast())

        quota().edit().clear().commit()
        for (i in 1..3) { Kit.tap(a, if (i == 1) "生成宝宝盲盒" else "再生成一次"); Kit.waitFor("generation $i") { quota().getInt("count", 0) == i && Kit.find(a, "再生成一次")?.isEnabled == true } }
        quota().edit().clear().commit()   // as after clearing the app's data: the server still counts
        Kit.tap(a, "再生成一次")
        Kit.waitFor("the server's refusal") { quota().getInt("count", 0) == 3 }
        assertEquals("今天已达到生成图片上限", Kit.lastToast())
        assertTrue(Kit.onScreen(a, "再生成一次"))
    }
}
