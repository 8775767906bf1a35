package com.zenvitix.phone.vod

/**
 * The time text of the players' bars: minutes and seconds, with hours in front once there are any.
 */
internal fun formatPlaybackTime(ms: Long): String {
    // Negative input shows as zero. For example, 65000ms gives "01:05" and 3725000ms gives
    // "1:02:05".
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}
