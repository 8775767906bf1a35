package com.zenvitix.phone.live

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The option list that the live room and replay views open over their controls (lines,
 * qualities, speeds): a dimming mask that closes it on a tap, and a panel on the right with the
 * title and one row per option, the selected one highlighted. Choosing a row calls onSelect with
 * its index and closes the panel; every close ends with [onDismiss].
 */
internal class LiveOptionPanel(
    private val layer: FrameLayout,
    private val onDismiss: () -> Unit,
) {
    private var panel: LinearLayout? = null

    val isShown: Boolean
        get() = panel != null

    fun show(title: String, options: List<Pair<String, Boolean>>, onSelect: (Int) -> Unit) {
        val context = layer.context
        val width = (context.resources.displayMetrics.widthPixels * 0.35f).toInt()
        val mask = View(context).apply {
            setBackgroundColor(0x66000000)
            setOnClickListener { dismiss() }
        }
        // The mask must be added immediately before the panel, because dismiss removes the child
        // just below the panel.
        layer.addView(mask, FrameLayout.LayoutParams(-1, -1))
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xF2262626.toInt())
            setPadding(dp(20), dp(20), dp(20), dp(24))
        }
        layer.addView(panel, FrameLayout.LayoutParams(width, -1).apply {
            gravity = Gravity.RIGHT
        })
        this.panel = panel
        panel.addView(TextView(context).apply {
            text = title
            setTextColor(0x80FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }, LinearLayout.LayoutParams(-1, -2))
        options.forEachIndexed { index, (label, selected) ->
            panel.addView(TextView(context).apply {
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(if (selected) Color.parseColor("#2780FF") else Color.WHITE)
                setOnClickListener { onSelect(index); dismiss() }
            }, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(6) })
        }
    }

    fun dismiss() {
        val panel = panel ?: return
        this.panel = null
        // 遮罩紧挨在面板之前
        val index = layer.indexOfChild(panel)
        layer.removeView(panel)
        // Removing the panel does not shift children before it, so index - 1 still points to the
        // mask.
        if (index - 1 >= 0) layer.removeViewAt(index - 1)
        onDismiss()
    }

    /**
     * Converts dp to whole pixels, truncating; at density 2.75, 40dp becomes 110px.
     */
    private fun dp(value: Int): Int = (value * layer.resources.displayMetrics.density).toInt()
}

/**
 * Labels of the options are 1-based: "线路" + chineseNumber(1) reads "线路一".
 * Examples: 1 → 一, 10 → 十, 15 → 十五, 20 → 二十, 47 → 四十七. Zero, negatives and 100 or more fall
 * back to Arabic digits.
 */
internal fun chineseNumber(n: Int): String {
    val digits = arrayOf("零","一","二","三","四","五","六","七","八","九")
    return when {
        n in 1..9 -> digits[n]
        n in 10..19 -> "十${if (n % 10 == 0) "" else digits[n % 10]}"
        n in 20..99 -> "${digits[n / 10]}十${if (n % 10 == 0) "" else digits[n % 10]}"
        else -> n.toString()
    }
}
