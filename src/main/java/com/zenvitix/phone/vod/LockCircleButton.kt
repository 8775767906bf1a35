/*
 * Draws a round lock icon on a translucent disc. The outer size, stroke widths and offsets all
 * scale with sizeDp against a 44 dp base, and locked chooses a closed or a raised, open shackle.
 * Nothing here flips locked on a click; the owner sets it, and the setter redraws. A sizeDp change
 * triggers a new measure pass as well as a redraw.
 */
package com.zenvitix.phone.vod

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * 圆形锁按钮：锁闭/锁开两态切换，按 [sizeDp] 等比缩放绘制。
 */
class LockCircleButton(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    /** 默认锁闭 */
    var locked: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 外形尺寸（dp），基准 44。
     * setter 变化时触发 requestLayout（影响 measure 出的边长）+ invalidate（影响锁芯描边/位移）。
     */
    var sizeDp: Float = BASE_SIZE_DP
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * For example, sizeDp 66 gives a scale of 1.5.
     */
    private val sizeScale: Float get() = sizeDp / BASE_SIZE_DP

    // 圆圈背景 #4D000000
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4D000000")
        style = Paint.Style.FILL
    }
    // 圆圈外边框 1dp #4DFFFFFF
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4DFFFFFF")
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
    }
    // 锁身与锁扣共用：#E6FFFFFF + 1.8dp 描边
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E6FFFFFF")
        style = Paint.Style.STROKE
        strokeWidth = dp(1.8f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // 锁身矩形
    private val bodyRect = RectF()
    // 锁扣弧线所在矩形
    private val shackleRect = RectF()

    init {
        isClickable = true
        isFocusable = true
        locked = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure specs are ignored; the view is always a square sizeDp wide. At 44 dp and density
        // 3, it is 132 px.
        val size = dp(sizeDp).toInt()
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 按 sizeDp 等比例缩放锁芯所有描边与位移
        val scale = sizeScale
        // Stroke widths are reset on each draw because sizeDp can change after the paints are
        // built.
        borderPaint.strokeWidth = dp(1f * scale)
        iconPaint.strokeWidth = dp(1.8f * scale)

        val centerX = width / 2f
        val centerY = height / 2f
        // The 1 dp inset leaves room for the half of the border stroke that falls outside the
        // radius.
        val bgRadius = min(width, height) / 2f - dp(1f)

        // 1) 圆圈背景
        canvas.drawCircle(centerX, centerY, bgRadius, backgroundPaint)
        // 2) 外圈边框
        canvas.drawCircle(centerX, centerY, bgRadius, borderPaint)

        // 3) 锁身：圆角矩形描边，相对中心下移 3dp
        val bodyW = dp(15f * scale)
        val bodyH = dp(11f * scale)
        val bodyLeft = centerX - bodyW / 2f
        // At scale 1 and density 1, bodyTop = centerY - 5.5 + 3, which is 2.5 px above center.
        val bodyTop = centerY - bodyH / 2f + dp(3f * scale)
        bodyRect.set(bodyLeft, bodyTop, centerX + bodyW / 2f, bodyTop + bodyH)
        canvas.drawRoundRect(bodyRect, dp(2.5f * scale), dp(2.5f * scale), iconPaint)

        // 4) 锁扣：半径 4.5dp 的弧，底部与锁身顶部相接
        val radius = dp(4.5f * scale)
        // 锁开时锁扣上移 3dp，并缩短弧长
        val shackleDy = if (locked) 0f else dp(3f * scale)
        // The arc's box is one diameter tall and ends 1 dp below bodyTop, so the shackle ends
        // overlap the body. When unlocked, the whole box rises by 3 dp times scale.
        shackleRect.set(
            centerX - radius,
            bodyTop - 2f * radius + dp(1f * scale) - shackleDy,
            centerX + radius,
            bodyTop + dp(1f * scale) - shackleDy
        )
        val sweep = if (locked) 180f else 150f
        // The arc starts at the left point (180°) and sweeps clockwise over the top. A 180° sweep
        // reaches the right point, while a 150° sweep stops 30° short of it, leaving the shackle
        // open on the right.
        canvas.drawArc(shackleRect, 180f, sweep, false, iconPaint)
    }

    private fun dp(value: Float): Float = value * density

    private companion object {
        /** Base size in dp; [sizeDp] scales relative to it. */
        const val BASE_SIZE_DP = 44f
    }
}
