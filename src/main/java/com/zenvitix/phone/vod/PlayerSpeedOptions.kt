/*
 * Holds the fixed speed list and the long-press boost rule, and formats speeds for display.
 */
package com.zenvitix.phone.vod

import java.util.Locale

/** 播放倍速档位。 */
object PlayerSpeedOptions {
    /** 可选倍速档位。 */
    val values: List<Float> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)

    val default: Float = 1f

    private const val BOOST_SPEED = 2f
    private const val BOOST_BOUNDARY = 2f

    /**
     * 长按目标倍速：低于 BOOST_BOUNDARY 时用 BOOST_SPEED，否则用最高档；
     * 不比 [current] 快时返回 null。
     */
    fun longPressTarget(current: Float): Float? {
        // 1.5 gives 2; 2 gives the last value, 3; at 3 the target is not faster, so the result is
        // null.
        val target = if (current < BOOST_BOUNDARY) BOOST_SPEED else values.last()
        return if (target > current) target else null
    }

    fun format(speed: Float): String {
        // Formats to two decimals and strips trailing zeros, then puts one zero back after a bare
        // point: 1.25 stays "1.25", 1.5 becomes "1.5" and 2 becomes "2.0".
        val text = String.format(Locale.US, "%.2f", speed).trimEnd('0')
        return if (text.endsWith('.')) "${text}0" else text
    }
}
