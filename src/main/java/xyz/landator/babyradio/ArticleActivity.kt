/*
 * Article page built on H5Activity: the "asset" Intent extra picks the page, hero and body share
 * one background, and the back button sits higher.
 */
package xyz.landator.babyradio

/** 文章详情：按 Intent 里的 asset 加载对应的静态 H5，缺省为 enc_01.html */
class ArticleActivity : H5Activity() {
    override val h5Asset: String get() = intent?.getStringExtra("asset") ?: "enc_01.html"
    override val heroBg: Int = 0xFFFAF6EE.toInt()   // 米白
    override val bodyBg: Int = 0xFFFAF6EE.toInt()   // 米白
    override val backTopDp: Int = 44         // 文章页更贴顶
}
