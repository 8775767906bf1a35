/*
 * Turns touches on hostView into playback commands for a Host and shows a small text badge inside
 * overlay as feedback. A GestureDetector sorts each touch sequence into a Mode (double tap, long
 * press, horizontal drag or vertical drag) and keeps its progress in mutable fields. On up or
 * cancel, handleTouch calls finishGesture, which commits the seek, restores the speed or hides the
 * badge. While the host reports gestureLocked, the detector is bypassed and only taps without
 * movement reach the host. Brightness and volume go through PlayerGestureTuner and the long-press
 * speed through PlayerSpeedOptions; construction adds the badge to overlay and installs hostView's
 * touch listener.
 */
package com.zenvitix.phone.vod

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 触摸手势：双击暂停/播放、长按倍速、水平拖动调进度、左侧竖直调亮度、右侧调音量，
 * 单击交给 Host 处理。
 */
class PlayerGestureController(
    private val hostView: View,
    private val overlay: ViewGroup,
    private val host: Host
) {
    /**
     * Supplies the player state read during gestures and receives the resulting commands; only
     * onGestureSeekTo and onGestureQuickSeek have no default body.
     */
    interface Host {
        /** 手势是否启用。 */
        val gestureEnabled: Boolean

        /**
         * While this is false a long press does nothing.
         */
        val gesturePlaying: Boolean
        /**
         * Saved when a long press starts so finishGesture can put it back.
         */
        val gestureSpeed: Float
        /**
         * Zero or less disables horizontal seeking and quickSeek.
         */
        val gestureDurationMs: Long
        /**
         * Read once when a horizontal drag begins; the whole drag is an offset from this value.
         */
        val gesturePositionMs: Long

        fun onGestureTogglePlayPause() {}
        fun onGestureSpeedChange(speed: Float) {}

        fun onGestureSeekTo(positionMs: Long)

        /** 按 deltaMs 相对快退/快进。 */
        fun onGestureQuickSeek(deltaMs: Long)
        /** 横向拖动时的进度预览（不改播放器位置）。 */
        fun onGestureProgressPreview(positionMs: Long) {}

        /**
         * Only reached once the detector has ruled out a double tap.
         */
        fun onGestureTap() {}

        /** 锁定状态下的点按（不参与双击/横划/长按）。 */
        fun onGestureLockedTap() {}

        /** 锁定时只识别点按。 */
        val gestureLocked: Boolean get() = false

        /** 贴顶反馈额外下移的像素。 */
        fun feedbackTopInsetPx(): Int = 0
    }

    /**
     * Holds one value per touch sequence; onDown and finishGesture both reset it to NONE.
     */
    private enum class Mode { NONE, HORIZONTAL, VERTICAL, LONG_PRESS }

    private val density = overlay.resources.displayMetrics.density
    /**
     * Minimum combined x plus y travel before a scroll counts as a drag; at density 2.75 this is 8
     * × 2.75 = 22 px.
     */
    private val touchSlop = (8 * density).roundToInt()

    private val feedbackView = TextView(overlay.context).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(8), dp(16), dp(8))
        background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(Color.parseColor("#B3000000"))
        }
        visibility = View.GONE
    }

    private var mode = Mode.NONE
    private var downX = 0f
    private var downY = 0f
    private var seekStartMs = 0L
    private var seekTargetMs = 0L
    /**
     * Zero means no boost is active; it stays positive from the start of a boost until
     * finishGesture clears it.
     */
    private var speedBeforeLongPress = 0f

    // 竖直手势：左半屏调亮度、右半屏调音量。
    private var verticalIsBrightness = false
    /**
     * Set from downY rather than the first scroll event, so travel made inside the slop also
     * counts.
     */
    private var verticalStartY = 0f
    private var verticalStartValue = 0f

    /**
     * Each new show or hide cancels this first, so an older delayed hide cannot clear newer text.
     */
    private var feedbackHideRunnable: Runnable? = null

    // 锁定后的独立触摸状态：只识别点按（无双击/横划/长按）。
    private var lockedDownX = 0f
    private var lockedDownY = 0f
    /**
     * Once true, releasing the finger does not count as a locked tap.
     */
    private var lockedMoved = false

    @Suppress("DEPRECATION")
    private val gestureDetector = GestureDetector(
        overlay.context,
        object : GestureDetector.SimpleOnGestureListener() {

            // Returning true keeps the detector delivering the rest of this sequence to the
            // listener.
            override fun onDown(e: MotionEvent): Boolean {
                mode = Mode.NONE
                downX = e.x
                downY = e.y
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (mode != Mode.NONE || !host.gestureEnabled) return false
                host.onGestureTogglePlayPause()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                host.onGestureTap()
                return true
            }

            // 长按临时提速，松手时在 finishGesture 中恢复原倍速。
            override fun onLongPress(e: MotionEvent) {
                // Long press only boosts while gestures are enabled and playback is running.
                if (!host.gestureEnabled || !host.gesturePlaying) return
                if (mode == Mode.HORIZONTAL || mode == Mode.VERTICAL) return
                // Refuses a second boost so the saved original speed is not overwritten.
                if (speedBeforeLongPress > 0f) return
                val current = host.gestureSpeed
                // At 1x the target is 2x; at 3x longPressTarget returns null and nothing changes.
                val target = PlayerSpeedOptions.longPressTarget(current) ?: return
                speedBeforeLongPress = current
                mode = Mode.LONG_PRESS
                host.onGestureSpeedChange(target)
                // Sticky, so the badge stays until finishGesture hides it.
                showFeedback("倍速中", sticky = true, atTop = true)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (!host.gestureEnabled) return false
                // 长按倍速期间，后续滚动事件一律吞掉，不启动横划/竖滑调节
                if (mode == Mode.LONG_PRESS) return true
                // Offsets are measured from the down point rather than the previous event, so
                // distanceX and distanceY are not used.
                val dx = e2.x - downX
                val dy = e2.y - downY
                if (mode == Mode.NONE) {
                    if (abs(dx) + abs(dy) < touchSlop) return false
                    // The direction is chosen once: vertical needs dy of at least 1.2 times dx;
                    // dx=30, dy=30 gives horizontal (30 < 36), while dy=40 gives vertical.
                    mode = if (abs(dy) >= abs(dx) * 1.2f) Mode.VERTICAL else Mode.HORIZONTAL
                    if (mode == Mode.VERTICAL) {
                        beginVertical(e2)
                    } else {
                        // With no known duration the drag is not adopted, and mode goes back to
                        // NONE so the next scroll event is classified afresh.
                        if (host.gestureDurationMs <= 0) {
                            mode = Mode.NONE
                            return false
                        }
                        seekStartMs = host.gesturePositionMs
                        seekTargetMs = seekStartMs
                    }
                }
                when (mode) {
                    Mode.VERTICAL -> updateVertical(e2)
                    Mode.HORIZONTAL -> updateHorizontal(e2)
                    else -> return false
                }
                return true
            }
        }
    )

    init {
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = dp(FEEDBACK_MARGIN_CENTER_DP)
        }
        overlay.addView(feedbackView, params)

        // Replaces any touch listener already set on hostView.
        hostView.setOnTouchListener { _, event -> handleTouch(event) }
    }

    /**
     * 按 deltaMs 快退/快进，并短暂显示提示。
     */
    fun quickSeek(deltaMs: Long) {
        // Does nothing while the duration is unknown; the badge text depends only on the sign of
        // deltaMs.
        if (host.gestureDurationMs <= 0) return
        host.onGestureQuickSeek(deltaMs)
        showFeedback(if (deltaMs < 0) "快退15秒" else "快进15秒")
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        // 锁定：吞掉所有触摸，只把未移动的点按交给 Host。
        if (host.gestureLocked) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lockedDownX = event.x
                    lockedDownY = event.y
                    lockedMoved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(event.x - lockedDownX) + abs(event.y - lockedDownY) > touchSlop) {
                        lockedMoved = true // 一按一滑不算点按
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (!lockedMoved) host.onGestureLockedTap()
                }
            }
            // Consumes every event so the whole locked sequence keeps arriving here.
            return true
        }
        // The detector sees every event first so its double-tap and long-press timing stays
        // consistent; finishGesture then runs on up or cancel whether or not the event was
        // consumed.
        val consumed = gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> finishGesture()
        }
        return consumed
    }

    private fun finishGesture() {
        when (mode) {
            Mode.LONG_PRESS -> {
                val restore = speedBeforeLongPress
                speedBeforeLongPress = 0f
                // The saved speed is cleared before being reapplied, so a repeated finish cannot
                // restore it twice.
                if (restore > 0) host.onGestureSpeedChange(restore)
                hideFeedback()
            }
            Mode.HORIZONTAL -> {
                // 松手才提交 Seek；拖动过程只做预览。
                if (host.gestureDurationMs > 0) {
                    host.onGestureSeekTo(seekTargetMs)
                }
                hideFeedbackDelayed()
            }
            Mode.VERTICAL -> hideFeedbackDelayed()
            else -> Unit
        }
        // Always reset, so the next sequence starts unclassified even if no onDown arrives first.
        mode = Mode.NONE
    }

    /**
     * Leaves the current text and visibility alone and only schedules the hide, unlike
     * showFeedback.
     */
    private fun hideFeedbackDelayed() {
        feedbackHideRunnable?.let { feedbackView.removeCallbacks(it) }
        val runnable = Runnable { feedbackView.visibility = View.GONE }
        feedbackHideRunnable = runnable
        feedbackView.postDelayed(runnable, FEEDBACK_DURATION_MS)
    }

    private fun beginVertical(e: MotionEvent) {
        // The left half, including the exact midpoint, adjusts brightness.
        verticalIsBrightness = e.x <= hostView.width / 2f
        verticalStartY = downY
        verticalStartValue = if (verticalIsBrightness) {
            PlayerGestureTuner.currentBrightness(hostActivity())
        } else {
            PlayerGestureTuner.currentVolume(overlay.context)
        }
    }

    private fun updateVertical(e: MotionEvent) {
        val height = overlay.height.coerceAtLeast(1)
        // Moving the full overlay height covers the whole 0..1 range, and moving up raises the
        // value; starting at 0.4 with a 1000 px overlay, a 250 px upward move gives 0.65.
        val value = (verticalStartValue + (verticalStartY - e.y) / height).coerceIn(0f, 1f)
        if (verticalIsBrightness) {
            // The badge shows the value the tuner actually applied, which may be clamped or
            // rounded to a volume step.
            val applied = PlayerGestureTuner.setBrightness(hostActivity(), value)
            showFeedback("亮度 ${(applied * 100).roundToInt()}%", sticky = true)
        } else {
            val applied = PlayerGestureTuner.setVolume(overlay.context, value)
            showFeedback("音量 ${(applied * 100).roundToInt()}%", sticky = true)
        }
    }

    private fun updateHorizontal(e: MotionEvent) {
        val duration = host.gestureDurationMs
        if (duration <= 0) return
        val width = hostView.width.coerceAtLeast(1)
        // 横划满屏宽度对应整段时长
        seekTargetMs = (seekStartMs + ((e.x - downX) / width * duration).toLong()).coerceIn(0, duration)
        host.onGestureProgressPreview(seekTargetMs)
        showFeedback("${formatTime(seekTargetMs)} / ${formatTime(duration)}", sticky = true)
    }

    // 倍速提示贴顶（加上 Host 给的顶部偏移），其余反馈位于中部偏上。
    private fun applyFeedbackPosition(atTop: Boolean) {
        // Skips repositioning unless the badge has FrameLayout params.
        val params = feedbackView.layoutParams as? FrameLayout.LayoutParams ?: return
        val margin = dp(if (atTop) FEEDBACK_MARGIN_TOP_DP else FEEDBACK_MARGIN_CENTER_DP) +
            if (atTop) host.feedbackTopInsetPx() else 0
        // Reassigns layoutParams only when the margin changes, avoiding a layout request on every
        // move.
        if (params.topMargin != margin) {
            params.topMargin = margin
            feedbackView.layoutParams = params
        }
    }

    private fun showFeedback(text: String, sticky: Boolean = false, atTop: Boolean = false) {
        feedbackView.text = text
        applyFeedbackPosition(atTop)
        feedbackView.visibility = View.VISIBLE
        feedbackHideRunnable?.let { feedbackView.removeCallbacks(it) }
        // Sticky feedback gets no scheduled hide and stays until a later hide call.
        if (sticky) return
        val runnable = Runnable { feedbackView.visibility = View.GONE }
        feedbackHideRunnable = runnable
        feedbackView.postDelayed(runnable, FEEDBACK_DURATION_MS)
    }

    private companion object {
        const val FEEDBACK_DURATION_MS = 800L
        const val FEEDBACK_MARGIN_TOP_DP = 64
        const val FEEDBACK_MARGIN_CENTER_DP = 80
    }

    private fun hideFeedback() {
        feedbackHideRunnable?.let { feedbackView.removeCallbacks(it) }
        feedbackView.visibility = View.GONE
    }

    /**
     * Walks the ContextWrapper chain to find the Activity; null makes the tuner fall back to
     * defaults without touching the window.
     */
    private fun hostActivity(): Activity? {
        var context: Context? = overlay.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    private fun dp(value: Int): Int = (value * density).roundToInt()

    private fun formatTime(ms: Long): String {
        // Negative values clamp to 0, and minutes are not rolled into hours: 3725000 ms gives
        // "62:05".
        val totalSeconds = (ms.coerceAtLeast(0) / 1000).toInt()
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return "%d:%02d".format(Locale.US, m, s)
    }
}
