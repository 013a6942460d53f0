/*
 * Draws a round disc sized by the view's width. The center is (width/2, width/2) and the radius is
 * width/2. It paints a diagonal gradient fill, nine concentric rings, a short highlight arc and a
 * rim stroke. The Paint objects are reused across draws, but the gradient shader is rebuilt on
 * every call.
 */
package xyz.landator.babyradio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

class DiscView(c: Context) : View(c) {
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val groove = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    override fun onDraw(cv: Canvas) {
        val cx = width / 2f; val r = cx
        bg.shader = LinearGradient(0f, 0f, width.toFloat(), width.toFloat(), 0xFF3A3358.toInt(), 0xFF242038.toInt(), Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cx, r, bg)
        // 9 道纹路，亮暗交替
        for (i in 1..9) {
            // Even rings use alpha 22 and odd rings alpha 10, which makes the alternating shades.
            groove.color = Color.argb(if (i % 2 == 0) 22 else 10, 255, 255, 255)
            groove.strokeWidth = dpPx(1).toFloat()
            // Ring radius is i·r/10.6. The outermost ring (i=9) sits at about 0.85r, just inside
            // the arc drawn at 0.86r.
            cv.drawCircle(cx, cx, i * r / (9 + 1.6f), groove)
        }
        sheen.color = 0x2EFFFFFF; sheen.strokeWidth = dpPx(6).toFloat()
        // Angles are measured clockwise from 3 o'clock, so the 60° sweep starting at -150° lies in
        // the upper left.
        cv.drawArc(cx - r * 0.86f, cx - r * 0.86f, cx + r * 0.86f, cx + r * 0.86f, -150f, 60f, false, sheen)
        groove.color = 0x40FF7A66; groove.strokeWidth = dpPx(2).toFloat()
        cv.drawCircle(cx, cx, r - dpPx(2), groove)
    }
}
