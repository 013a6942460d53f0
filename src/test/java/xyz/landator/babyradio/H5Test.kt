/*
 * Checks that each web-based screen loads its bundled HTML page and that the JavaScript interface
 * registered as "BabyRadio" on it starts the right activity. page() strips the asset prefix from
 * the WebView's last loaded URL, so pages compare by file name alone. asset() reads the packaged
 * HTML, which confirms the page really calls the bridge method that the test then invokes
 * directly. started() pops the application's queue of started activities, so each navigation is
 * read exactly once, in order.
 */
package xyz.landator.babyradio

import android.app.Activity
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class H5Test {
    private fun webs(a: Activity) = Kit.views(a.window.decorView).filterIsInstance<WebView>()
    private fun page(w: WebView) = shadowOf(w).lastLoadedUrl.removePrefix("file:///android_asset/")
    private fun asset(name: String) = Kit.app.assets.open(name).reader().readText()
    private fun started() = shadowOf(Kit.app).nextStartedActivity

    @Test fun pagesLoadTheirAssetsAndTheBridgesOpenScreens() {
        Kit.seedHome()
        assertEquals("guide.html", page(webs(Kit.launch(GuideActivity::class.java)).single()))

        val main = Kit.launch(MainActivity::class.java)
        assertTrue(asset("encyclopedia.html").contains("BabyRadio.openArticle('enc_01.html')"))
        val enc = shadowOf(webs(main).single { page(it) == "encyclopedia.html" }).getJavascriptInterface("BabyRadio") as MainActivity.EncBridge
        // Two names start nothing, as the null read below shows: a relative path that climbs out
        // of the asset folder, and "enc_1.html", which lacks the zero-padded form the page itself
        // uses.
        enc.openArticle("../privacy.html"); enc.openArticle("enc_1.html"); Kit.idle()
        assertNull(started())
        enc.openArticle("enc_01.html"); Kit.idle()
        val article = Kit.follow()
        assertTrue(article is ArticleActivity)
        assertEquals("enc_01.html", page(webs(article).single()))

        assertTrue(asset("predict.html").contains("BabyRadio.openBabyFace()"))
        // The main activity hosts predict.html in one of its tabs, so the bridge is taken from
        // that tab's WebView rather than from a separate screen.
        val box = shadowOf(webs(main).single { page(it) == "predict.html" }).getJavascriptInterface("BabyRadio") as PredictBridge
        box.openBabyFace(); Kit.idle()
        assertEquals(BabyFaceActivity::class.java.name, started().component!!.className)

        val predict = Kit.launch(PredictActivity::class.java)
        assertEquals("predict.html", page(webs(predict).single()))
        (shadowOf(webs(predict).single()).getJavascriptInterface("BabyRadio") as PredictBridge).openBabyFace(); Kit.idle()
        assertEquals(BabyFaceActivity::class.java.name, started().component!!.className)
    }
}
