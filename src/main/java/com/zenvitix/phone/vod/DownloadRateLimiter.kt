/*
 * Paces replay download threads with a shared token bucket. acquire blocks its caller until the
 * requested bytes are paid for. It rereads the playback level on each pass, so the speed changes
 * or the limit lifts mid-request when playback starts or stops. All bucket state changes under one
 * lock.
 */
package com.zenvitix.phone.vod

import android.util.Log
import kotlin.math.min

/**
 * 回放下载令牌桶限速（进程内单例），速率由 [PlaybackActivitySignal] 的级别决定。
 */
object DownloadRateLimiter {
    private const val TAG = "ReplayDownloadRate"
    /**
     * The 28 KiB cap limits how large a burst can follow an idle stretch.
     */
    private const val BUCKET_CAPACITY_BYTES = 28.0 * 1024
    private const val SLICE_MS = 40L
    private const val LIVE_LIMIT_BYTES_PER_SEC = 56.0 * 1024
    private const val THROTTLE_LIMIT_BYTES_PER_SEC = 512.0 * 1024

    private val lock = Any()
    private var tokens = 0.0
    private var lastRefillNanos = System.nanoTime()
    @Volatile private var loggedLevel: PlaybackActivitySignal.Level = PlaybackActivitySignal.Level.NONE

    /**
     * @param bytes 需要获取配额的字节数
     * @param isCancelled 返回 true 时停止等待
     */
    fun acquire(bytes: Int, isCancelled: () -> Boolean) {
        if (bytes <= 0) return
        var remaining = bytes.toLong()
        // Each pass refills, spends what is available and sleeps 40 ms. At LIVE (57,344 B/s) a
        // slice adds about 2,294 bytes, so 8,192 bytes from an empty bucket take about four
        // passes.
        while (remaining > 0) {
            if (isCancelled()) return
            val level = PlaybackActivitySignal.level()
            logLevelIfChanged(level)
            val limitPerSec = when (level) {
                PlaybackActivitySignal.Level.NONE -> {
                    synchronized(lock) {
                        // Moving the refill time forward while unthrottled means time spent at
                        // full speed earns no tokens once throttling starts again; any unpaid
                        // remainder is dropped.
                        lastRefillNanos = System.nanoTime()
                    }
                    return
                }
                PlaybackActivitySignal.Level.THROTTLE -> THROTTLE_LIMIT_BYTES_PER_SEC
                PlaybackActivitySignal.Level.LIVE -> LIVE_LIMIT_BYTES_PER_SEC
            }
            val toSpend: Long
            synchronized(lock) {
                refillLocked(limitPerSec)
                // The fractional part of tokens stays in the bucket for the next pass.
                toSpend = min(remaining, tokens.toLong())
                if (toSpend > 0) {
                    tokens -= toSpend.toDouble()
                }
            }
            remaining -= toSpend
            if (remaining > 0) {
                try {
                    Thread.sleep(SLICE_MS)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored, and the method returns with the remaining
                    // bytes unpaid.
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    private fun logLevelIfChanged(level: PlaybackActivitySignal.Level) {
        // Logs only when the level differs from the one last logged.
        if (loggedLevel == level) return
        loggedLevel = level
        val message = when (level) {
            PlaybackActivitySignal.Level.NONE -> "在线播放结束，回放下载恢复全速"
            PlaybackActivitySignal.Level.THROTTLE -> "在线播放中，回放下载限速 512KB/s"
            PlaybackActivitySignal.Level.LIVE -> "直播播放中，回放下载压到 56KB/s"
        }
        Log.i(TAG, message)
    }

    private fun refillLocked(limitBytesPerSec: Double) {
        val now = System.nanoTime()
        val elapsed = (now - lastRefillNanos) / 1_000_000_000.0
        lastRefillNanos = now
        // A zero interval adds nothing, but the refill time is still updated.
        if (elapsed <= 0) return
        tokens = (tokens + elapsed * limitBytesPerSec).coerceAtMost(BUCKET_CAPACITY_BYTES)
    }
}
