/*
 * Bridges PlayerGestureController to a live replay view and its session. The state getters read
 * readiness, lock state and speed from the view, and duration, position and play state from the
 * session. Each seek callback moves the session and then mirrors the position on the view's seek
 * bar and time labels. That mirrored position uses a 0–1000 scale of the duration.
 */
package com.zenvitix.phone.live

import com.zenvitix.phone.vod.PlayerGestureController

internal class CCLiveReplayGestureHost(
    private val view: CCLiveReplayView,
    private val session: CCLiveReplaySession
) : PlayerGestureController.Host {

    override val gestureEnabled: Boolean get() = view.isPrepared
    override val gestureLocked: Boolean get() = view.isScreenLocked
    override val gestureDurationMs: Long get() = session.getDuration()
    override val gesturePositionMs: Long get() = session.getCurrentPosition()
    override val gesturePlaying: Boolean get() = session.isPlaying()
    override val gestureSpeed: Float get() = view.speedRate

    override fun onGestureSeekTo(positionMs: Long) {
        session.seekTo(positionMs.toInt())
        val dur = session.getDuration()
        if (dur > 0) {
            // Maps the position onto 0–1000. For example, 30,000 ms of 120,000 ms gives
            // 30000*1000/120000 = 250. Clamping keeps positions past the end at 1000, and the dur
            // > 0 guard avoids dividing by zero.
            val progress = (positionMs * 1000 / dur).toInt().coerceIn(0, 1000)
            view.seekBar?.progress = progress
            view.updateTimeViews(progress)
        }
    }

    override fun onGestureQuickSeek(deltaMs: Long) {
        val dur = session.getDuration()
        if (dur <= 0L) return
        // The target is clamped into the duration. For example, position 5,000 ms with delta
        // -10,000 seeks to 0.
        onGestureSeekTo((session.getCurrentPosition() + deltaMs).coerceIn(0L, dur))
    }

    override fun onGestureProgressPreview(positionMs: Long) {
        val dur = session.getDuration()
        if (dur <= 0) return
        // Only the bar and labels move here and the session is not touched, so a drag preview does
        // not seek until onGestureSeekTo runs.
        val progress = (positionMs * 1000 / dur).toInt().coerceIn(0, 1000)
        view.seekBar?.progress = progress
        view.updateTimeViews(progress)
    }

    override fun onGestureSpeedChange(speed: Float) = session.setSpeed(speed)

    override fun onGestureTap() = view.toggleControls()
    override fun onGestureTogglePlayPause() = view.togglePlayPause()
    override fun onGestureLockedTap() {
        view.quickSeekOverlay?.revealUnlockButton()
    }
}
