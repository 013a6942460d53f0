/*
 * Adds rubber-band overscroll to a NestedScrollView with a single child. At the top or bottom
 * edge, move deltas shift the child's translationY instead, damped and capped at maxPull. On
 * release, springs settle it back to zero. A bottom overpull also springs the scroll position to
 * the top, with fling blocked while that runs. lastY, both springs and returningTop are shared by
 * the touch handlers, so a new ACTION_DOWN always cancels springs before dragging resumes.
 */
package xyz.landator.babyradio

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.abs
import kotlin.math.max

/**
 * 回弹滚动容器：滚动到边界后继续拖拽，整体内容随手被拉开（橡皮筋），松手后用弹簧回弹。
 */
class DampScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NestedScrollView(context, attrs) {
    /**
     * Also updated in onInterceptTouchEvent, so the first move handled here measures from the last
     * intercepted position, not from the original down.
     */
    private var lastY = 0f
    // 边界外拉时内容的最大位移
    private val maxPull = dpPx(context, 68).toFloat()
    // 拉动时的阻尼（越大越"黏"，未拉开时手指移 2.4px 内容只动 1px）
    private val dampDiv = 2.4f
    // 回弹的弹簧刚度/阻尼比
    private val settleStiffness = 150f
    private val settleDamping = 0.6f
    private var tySpring: SpringAnimation? = null
    private var sySpring: SpringAnimation? = null
    // 回到顶部的滚动动画进行中：期间抑制 fling
    private var returningTop = false

    /**
     * OVER_SCROLL_NEVER removes the platform edge effect, leaving the translation as the only
     * overscroll feedback.
     */
    init {
        overScrollMode = OVER_SCROLL_NEVER
        isFillViewport = true
    }

    private fun child(): View? = if (childCount > 0) getChildAt(0) else null

    /**
     * Max scrollY. For example, a 1200px child in a 1000px view with no padding gives 200. Content
     * that fits gives 0.
     */
    private fun range(): Int {
        val c = child() ?: return 0
        return max(0, c.height - height + paddingTop + paddingBottom)
    }

    /**
     * Clearing returningTop here lets fling work again once a spring is interrupted.
     */
    private fun cancelSprings() {
        tySpring?.cancel(); sySpring?.cancel(); tySpring = null; sySpring = null
        returningTop = false
    }

    // 弹簧回弹：平移 + 滚动都用 SpringAnimation
    private fun bounceBack() {
        val c = child() ?: return
        val ty = c.translationY
        if (ty == 0f) return
        // 在底部向上过拉时，回弹的同时把滚动位置拉回顶部
        val pastBottom = ty < 0 && range() > 0 && scrollY >= range()
        cancelSprings()
        // 内容平移回原位
        tySpring = SpringAnimation(c, DynamicAnimation.TRANSLATION_Y, 0f).apply {
            spring = SpringForce(0f).apply { stiffness = settleStiffness; dampingRatio = settleDamping }
            start()
        }
        if (pastBottom) {
            returningTop = true
            sySpring = SpringAnimation(this, DynamicAnimation.SCROLL_Y, 0f).apply {
                spring = SpringForce(0f).apply { stiffness = settleStiffness; dampingRatio = settleDamping }
                // Only a natural finish clears the flag. A cancel clears it via cancelSprings.
                addEndListener( { _, canceled, _, _ -> if (!canceled) returningTop = false })
                start()
            }
        }
    }

    // 回顶期间屏蔽 fling
    override fun fling(velocityY: Int) {
        if (returningTop) return
        super.fling(velocityY)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A new finger stops any running spring so the content does not fight the touch.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) cancelSprings()
        val handled = super.onInterceptTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) lastY = ev.y
        return handled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastY = ev.y; cancelSprings() }
            MotionEvent.ACTION_MOVE -> {
                val delta = ev.y - lastY
                lastY = ev.y
                val c = child()
                if (c != null && delta != 0f) {
                    val atTop = scrollY <= 0
                    // range() > 0 keeps short content from counting as at-bottom, so it can only
                    // be pulled down from the top.
                    val atBottom = scrollY >= range() && range() > 0
                    if (atTop || atBottom) {
                        val ty = c.translationY
                        // 朝归零方向移动：上滑(delta<0)向上收，下拉(delta>0)向下收
                        val pastZero = (ty > 0f && delta < 0f) || (ty < 0f && delta > 0f)
                        // 进入过拉：在顶部下拉 / 在底部上推
                        val enter = (atTop && delta > 0f) || (atBottom && delta < 0f)
                        when {
                            // 朝归零方向：直接吃掉 delta，内容随手移动
                            pastZero -> c.translationY = (ty + delta).coerceIn(-maxPull, maxPull)
                            // 进入过拉 / 已过拉：加阻尼累加，越拉越紧
                            enter || ty != 0f -> {
                                // Resistance grows with distance. If maxPull were 200px, a 24px
                                // move at ty=0 adds 10px. At ty=100, f=0.625 and it adds 6.25px.
                                // At the cap, f bottoms out at 0.25.
                                val f = 1f - (abs(ty).coerceAtMost(maxPull) / maxPull) * 0.75f
                                c.translationY = (ty + (delta / dampDiv) * f).coerceIn(-maxPull, maxPull)
                            }
                            // else：静止在边界且方向不会过拉——交给常规滚动处理
                        }
                    }
                }
            }
            // Settling starts only when the finger lifts or the gesture is cancelled.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> bounceBack()
        }
        // super always runs, so the normal scroll handling still sees every event alongside the
        // translation.
        return super.onTouchEvent(ev)
    }

    /**
     * Running springs are stopped so they do not keep animating a detached view.
     */
    override fun onDetachedFromWindow() { cancelSprings(); super.onDetachedFromWindow() }
}
