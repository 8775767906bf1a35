package com.zenvitix.phone.vod

import android.os.SystemClock

/**
 * 进程内的「在线播放活动」信号，供 [DownloadRateLimiter] 决定回放下载限速。
 *
 * 语义：
 * - markLive()：直播播放活跃，优先级最高
 * - markThrottle()：在线播放活跃
 * - [level]：2s 内有 live 标记为 LIVE，否则 2s 内有 throttle 标记为 THROTTLE，否则 NONE
 */
object PlaybackActivitySignal {

    enum class Level { NONE, THROTTLE, LIVE }

    /**
     * A mark expires after 2s, so callers must mark again while playback continues.
     */
    private const val TTL_MS = 2_000L
    @Volatile private var lastThrottleAt: Long = 0L
    @Volatile private var lastLiveAt: Long = 0L

    fun markThrottle() {
        lastThrottleAt = SystemClock.elapsedRealtime()
    }

    fun markLive() {
        lastLiveAt = SystemClock.elapsedRealtime()
    }

    fun level(): Level {
        val now = SystemClock.elapsedRealtime()
        // Zero means never marked. elapsedRealtime is not moved by wall-clock changes. LIVE is
        // checked first, so it wins over THROTTLE.
        if (lastLiveAt != 0L && now - lastLiveAt < TTL_MS) return Level.LIVE
        if (lastThrottleAt != 0L && now - lastThrottleAt < TTL_MS) return Level.THROTTLE
        return Level.NONE
    }
}
