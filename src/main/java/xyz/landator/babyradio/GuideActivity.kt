/*
 * Opens guide.html through H5Activity, overriding its hero colour and adding no JS bridge.
 */
package xyz.landator.babyradio

/** 引导页（WebView 承载 guide.html） */
class GuideActivity : H5Activity() {

    override val h5Asset = "guide.html"
    override val heroBg = 0xFFFF8F7E.toInt()
    override val bodyBg = 0xFFF3ECE7.toInt()
    override val backTopDp = 58
}
