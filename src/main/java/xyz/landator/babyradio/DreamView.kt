/*
 * Draws an animated backdrop: a breathing radial glow centred at the fractions ox and oy of the
 * view size, three expanding rings while playing, and 16 drifting symbol glyphs. The constructor
 * seeds the particles and starts loop, which reschedules itself every 48 ms. Each tick advances
 * time, the ring phase and the particle positions, then invalidates so onDraw paints that state.
 * The playing flag raises the per-tick step from 0.5 to 1.6 and turns the rings on.
 */
package xyz.landator.babyradio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import java.util.Random
import kotlin.math.sin

/** 流动梦幻底：软光叠加 + 呼吸脉动 + 环境星尘 + 播放涟漪。 */
class DreamView(c: Context) : View(c) {
    /**
     * One glyph: x and y are fractions of the view size, sp the rise per tick, ph a sway phase in
     * radians, sz the text size in pixels, ch the glyph and col its ARGB colour.
     */
    private data class P(var x: Float, var y: Float, var sp: Float, var ph: Float, var sz: Float, var ch: String, var col: Int)

    private val chars = listOf("★", "♥", "♪", "✦", "♫")
    private val cols = listOf(0x66FFFFFF, 0x59FFE3D6, 0x59D6C7FF, 0x4DFFD9EC, 0x66FFF6D9)
    var ox = 0.5f
    var oy = 0.38f
    private val particles = mutableListOf<P>()
    private var time = 0f
    var playing = false
    private var ringT = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }

    init {
        // A fixed seed gives the same starting layout each time; particles that wrap use an
        // unseeded Random instead.
        val r = Random(7)
        repeat(16) { i ->
            particles.add(P(r.nextFloat(), r.nextFloat(), 0.0012f + r.nextFloat() * 0.0022f,
                r.nextFloat() * 6.28f, 22f + r.nextFloat() * 26f, chars[i % chars.size], cols[i % cols.size]))
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        loop()
    }

    private fun loop() {
        time += if (playing) 1.6f else 0.5f
        if (playing) ringT += 0.010f * 1.6f
        // Particles rise, and once past -0.06 (just above the top) they wrap to 1.06 below the
        // bottom with a new random x; for example, sp 0.002 moves 0.0032 per tick while playing.
        for (p in particles) { p.y -= p.sp * (if (playing) 1.6f else 0.5f); if (p.y < -0.06f) { p.y = 1.06f; p.x = Random().nextFloat() } }
        invalidate()
        // Reschedules itself every 48 ms, about 21 frames per second.
        postDelayed({ loop() }, 48)
    }

    override fun onDraw(cv: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()
        val cx = ox * W; val cy = oy * H
        // 微弱的呼吸光斑
        val breathe = 1f + if (playing) 0.06f * sin(time / 14f) else 0.02f * sin(time / 20f)
        // Glow radius as a share of the width: when playing at peak breathe 1.06 it is 0.34 × 1.06
        // ≈ 0.36 W.
        val br = (if (playing) 0.34f else 0.26f) * W * breathe
        paint.shader = RadialGradient(cx, cy, br,
            intArrayOf(0x2EFF9D8C, 0x1AFF7A66, 0x001E1B2E), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cy, br, paint)
        paint.shader = null

        if (playing) {
            val maxR = 0.42f * W
            // The three rings are a third of a cycle apart. Each t wraps in [0,1), so the radius
            // grows from 80 dp to 80 dp + 0.42 W while alpha fades from 90 to 0. For example,
            // ringT 0.5 with i = 1 gives t ≈ 0.83 and alpha 15.
            for (i in 0 until 3) { val t = ((ringT + i / 3f) % 1f)
                ring.color = Color.argb(((1f - t) * 90).toInt(), 255, 190, 170)
                cv.drawCircle(cx, cy, t * maxR + dpPx(this, 80), ring) }
        }

        paint.shader = null; paint.maskFilter = null
        for (p in particles) {
            // Sways each glyph up to 14 px left or right around its column.
            val x = p.x * W + sin(time / 22f + p.ph) * 14f; val y = p.y * H
            paint.textSize = p.sz; paint.color = p.col
            cv.drawText(p.ch, x, y, paint)
        }
    }
}
