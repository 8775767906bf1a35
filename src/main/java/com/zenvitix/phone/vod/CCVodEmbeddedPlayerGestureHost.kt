/*
 * Adapts the embedded player view to the gesture controller. Each state read goes straight to the
 * view or its player, and each gesture event is forwarded to one view call. Preview and final seek
 * both move the progress bar and the time label, but only the final seek reaches the player.
 */
package com.zenvitix.phone.vod

/**
 * 把 [CCVodEmbeddedPlayerView] 桥接成 [PlayerGestureController.Host]。
 * 仅做适配，不持有 view 以外的状态。
 *
 * `feedbackTopInsetPx` 在全屏时返回 `view.topInset`，嵌入态返回 0。
 */
class CCVodEmbeddedPlayerGestureHost(
    private val view: CCVodEmbeddedPlayerView
) : PlayerGestureController.Host {

    /**
     * Gestures stay off until the view is prepared, and they remain off in embedded preview
     * whatever the lock state is.
     */
    override val gestureEnabled: Boolean
        get() = view.isPrepared && !view.isEmbeddedPreview()

    override val gestureLocked: Boolean
        get() = view.isScreenLocked

    override fun onGestureTap() {
        view.toggleControls()
    }

    override fun onGestureTogglePlayPause() {
        view.togglePlayPause()
    }

    override fun onGestureLockedTap() {
        // While locked, a tap only reveals the unlock button, and it does nothing when
        // quickSeekOverlay is null.
        view.quickSeekOverlay?.revealUnlockButton()
    }

    override fun onGestureQuickSeek(deltaMs: Long) {
        view.seekByOffset(deltaMs)
    }

    override fun onGestureProgressPreview(positionMs: Long) {
        // 只同步进度条和时间预览，不调用 seekTo。
        view.progressBar.progress = positionMs.toInt()
        view.currentTimeView.text = formatPlaybackTime(positionMs)
    }

    override fun onGestureSpeedChange(speed: Float) {
        // With no player the speed change is dropped.
        view.player?.setSpeed(speed)
    }

    override fun onGestureSeekTo(positionMs: Long) {
        // Unlike the preview, this commits the position to the player. With no player, only the
        // bar and the label move.
        view.player?.seekTo(positionMs)
        view.progressBar.progress = positionMs.toInt()
        view.currentTimeView.text = formatPlaybackTime(positionMs)
    }

    override fun feedbackTopInsetPx(): Int = if (view.isFullscreen) view.topInset else 0

    override val gesturePlaying: Boolean
        get() = view.isPlaying

    override val gestureSpeed: Float
        get() = view.currentSpeed

    override val gestureDurationMs: Long
        get() = view.player?.duration ?: 0L

    override val gesturePositionMs: Long
        get() = view.player?.currentPosition ?: 0L
}
