/*
 * Plays one stored recording picked by the "id" intent extra, on a screen built entirely in code,
 * and lets the user move to neighbouring recordings by swiping the disc or by list looping.
 * onCreate looks up the record, builds the views, prepares a MediaPlayer synchronously and starts
 * it, then posts a 200 ms ticker on the main-thread Handler that drives the seek bar and position
 * label. The fields playing, pos, dur and loopMode are shared by the completion listener, the seek
 * bar, the option chips and toggle, which keeps the play icon, DreamView and disc spin in step
 * with the player. Switching recordings slides the content column away, relaunches this activity
 * with the new id and finishes this one. onDestroy removes both posted runnables, cancels the spin
 * and releases the player.
 */
package xyz.landator.babyradio

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import org.json.JSONObject
import kotlin.math.abs

/** 播放页：全屏灵光体 + 居中转动的角色圆盘 + 底部倍速/循环/定时。 */
class PlayerActivity : BaseActivity() {

    /**
     * Null until the player is built in onCreate and again after onDestroy; every later user
     * returns early or uses a safe call when it is null.
     */
    private var mp: MediaPlayer? = null
    private var rec: JSONObject? = null
    /**
     * Kept so the completion listener and swipe setup can find this recording's index in the
     * sorted list.
     */
    private var recId = ""
    private lateinit var dream: DreamView
    private var spin: ObjectAnimator? = null
    private lateinit var listening: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var posView: TextView
    private lateinit var durView: TextView
    private lateinit var playBtn: ImageView
    /**
     * pos is in milliseconds (from currentPosition), while dur is in whole seconds, so each
     * formula converts pos with /1000 before mixing the two.
     */
    private var pos = 0
    private var dur = 0
    /**
     * Tracks whether playback is meant to run; the speed chip reads it to pause the player again
     * after a speed change.
     */
    private var playing = false
    private var rate = 1.0f
    private var loop = false
    private var loopMode = 1            // 0 单曲循环 1 列表循环 2 不循环
    /**
     * Index into TIMER_SEQ for the sleep-timer chip; it starts at 0, which is the off entry.
     */
    private var timerIdx = 0
    private var timerMin = 0
    /**
     * Both the progress ticker and the sleep timer are posted here, and onDestroy removes both
     * from it.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var contentCol: LinearLayout
    private var timerRunnable: Runnable? = null
    private var tickerRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no record comes back, the activity finishes before any view or player exists;
        // onDestroy only touches nullable fields, so it still runs without them.
        val id = intent.getStringExtra("id") ?: ""
        rec = Store.recordingOf(id)
        if (rec == null) { toast(this, "录音不见了"); finish(); return }
        recId = rec!!.optString("id")
        loopMode = Store.settings().optInt("loopMode", 1)
        // Gives the duration label a value from the stored record; it is replaced at prepare time
        // by the player's real duration.
        dur = rec!!.optInt("durationSec")

        val root = FrameLayout(this).apply { setBackgroundColor(C.NIGHT) }
        setContentView(root)

        // —— 顶部：分享 / 返回 ——
        val share = ImageView(this).apply {
            setImageDrawable(iconDrawable(this@PlayerActivity, R.drawable.ic_share, Color.WHITE, 18))
            background = ripple(roundBgPx(0x22FFFFFF, dpPx(999)), 0x33FFFFFF)
            setPadding(dpPx(12), dpPx(12), dpPx(12), dpPx(12))
            pressable(this)
            setOnClickListener { showShareSheet(this@PlayerActivity, rec!!.optString("id")) }
        }
        root.addView(share, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = dpPx(44); rightMargin = dpPx(20)
        })
        val back = ImageView(this).apply {
            setImageDrawable(iconDrawable(this@PlayerActivity, R.drawable.ic_arrow_back, Color.WHITE, 18))
            background = ripple(roundBgPx(0x22FFFFFF, dpPx(999)), 0x33FFFFFF)
            setPadding(dpPx(12), dpPx(12), dpPx(12), dpPx(12))
            pressable(this)
            setOnClickListener { finish() }
        }
        root.addView(back, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            topMargin = dpPx(44); leftMargin = dpPx(20)
        })

        // 灵光体背景，中心偏上 36%
        dream = DreamView(this).apply { ox = 0.5f; oy = 0.36f }
        // Index 0 puts the background behind the back and share buttons added above, and the
        // column at index 1 sits between them, so the buttons stay on top and keep getting
        // touches.
        root.addView(dream, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // 内容层：中部（标题+圆盘+进度） / 底部（播放键+开关）
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(col, 1, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // —— 中部：内容列（左右滑动切换录音时整体跟随手指）——
        contentCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpPx(24), dpPx(42), dpPx(24), 0)
        }
        // Height 0 with weight 1 lets the content column take all the height the bottom block
        // leaves.
        col.addView(contentCol, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // —— 底部 ——
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dpPx(24), 0, dpPx(24), dpPx(24))
        }
        col.addView(bottom, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        contentCol.addView(TextView(this).apply {
            text = rec!!.optString("memberName") + " · " + rec!!.optString("scene")
            textSize = 20f; setTextColor(Color.WHITE); typeface = AppFont.med ?: Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        })
        contentCol.addView(TextView(this).apply {
            text = rec!!.optString("gestText") + " · " + fmtStamp(rec!!.optLong("createdAt"))
            textSize = 13f; setTextColor(C.NIGHT_MUT); gravity = Gravity.CENTER
            setPadding(0, dpPx(5), 0, 0)
        })
        val note = rec!!.optString("note")
        if (note.isNotEmpty()) contentCol.addView(TextView(this).apply {
            text = "“$note”"; textSize = 14f; setTextColor(0xFFC9C2D8.toInt()); gravity = Gravity.CENTER
            setPadding(0, dpPx(8), 0, 0)
        })

        // 角色圆盘（236dp）
        val discWrap = FrameLayout(this)
        // Only the frame is placed in the layout; the second view of the triple is the one rotated
        // by the spin animator.
        val (discFrame, disc, _) = buildDisc(this, rec!!.optString("memberAvatarId", "bear"), 236, 96)
        discWrap.addView(discFrame)
        contentCol.addView(discWrap, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpPx(26) })
        // One full turn every 9 seconds at constant speed, repeating forever; it starts with
        // playback and is paused on pause or completion.
        spin = ObjectAnimator.ofFloat(disc, "rotation", 0f, 360f).apply {
            duration = 9000; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }

        listening = TextView(this).apply {
            text = "宝宝正在听 ♡"; textSize = 13f; setTextColor(0xCCFFC9B8.toInt())
            gravity = Gravity.CENTER; setPadding(0, dpPx(16), 0, 0)
        }
        contentCol.addView(listening)
        // A weighted spacer that pushes the seek bar and time labels to the bottom of the content
        // column.
        contentCol.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

        seekBar = SeekBar(this).apply {
            setPadding(dpPx(20), 0, dpPx(20), 0)
            // Progress is counted in thousandths of the duration, which both the ticker and the
            // seek handler assume.
            max = 1000
            progressTintList = ColorStateList.valueOf(C.CORAL)
            thumbTintList = ColorStateList.valueOf(C.CORAL)
        }
        contentCol.addView(seekBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val times = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpPx(20), 0, dpPx(20), 0)
        }
        posView = TextView(this).apply { text = "0:00"; textSize = 12f; setTextColor(C.NIGHT_MUT); fontFeatureSettings = "tnum" }
        durView = TextView(this).apply { text = fmtClock(dur); textSize = 12f; setTextColor(C.NIGHT_MUT); gravity = Gravity.END; fontFeatureSettings = "tnum" }
        times.addView(posView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); times.addView(durView)
        contentCol.addView(times)

        playBtn = ImageView(this).apply {
            setImageResource(R.drawable.ic_play)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            background = ripple(
                GradientDrawable().apply { setColor(C.CORAL); shape = GradientDrawable.OVAL },
                0x33FFFFFF
            )
            setPadding(dpPx(24), dpPx(24), dpPx(24), dpPx(24))
            pressable(this, 0.92f)
            setOnClickListener { toggle() }
        }
        bottom.addView(playBtn, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            topMargin = dpPx(18); gravity = Gravity.CENTER
        })

        bottom.addView(buildOpts())
        bottom.addView(TextView(this).apply {
            text = "声音只存在这部手机 · 播放时请保持屏幕亮起"
            textSize = 11f; setTextColor(0x66B4B2C9); gravity = Gravity.CENTER
            setPadding(0, dpPx(14), 0, 0)
        })

        // —— 播放初始化 ——
        val path = filesDir.absolutePath + "/" + rec!!.optString("audioPath")
        loopMode = Store.settings().optInt("loopMode", 1)
        mp = MediaPlayer().apply {
            // prepare() is synchronous, so onCreate waits until the file is ready before reading
            // its duration.
            setDataSource(path); prepare()
            // Milliseconds become whole seconds, e.g. 95,400 ms gives dur = 95.
            dur = duration / 1000; durView.text = fmtClock(dur)
            // In list-loop mode with at least two recordings, playback moves to the entry after
            // this one, wrapping with modulo, e.g. size 3 and i = 2 goes to index 0; if this id is
            // not in the list it falls through to the "finished" message.
            setOnCompletionListener {
                playing = false; playBtn.setImageResource(R.drawable.ic_play)
                dream.playing = false; spin?.pause()
                if (loopMode == 1) {
                    val list = Store.sortedRecordings()
                    if (list.size > 1) {
                        val i = list.indexOfFirst { it.optString("id") == recId }
                        if (i >= 0) { switchRecording(list[(i + 1) % list.size], toOlder = true); return@setOnCompletionListener }
                    }
                }
                listening.text = "听完啦，再放一遍？"
                // The position display is reset to zero only when the player is not looping.
                if (!isLooping) { pos = 0; posView.text = "0:00"; seekBar.progress = 0 }
            }
        }
        // 单曲循环 → MediaPlayer 无缝循环；列表循环由 setOnCompletionListener 跳下一条
        mp!!.isLooping = (loopMode == 0)
        // The playing flag and the pause icon are set together with start so toggle sees a
        // matching state.
        mp!!.start(); playing = true; playBtn.setImageResource(R.drawable.ic_pause)
        dream.playing = true; spin?.start()

        // 进度轮询
        val tk = object : Runnable {
            override fun run() {
                // Once onDestroy nulls the player, the ticker stops rescheduling itself.
                val p = mp ?: return
                // If the player throws while asked for its position, the last known value is kept.
                pos = try { p.currentPosition } catch (e: Exception) { pos }
                posView.text = fmtClock(pos / 1000)
                // Worked example: pos = 45,600 ms and dur = 90 give 45 * 1000 / 90 = 500, a
                // half-filled bar; a zero duration shows 0 instead of dividing by zero.
                seekBar.progress = if (dur > 0) (pos / 1000) * 1000 / dur else 0
                ui.postDelayed(this, 200)
            }
        }
        tickerRunnable = tk
        ui.post(tk)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(sb: SeekBar?) {}
            // The seek is applied only when the finger lifts: progress 500 with dur 90 gives 45 s,
            // so seekTo(45000).
            override fun onStopTrackingTouch(sb: SeekBar?) {
                val p = mp ?: return
                val newSec = sb!!.progress * dur / 1000
                p.seekTo(newSec * 1000)
                posView.text = fmtClock(newSec)
            }
        })

        // —— 左右滑动切换录音 ——
        val list = Store.sortedRecordings()
        // With idx = -1 both neighbours stay null, so a drag can only spring back.
        val idx = list.indexOfFirst { it.optString("id") == recId }
        val prevRec = if (idx > 0) list[idx - 1] else null
        val nextRec = if (idx >= 0 && idx < list.size - 1) list[idx + 1] else null
        // A drag is capped at 200 dp; a plain swipe needs 60 dp, while a fling needs just 20 dp
        // plus enough speed.
        val slide = dpPx(200).toFloat()
        val swipeThreshold = dpPx(60).toFloat()
        val flingThreshold = dpPx(20).toFloat()
        // computeCurrentVelocity(1000) yields pixels per second, so a fling must cover at least
        // one screen width per second.
        val flingVelocity = resources.displayMetrics.widthPixels.toFloat()
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        var startX = 0f
        var dragging = false
        var anim: SpringAnimation? = null
        // Recycled and re-obtained after each up or cancel, so each gesture measures velocity from
        // fresh samples.
        var tracker = VelocityTracker.obtain()
        discWrap.isClickable = true         // 圆盘区域接管触摸序列，用于左右滑动
        discWrap.setOnTouchListener { _, e ->
            tracker.addMovement(e)
            when (e.actionMasked) {
                // Returning true on DOWN claims the gesture so MOVE and UP reach this listener; a
                // spring still running from the last release is cancelled.
                MotionEvent.ACTION_DOWN -> { startX = e.x; dragging = false; anim?.cancel(); true }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.x - startX
                    // Movement within the touch slop is ignored; once dragging starts it stays on
                    // until the next DOWN.
                    if (!dragging && abs(dx) > touchSlop) {
                        dragging = true
                    }
                    if (dragging) {
                        // The column follows at 85% of finger travel, clamped to ±200 dp; alpha
                        // falls to 0.6 at the cap and 0.8 at half of it.
                        val offset = (dx * 0.85f).coerceIn(-slide, slide)
                        contentCol.translationX = offset
                        contentCol.alpha = 1f - abs(offset) / slide * 0.4f
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        tracker.computeCurrentVelocity(1000)
                        val vx = tracker.xVelocity
                        val t = contentCol.translationX
                        // E.g. a -70 dp offset passes the 60 dp swipe threshold, and -30 dp counts
                        // only as a leftward fling fast enough; either way a neighbour must exist.
                        val goNext = (t < -swipeThreshold || (vx < 0 && t < -flingThreshold && abs(vx) >= flingVelocity)) && nextRec != null
                        val goPrev = (t > swipeThreshold || (vx > 0 && t > flingThreshold && vx >= flingVelocity)) && prevRec != null
                        if (goNext) {
                            switchRecording(nextRec!!, toOlder = true)
                        } else if (goPrev) {
                            switchRecording(prevRec!!, toOlder = false)
                        } else {
                            // 回弹
                            contentCol.animate().alpha(1f).setDuration(180).start()
                            // Stored so the next DOWN can cancel it; alpha is restored by a
                            // separate 180 ms view animation.
                            anim = SpringAnimation(contentCol, DynamicAnimation.TRANSLATION_X, 0f).apply {
                                spring.stiffness = SpringForce.STIFFNESS_MEDIUM
                                spring.dampingRatio = 0.62f
                                start()
                            }
                        }
                    }
                    tracker.recycle(); tracker = VelocityTracker.obtain()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Slides the column off by the full window width, left when toOlder is true and right
     * otherwise, then opens a new player for the target and finishes this one, whose onDestroy
     * releases its player; the transition pair matches that direction.
     */
    private fun switchRecording(target: JSONObject, toOlder: Boolean) {
        val slideOut = if (toOlder) -window.decorView.width.toFloat() else window.decorView.width.toFloat()
        contentCol.animate()
            .translationX(slideOut).alpha(0f)
            .setDuration(200).setInterpolator(AccelerateInterpolator())
            .withEndAction {
                startActivity(Intent(this, PlayerActivity::class.java).putExtra("id", target.optString("id")))
                finish()
                overridePendingTransition(
                    if (toOlder) R.anim.slide_in_right else R.anim.slide_in_left,
                    if (toOlder) R.anim.slide_out_left else R.anim.slide_out_right,
                )
            }
            .start()
    }

    /** 底部倍速 / 循环模式 / 定时关。 */
    private fun buildOpts(): LinearLayout {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, dpPx(16), 0, 0)
        }
        // Local factory for the three chips; it hands the chip itself to onTap so each handler can
        // relabel it.
        fun optChip(s: String, onTap: (TextView) -> Unit): TextView = TextView(this).apply {
            text = s; textSize = 13f; setTextColor(C.NIGHT_MUT)
            gravity = Gravity.CENTER; setPadding(dpPx(14), dpPx(7), dpPx(14), dpPx(7))
            background = roundBgPx(0x22FFFFFF, dpPx(999))
            pressable(this); setOnClickListener { onTap(this) }
        }
        // 倍速 1x/0.75x/1.25x
        val speedChip = optChip("1x") { t -> rate = when (rate) { 1f -> 0.75f; 0.75f -> 1.25f; else -> 1f }; t.text = "${rate}x"
            // A non-zero speed starts a paused player, so a paused one is paused again.
            mp?.let { val pp = it.playbackParams; pp.speed = rate; it.playbackParams = pp; if (!playing) it.pause() }
        }
        // Rate cycles 1 → 0.75 → 1.25 → 1; the exact float match in the when works because rate
        // only ever holds those three literals.
        wrap.addView(speedChip)
        speedChip.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(dpPx(8), 0, dpPx(8), 0) }
        // 循环模式
        val loopChip = optChip("") { t -> loopMode = (loopMode + 1) % 3; Store.saveSettings(Store.settings().put("loopMode", loopMode)); applyLoop(t) }
        // A minimum width keeps the chip from resizing as its label changes; tapping cycles
        // loopMode 0 → 1 → 2 → 0 and saves it under "loopMode" in settings.
        loopChip.minWidth = dpPx(88)
        // Sets the first label from the mode read in onCreate.
        applyLoop(loopChip)
        loopChip.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(dpPx(8), 0, dpPx(8), 0) }
        wrap.addView(loopChip)
        // 定时关
        val tmr = optChip("定时关") { t -> timerIdx = (timerIdx + 1) % TIMER_SEQ.size
            // Cycles through TIMER_SEQ; entry 0 shows the off label, any other entry shows its
            // minutes in coral.
            val m = TIMER_SEQ[timerIdx]; t.text = if (m > 0) "定时${m}分" else "定时关"
            t.setTextColor(if (m > 0) C.CORAL else C.NIGHT_MUT)
            // Any pending timer is removed first, so at most one is ever queued.
            timerRunnable?.let { ui.removeCallbacks(it) }
            // After m minutes, e.g. 10 → 600,000 ms, toggle pauses only if the player is still
            // playing, but the toast shows either way.
            if (m > 0) { val r = Runnable { mp?.let { if (it.isPlaying) toggle() }; toast(this, "定时到，已暂停") }
                timerRunnable = r; ui.postDelayed(r, m * 60_000L) }
        }
        tmr.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(dpPx(8), 0, dpPx(8), 0) }
        wrap.addView(tmr)
        return wrap
    }
    /**
     * Also updates the live player, so single-track looping takes effect on the current track;
     * list looping is left to the completion listener.
     */
    private fun applyLoop(t: TextView) {
        t.text = when (loopMode) { 0 -> "单曲循环"; 1 -> "列表循环"; else -> "不循环" }
        t.setTextColor(if (loopMode == 2) C.NIGHT_MUT else C.CORAL)
        mp?.isLooping = (loopMode == 0)
    }

    private fun toggle() {
        val p = mp ?: return
        // The player's own isPlaying state picks the branch, and the flag is set to the new state.
        playing = if (p.isPlaying) { p.pause(); false } else { p.start(); true }
        playBtn.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        dream.playing = playing
        // A paused spin resumes from its angle, otherwise it starts from zero.
        if (playing) { spin?.apply { if (isPaused) resume() else start() }; listening.text = "宝宝正在听 ♡" } else spin?.pause()
    }

    override fun onDestroy() {
        // Callbacks go first, and nulling the player afterwards also stops any ticker post still
        // in flight.
        tickerRunnable?.let { ui.removeCallbacks(it) }
        timerRunnable?.let { ui.removeCallbacks(it) }
        spin?.cancel()
        mp?.release(); mp = null
        super.onDestroy()
    }

    companion object {
        /**
         * Sleep-timer choices in minutes, where 0 means off.
         */
        val TIMER_SEQ = listOf(0, 10, 15, 30)
    }
}
