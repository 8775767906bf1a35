/*
 * Reads and writes screen brightness and music-stream volume as fractions from 0 to 1 for the
 * gesture controller. Brightness is set as a window-level override, and volume is rounded to whole
 * stream steps.
 */
package com.zenvitix.phone.vod

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import kotlin.math.roundToInt

/** 触摸手势调亮度/音量。 */
object PlayerGestureTuner {
    /**
     * Lower bound that keeps the brightness fraction above zero.
     */
    private const val MIN_BRIGHTNESS = 0.01f

    fun currentBrightness(activity: Activity?): Float {
        // Returns 0.5 when there is no Activity window.
        val window = activity?.window ?: return 0.5f
        val current = window.attributes.screenBrightness
        // A negative window value means no override is set, so the system setting is read and
        // scaled from its 0..255 range; a failed read uses a fixed fallback.
        if (current >= 0f) return current.coerceIn(MIN_BRIGHTNESS, 1f)
        val system = try {
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {
            128
        }
        return (system / 255f).coerceIn(MIN_BRIGHTNESS, 1f)
    }

    fun setBrightness(activity: Activity?, value: Float): Float {
        // Without a window the value is only clamped and returned, not applied.
        val window = activity?.window ?: return value.coerceIn(MIN_BRIGHTNESS, 1f)
        val next = value.coerceIn(MIN_BRIGHTNESS, 1f)
        val layoutParams = window.attributes
        layoutParams.screenBrightness = next
        window.attributes = layoutParams
        return next
    }

    fun currentVolume(context: Context?): Float {
        // The maximum is kept at least 1 so the division cannot be by zero.
        val audio = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0.5f
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return (audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat()).coerceIn(0f, 1f)
    }

    fun setVolume(context: Context?, value: Float): Float {
        val audio = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return value.coerceIn(0f, 1f)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val next = value.coerceIn(0f, 1f)
        // Rounds to a whole step: with max 15, a value of 0.5 gives 7.5, which rounds to 8 and is
        // reported as 8/15 ≈ 0.533.
        val target = (next * max).roundToInt().coerceIn(0, max)
        try {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        } catch (e: SecurityException) {
            // 无权修改音量时忽略
        }
        return (target / max.toFloat()).coerceIn(0f, 1f)
    }
}
