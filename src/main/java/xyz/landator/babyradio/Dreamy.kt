/*
 * Stacks a DiscView of sizeDp square and a centred avatar of avatarDp in one FrameLayout,
 * returning the wrapper, the disc and the avatar so callers can place, animate or update each
 * part.
 */
package xyz.landator.babyradio

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

fun buildDisc(c: Context, avatarId: String, sizeDp: Int, avatarDp: Int): Triple<FrameLayout, DiscView, View> {
    val disc = DiscView(c)
    val wrap = FrameLayout(c)
    wrap.addView(disc, FrameLayout.LayoutParams(dpPx(c, sizeDp), dpPx(c, sizeDp)))
    val av = avatarIv(c, avatarId, avatarDp, 0x66FFFFFF, 3)
    wrap.addView(av, FrameLayout.LayoutParams(dpPx(c, avatarDp), dpPx(c, avatarDp), Gravity.CENTER))
    return Triple(wrap, disc, av)
}
