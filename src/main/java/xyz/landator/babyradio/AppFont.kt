/*
 * Loads the two bundled typefaces from assets once and keeps them in shared fields; a missing or
 * unreadable font file leaves that field null.
 */
package xyz.landator.babyradio

import android.content.Context
import android.graphics.Typeface

/** 全局字体（MiSans），内嵌 assets/fonts */
object AppFont {
    var reg: Typeface? = null
    var med: Typeface? = null
    fun load(c: Context) {
        if (reg != null) return
        try { reg = Typeface.createFromAsset(c.assets, "fonts/MiSans-Regular.ttf") } catch (_: Exception) {}
        try { med = Typeface.createFromAsset(c.assets, "fonts/MiSans-Medium.ttf") } catch (_: Exception) {}
    }
}
