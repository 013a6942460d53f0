/*
 * Opens the share sheet on a seeded recording from the timeline and checks the two local share
 * paths. One is a poster image saved to the media store and then shared; the other is a shared
 * copy of the audio file. Both end in a chooser whose inner send intent carries a content URI of
 * the app's FileProvider with read permission granted. chosen() maps the URI's last segment back
 * to a file under the cache folder and checks that it exists.
 */
package xyz.landator.babyradio

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Before fun seed() {
        // FileProvider keeps the roots it resolved in a static map; each test has new app folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A Gallery provider is registered under the MediaStore authority so that saving to the
        // album has a provider to insert into and query in the test.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        Kit.seedHome()
        Kit.seedRecs(Kit.rec("r1", "m1", "小A", System.currentTimeMillis(), note = "早安"))
    }

    private fun openShareSheet(): TimelineActivity {
        val a = Kit.launch(TimelineActivity::class.java)
        Kit.longTap(a, "早安"); Kit.tap(a, "分享")
        return a
    }

    /** The file a chooser hands on, read back through the app's FileProvider. */
    private fun chosen(dir: String): Pair<Intent, File> {
        val chooser = shadowOf(Kit.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("xyz.landator.babyradio.fileprovider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The shared file is expected under cacheDir/dir, with the URI's decoded last segment as
        // its name.
        val f = File(File(Kit.app.cacheDir, dir), Uri.decode(uri.lastPathSegment))
        assertTrue(f.exists())
        return send to f
    }

    @Test fun posterCardSavesToTheGalleryAndShares() {
        val a = openShareSheet()
        Kit.tap(a, "图片分享")
        assertTrue(Kit.onScreen(a, "声音卡片已生成"))
        Kit.tap(a, "保存到相册")
        assertEquals("已保存到系统相册「宝宝电台」", Kit.lastToast())
        // Exactly one image row on the external_primary volume confirms the single save.
        Kit.app.contentResolver.query(MediaStore.Images.Media.getContentUri("external_primary"),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { assertEquals(1, it.count) }

        Kit.tap(a, "分享")
        val (send, f) = chosen("shared_images")
        assertEquals("image/png", send.type)
        // The shared poster decodes to an image 1080 pixels wide.
        assertEquals(1080, android.graphics.BitmapFactory.decodeFile(f.path).width)
    }

    @Test fun audioFileSharesACopyThroughTheFileProvider() {
        val a = openShareSheet()
        Kit.tap(a, "语音面对面分享")
        val (send, f) = chosen("shared_audio")
        assertEquals("audio/aac", send.type)
        // The copy is named with the app prefix and the member name, and its bytes equal the
        // original r1.aac.
        assertTrue(f.name.startsWith("宝宝电台_小A_"))
        assertArrayEquals(File(Kit.app.filesDir, "r1.aac").readBytes(), f.readBytes())
    }
}
