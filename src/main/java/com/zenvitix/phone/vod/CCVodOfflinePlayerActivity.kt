/*
 * Plays a downloaded video file full screen through a DWIjkMediaPlayer drawn on a TextureView,
 * with hand-built top and bottom control bars, gesture seeking and a lock overlay. The first
 * player is built in onSurfaceTextureAvailable, and createAndStartPlayer releases any earlier
 * player before it builds the next, so one player is live at a time. Once prepared, the player
 * seeks to a saved resume point, starts, and arms a watchdog that rebuilds it when the position
 * stops moving while it still claims to play. A 500 ms loop on the main handler refreshes the bar
 * and saves progress through CCVodPlayerProgressStore. Going to the background pauses without
 * releasing, and pendingResumeSeconds carries the position into each rebuilt player.
 */
package com.zenvitix.phone.vod

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.bokecc.sdk.mobile.play.DWIjkMediaPlayer
import com.zenvitix.phone.R

import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Acts as its own SurfaceTextureListener, so surface creation and destruction drive player
 * creation and surface release directly.
 */
class CCVodOfflinePlayerActivity : Activity(), TextureView.SurfaceTextureListener {
    companion object {
        /**
         * Intent keys read in onCreate; a missing or blank video path finishes the activity at
         * once, and the class and lesson ids key the saved progress.
         */
        const val EXTRA_VIDEO_PATH = "video_path"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CLASS_ID = "class_id"
        const val EXTRA_LESSON_ID = "lesson_id"

        /** 8s 无操作后自动隐藏顶栏与底栏 */
        private const val CONTROLS_AUTO_HIDE_MS = 8000L
    }

    private val tag = "CCVodOfflinePlayer"
    private lateinit var rootView: FrameLayout
    private lateinit var textureView: TextureView
    private var controlsTopBar: FrameLayout? = null
    private var controlsBottomBar: FrameLayout? = null
    private lateinit var playPauseButton: ImageButton
    private lateinit var currentTimeView: TextView
    private lateinit var totalTimeView: TextView
    private lateinit var progressBar: SeekBar

    /**
     * Surface wrapping the TextureView's SurfaceTexture; it is null between
     * onSurfaceTextureDestroyed and the next onSurfaceTextureAvailable, and a player built in that
     * gap prepares without one.
     */
    private var playSurface: Surface? = null
    private var classId: String = ""
    private var lessonId: Int = 0
    /**
     * Resume point in seconds for the next player; applyPendingResumeIfNeeded consumes and zeroes
     * it, and surface rebuilds, recoveries and manual retries set it again. Zero or less means no
     * seek.
     */
    private var pendingResumeSeconds: Double = 0.0
    /**
     * Whole second last written to the progress store, or -1 when nothing has been written since
     * start or since progress was cleared near the end; the five second spacing in
     * persistProgressIfNeeded is measured from it.
     */
    private var lastPersistedProgressSecond: Int = -1
    private val progressPersistIntervalSeconds: Int = 5
    /**
     * Shared with the gesture host and the error and watchdog paths; isPrepared goes false before
     * each rebuild, so the refresh loop, watchdog and gestures ignore a player that is still
     * preparing.
     */
    internal var player: DWIjkMediaPlayer? = null
    internal var isPrepared = false
    internal var isPlaying: Boolean = false
    /**
     * True while the user drags the seek bar, so the 500 ms refresh does not overwrite the thumb
     * under the finger.
     */
    private var seekWhileDragging: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // 静默兜底（位置不动 + 仍声称播放）：每 2s 巡检，卡住 10s 才触发卡顿恢复。
    private var watchdogLastPositionMs: Long = -1L
    /**
     * Wall clock time when the watchdog first saw a frozen position while playing, or 0 when no
     * stall is being timed.
     */
    private var watchdogStalledSinceMs: Long = 0L
    private val watchdogIntervalMs: Long = 2_000L
    private val watchdogStallThresholdMs: Long = 10_000L
    private val recoverDedupWindowMs: Long = 3_000L // 去抖：3 秒内只触发一次
    private val recoverMaxAttempts: Int = 2 // 最多连续恢复 2 次
    private val recoverStableResetMs: Long = 8_000L // 8 秒稳定播放后重置计数
    private val recoverStartDelayMs: Long = 300L // 停止后延迟 0.3 秒重建
    /**
     * Recoveries since the last reset; capped by recoverMaxAttempts and cleared only by the
     * watchdog after stable play or by a manual retry.
     */
    private var recoverAttempts: Int = 0
    /**
     * Time of the last recovery, used both for the 3 s dedup window and for the 8 s stable reset.
     */
    private var lastRecoverAtMs: Long = 0L
    /**
     * Set when attemptRecovery starts a rebuild and cleared in onPrepared, so a second error or
     * stall during the rebuild cannot start another.
     */
    private var recovering: Boolean = false
    // 退后台不释放播放器，只把当前位置存这里；回前台时重新贴上 Surface 并继续播放。0 表示没有待恢复。
    private var backgroundPausedPositionMs: Long = 0L
    // 失败对话框记录的位置，用户点击重试时从这里续播。
    internal var lastFailurePositionMs: Long = 0L
    /**
     * Startup error retries; reset to 0 in onPrepared, so up to onErrorRetryTime (3) quick
     * rebuilds can happen before a player first prepares.
     */
    internal var retryPlayTimes: Int = 0
    private val onErrorRetryTime: Int = 3

    /**
     * isScreenLocked is set by the overlay's lock callback and read by the gesture host;
     * areControlsVisible mirrors the bars; autoHideRunnable holds the one pending auto-hide so it
     * can be cancelled.
     */
    private var isScreenLocked = false
    private var areControlsVisible = true
    private var autoHideRunnable: Runnable? = null

    /**
     * Lazy because it needs textureView and rootView, which exist only after buildViews;
     * buildViews touches it once so it is created there. The host reads state through getters, so
     * every read sees the current player and flags.
     */
    private val gestureController: PlayerGestureController by lazy {
        PlayerGestureController(
            textureView,
            rootView,
            object : PlayerGestureController.Host {
                // Gestures work only after prepare and are suppressed while the screen is locked.
                override val gestureEnabled: Boolean get() = isPrepared
                override val gestureLocked: Boolean get() = isScreenLocked
                override val gestureDurationMs: Long get() = player?.duration ?: 0L
                override val gesturePositionMs: Long get() = player?.currentPosition ?: 0L
                override val gestureSpeed: Float get() = 1f
                override val gesturePlaying: Boolean get() = isPlaying

                // Seeks and updates the bar and time label at once instead of waiting for the next
                // 500 ms refresh.
                override fun onGestureSeekTo(ms: Long) {
                    player?.seekTo(ms)
                    progressBar.progress = ms.toInt()
                    currentTimeView.text = formatPlaybackTime(ms)
                }

                override fun onGestureQuickSeek(deltaMs: Long) {
                    seekByOffset(deltaMs)
                }

                // Preview only moves the bar and label; no seek happens until onGestureSeekTo.
                override fun onGestureProgressPreview(ms: Long) {
                    progressBar.progress = ms.toInt()
                    currentTimeView.text = formatPlaybackTime(ms)
                }

                override fun onGestureSpeedChange(speed: Float) {
                    player?.setSpeed(speed)
                }

                override fun onGestureTogglePlayPause() {
                    togglePlayPause()
                }

                override fun onGestureTap() {
                    toggleControls()
                }

                // While locked, a tap only reveals the overlay's unlock button instead of toggling
                // the bars.
                override fun onGestureLockedTap() {
                    quickSeekOverlay?.revealUnlockButton()
                }
            },
        )
    }

    /**
     * Created at the end of buildViews, so it is null before then; every use goes through ?.
     */
    internal var quickSeekOverlay: QuickSeekOverlay? = null

    /** 周期巡检：每 watchdogIntervalMs 检查一次播放位置；卡住超过阈值 → 触发卡顿恢复 */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            val p = player
            if (p != null && isPrepared) {
                val pos = p.currentPosition
                val playing = p.isPlaying
                // 仅在声称 playing 但位置不动时才计入异常
                if (playing && pos == watchdogLastPositionMs) {
                    // Example: ticks come every 2 s; the first frozen tick stamps the time, and
                    // the stall reaches 10 s on the fifth tick after that, so about six frozen
                    // ticks pass before recovery is tried.
                    if (watchdogStalledSinceMs == 0L) {
                        watchdogStalledSinceMs = System.currentTimeMillis()
                    }
                    val stalled = System.currentTimeMillis() - watchdogStalledSinceMs
                    if (stalled >= watchdogStallThresholdMs) {
                        // Cleared before recovery so a rebuilt player starts with a fresh stall
                        // clock.
                        watchdogStalledSinceMs = 0L
                        CCVodPlaybackTrace.event("offlineWatchdogStall", "pos" to (pos / 1000), "stalledMs" to stalled)
                        // attemptRecovery refuses while a rebuild is in flight, within 3 s of the
                        // last one, after two attempts, or within 3 s of the end; any refusal goes
                        // straight to the failure dialog.
                        if (!attemptRecovery("watchdog")) {
                            updatePlaybackState(false)
                            // -10000 is passed as the error code so a watchdog failure is reported
                            // with the same code as a retryable player error. The checks stop while
                            // the dialog shows; the rebuild on "retry" starts them again.
                            stopWatchdog()
                            showFailureWithRetry(pos, -10000, 0)
                            return
                        }
                    }
                } else {
                    watchdogStalledSinceMs = 0L
                }
                watchdogLastPositionMs = pos
                // 长时间稳定播放后重置恢复计数（位置仍停住时不算稳定）
                if (recoverAttempts > 0 && playing && watchdogStalledSinceMs == 0L &&
                        System.currentTimeMillis() - lastRecoverAtMs >= recoverStableResetMs) {
                    recoverAttempts = 0
                }
            } else {
                // Without a prepared player the history is cleared, so a stall is only counted
                // across consecutive ticks that each saw a prepared player.
                watchdogLastPositionMs = -1L
                watchdogStalledSinceMs = 0L
            }
            // Reposts itself unless the failure dialog was shown. Only stopWatchdog, startWatchdog or
            // onDestroy remove it.
            mainHandler.postDelayed(this, watchdogIntervalMs)
        }
    }

    /**
     * Only reads extras and loads the saved resume point here; the player is built later in
     * onSurfaceTextureAvailable, once the TextureView has a surface.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CCVodPlaybackTrace.init(this)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        classId = intent.getStringExtra(EXTRA_CLASS_ID).orEmpty()
        lessonId = intent.getIntExtra(EXTRA_LESSON_ID, 0)
        // Loaded before the path check and applied once the first player prepares.
        pendingResumeSeconds = CCVodPlayerProgressStore.loadProgress(this, classId, lessonId)
        lastPersistedProgressSecond = -1
        if (videoPath.isNullOrBlank()) {
            finish()
            return
        }

        buildViews(videoPath, title)
        // The refresh loop starts before any player exists and skips ticks until isPrepared is
        // true.
        startProgressUpdates()
    }

    /**
     * Builds the view tree in code: a full-screen TextureView with a translucent top bar (back
     * button, title) and bottom bar (play/pause, times, seek bar) layered over it in one
     * FrameLayout.
     */
    private fun buildViews(videoPath: String, title: String) {
        rootView = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        textureView = TextureView(this).apply {
            surfaceTextureListener = this@CCVodOfflinePlayerActivity
        }
        rootView.addView(textureView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        controlsTopBar = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#66000000"))
            setPadding(dp(10), dp(14), dp(10), dp(10))
            addView(ImageButton(this@CCVodOfflinePlayerActivity).apply {
                setImageResource(R.drawable.iv_back_white)
                setBackgroundColor(Color.TRANSPARENT)
                setColorFilter(Color.WHITE)
                contentDescription = "返回"
                setOnClickListener { finish() }
            }, FrameLayout.LayoutParams(dp(36), dp(36)).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            })
            addView(TextView(this@CCVodOfflinePlayerActivity).apply {
                text = title
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                maxLines = 1
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER
            })
        }
        rootView.addView(controlsTopBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(56),
        ).apply {
            gravity = Gravity.TOP
        })

        controlsBottomBar = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#66000000"))
            setPadding(dp(12), dp(8), dp(12), dp(10))
            addView(FrameLayout(this@CCVodOfflinePlayerActivity).apply {
                playPauseButton = ImageButton(this@CCVodOfflinePlayerActivity).apply {
                    setImageResource(R.drawable.iv_play)
                    setBackgroundColor(Color.TRANSPARENT)
                    setColorFilter(Color.WHITE)
                    contentDescription = "播放/暂停"
                    setOnClickListener { togglePlayPause() }
                }
                addView(playPauseButton, FrameLayout.LayoutParams(dp(36), dp(36)).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                })
                currentTimeView = TextView(this@CCVodOfflinePlayerActivity).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                }
                addView(currentTimeView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    leftMargin = dp(40)
                })
                progressBar = SeekBar(this@CCVodOfflinePlayerActivity).apply {
                    progressDrawable = context.getDrawable(R.drawable.seekbar_vod_progress)
                    thumb = context.getDrawable(R.drawable.seekbar_vod_thumb)
                    minHeight = dp(3)
                    maxHeight = dp(3)
                    // Placeholder range until prepare or a refresh tick sets max to the duration;
                    // from then on progress is in milliseconds.
                    max = 1000
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        // Only user drags update the label here; code that sets progress sets the
                        // label itself.
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            if (fromUser) {
                                currentTimeView.text = formatPlaybackTime(progress.toLong())
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {
                            seekWhileDragging = true
                        }

                        // Seeks on release only, and starts a paused but prepared player, so
                        // dragging while paused also resumes play.
                        override fun onStopTrackingTouch(seekBar: SeekBar?) {
                            seekWhileDragging = false
                            player?.seekTo((seekBar?.progress ?: 0).toLong())
                            if (isPrepared && !isPlaying) {
                                player?.start()
                                updatePlaybackState(true)
                            }
                        }
                    })
                }
                addView(progressBar, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.CENTER
                    // Margins leave room for the play button and current time on the left and the
                    // total time on the right.
                    leftMargin = dp(84)
                    rightMargin = dp(84)
                })
                totalTimeView = TextView(this@CCVodOfflinePlayerActivity).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                }
                addView(totalTimeView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    rightMargin = dp(8)
                })
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        rootView.addView(controlsBottomBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.BOTTOM
        })

        setContentView(rootView)

        // 提前触发 lazy，初始化手势控制
        gestureController
        // The overlay's seek callback goes through the gesture controller, and its lock callback
        // flips isScreenLocked and hides or shows the bars.
        quickSeekOverlay = QuickSeekOverlay(
            this,
            { deltaMs -> gestureController.quickSeek(deltaMs) },
            { locked ->
                isScreenLocked = locked
                // 锁屏时隐藏顶栏与底栏，解锁后重新显示
                setControlsVisible(!locked)
            },
        ).also { it.attachTo(rootView) }
    }

    internal fun toggleControls() {
        setControlsVisible(!areControlsVisible)
    }

    /**
     * Single place that changes bar visibility; it also keeps the auto-hide timer and the overlay
     * in step with the bars.
     */
    private fun setControlsVisible(visible: Boolean) {
        areControlsVisible = visible
        // INVISIBLE keeps the bars' space in the layout while hidden.
        val visibility = if (visible) View.VISIBLE else View.INVISIBLE
        controlsTopBar?.visibility = visibility
        controlsBottomBar?.visibility = visibility
        if (!visible) {
            // 隐藏状态下不需要自动隐藏定时器
            cancelAutoHideControls()
        } else if (isPlaying && isPrepared) {
            // 从暂停/未准备状态点出控制栏后，只在播放中开启自动隐藏
            scheduleAutoHideControls()
        }
        // 快捷拖动 overlay：仅当控制栏可见且已准备好时展示
        quickSeekOverlay?.setVisible(visible && isPrepared)
    }

    /**
     * Each call restarts the 8 s countdown from now; nothing is scheduled when paused or already
     * hidden.
     */
    private fun scheduleAutoHideControls() {
        cancelAutoHideControls()
        if (!isPlaying || !areControlsVisible) return
        val r = Runnable { setControlsVisible(false) }
        autoHideRunnable = r
        mainHandler.postDelayed(r, CONTROLS_AUTO_HIDE_MS)
    }

    private fun cancelAutoHideControls() {
        autoHideRunnable?.let { mainHandler.removeCallbacks(it) }
        autoHideRunnable = null
    }

    /**
     * Example: at 5,000 ms with a 60,000 ms duration, -10,000 gives target 0 and +70,000 gives
     * 60,000. Does nothing before prepare or while the duration is 0 or less.
     */
    internal fun seekByOffset(deltaMs: Long) {
        val p = player ?: return
        if (!isPrepared || p.duration <= 0L) return
        val target = (p.currentPosition + deltaMs).coerceIn(0L, p.duration)
        p.seekTo(target)
        progressBar.progress = target.toInt()
        currentTimeView.text = formatPlaybackTime(target)
    }

    /**
     * When not playing and not yet prepared the call is ignored, so play cannot start before
     * onPrepared.
     */
    internal fun togglePlayPause() {
        val p = player ?: return
        if (isPlaying) {
            p.pause()
            updatePlaybackState(false)
            return
        }
        if (isPrepared) {
            p.start()
            updatePlaybackState(true)
        }
    }

    /**
     * Called after each start and pause; besides the icon it sets keep-screen-on, arms or cancels
     * auto-hide, and forces the bars visible whenever playback stops.
     */
    internal fun updatePlaybackState(playing: Boolean) {
        isPlaying = playing
        // 播放中保持屏幕常亮
        if (playing) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        playPauseButton.setImageResource(if (playing) R.drawable.iv_pause else R.drawable.iv_play)
        if (playing && isPrepared) {
            if (areControlsVisible) {
                scheduleAutoHideControls()
            }
        } else {
            cancelAutoHideControls()
            if (!areControlsVisible) {
                setControlsVisible(true)
            }
        }
        quickSeekOverlay?.setVisible(areControlsVisible && isPrepared)
    }

    /**
     * Self-reposting 500 ms loop for the life of the activity; only removeCallbacksAndMessages in
     * onDestroy ends it.
     */
    private fun startProgressUpdates() {
        mainHandler.post(object : Runnable {
            override fun run() {
                val p = player
                if (p != null && isPrepared && !seekWhileDragging) {
                    val duration = p.duration
                    if (duration > 0L) {
                        totalTimeView.text = formatPlaybackTime(duration)
                        progressBar.max = duration.toInt()
                    }
                    progressBar.progress = p.currentPosition.toInt()
                    currentTimeView.text = formatPlaybackTime(p.currentPosition)
                    // Non-forced save, so the store is written at most about once per five seconds
                    // of position.
                    persistProgressIfNeeded(p.currentPosition, duration)
                }
                mainHandler.postDelayed(this, 500L)
            }
        })
    }

    /**
     * Applies resume position after the player reports prepared.
     */
    private fun applyPendingResumeIfNeeded(p: IMediaPlayer, durationMs: Long) {
        // Read and zeroed first, so a resume point serves one prepare only, even when an early
        // return below fires.
        val resumeSeconds = pendingResumeSeconds
        pendingResumeSeconds = 0.0
        if (resumeSeconds <= 0.0) return

        val durationSeconds = durationMs / 1000.0
        // A resume point near the end clears the stored progress and skips the seek, so the player
        // plays from where it opened.
        if (CCVodPlayerProgressStore.isNearEnd(resumeSeconds, durationSeconds)) {
            CCVodPlayerProgressStore.clearProgress(this, classId, lessonId)
            return
        }

        // Example: 125.4 s becomes targetMs 125,400.
        val targetMs = (resumeSeconds * 1000.0).toLong()
        Log.i(tag, "applyResume seconds=$resumeSeconds targetMs=$targetMs")
        CCVodPlaybackTrace.onResumeApplied()
        CCVodPlaybackTrace.event(
            "offlineApplyResume",
            "target" to resumeSeconds,
            "duration" to durationSeconds,
            "count" to CCVodPlaybackTrace.resumeApplyCount,
        )
        p.seekTo(targetMs)
        progressBar.progress = targetMs.toInt()
        currentTimeView.text = formatPlaybackTime(targetMs)
        // Marks the resumed second as saved, so the next save waits until five seconds past it.
        lastPersistedProgressSecond = resumeSeconds.toInt()
    }

    /**
     * Example with non-forced calls: after saving at 12 s, positions of 13 to 16 s return early
     * and 17 s saves again. Near the end, stored progress is cleared once; the -1 marker stops
     * repeated end ticks from clearing again.
     */
    private fun persistProgressIfNeeded(positionMs: Long, durationMs: Long, force: Boolean = false) {
        val positionSeconds = positionMs / 1000.0
        val durationSeconds = durationMs / 1000.0
        if (CCVodPlayerProgressStore.isNearEnd(positionSeconds, durationSeconds)) {
            if (lastPersistedProgressSecond != -1) {
                CCVodPlayerProgressStore.clearProgress(this, classId, lessonId)
                lastPersistedProgressSecond = -1
            }
            return
        }

        val currentSecond = positionSeconds.toInt()
        // force skips the spacing; lifecycle, surface, recovery and destroy paths use it so the
        // position is stored at once.
        if (!force && lastPersistedProgressSecond >= 0) {
            val elapsedSeconds = currentSecond - lastPersistedProgressSecond
            if (elapsedSeconds < progressPersistIntervalSeconds) return
        }

        lastPersistedProgressSecond = currentSecond
        CCVodPlayerProgressStore.saveProgress(this, classId, lessonId, positionSeconds, durationSeconds)
    }

    /**
     * The position is stored before the isFinishing check, so it is kept even when no dialog is
     * shown.
     */
    internal fun showFailureWithRetry(positionMs: Long, what: Int, extra: Int) {
        // 记录失败位置，供用户重试时续播
        lastFailurePositionMs = positionMs
        if (isFinishing) return
        // Not cancelable: the user must choose retry or exit.
        AlertDialog.Builder(this)
            .setTitle("播放中断")
            .setMessage("离线视频播放中断，是否从当前进度重试？")
            .setPositiveButton("重试") { _, _ ->
                // 用户主动重试：直接清零计数，避免被恢复限频挡住
                recoverAttempts = 0
                lastRecoverAtMs = 0L
                // 从失败时记录的位置续播
                pendingResumeSeconds = if (lastFailurePositionMs > 0L) lastFailurePositionMs / 1000.0 else 0.0
                CCVodPlaybackTrace.event(
                    "offlineManualRetry",
                    "pos" to (lastFailurePositionMs / 1000),
                    "what" to what,
                    "extra" to extra,
                )
                // createAndStartPlayer releases the failed player before it builds the next one.
                createAndStartPlayer()
            }
            .setNegativeButton("退出") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Converts dp to pixels with rounding; e.g. 3 dp at density 1.5 is 4.5, plus 0.5 gives 5 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * The player stays alive while stopped; the paused position is kept for onStart and a forced
     * save keeps the store current.
     */
    override fun onStop() {
        super.onStop()
        CCVodPlaybackTrace.onLifecycle("onStop", false)
        val p = player ?: return
        val pos = p.currentPosition
        CCVodPlaybackTrace.event(
            "offlineBackground",
            "pos" to (pos / 1000),
            "playing" to p.isPlaying,
            "prepared" to isPrepared,
        )
        // 退后台只暂停并记录位置，不释放播放器
        backgroundPausedPositionMs = pos
        if (p.isPlaying) {
            p.pause()
            updatePlaybackState(false)
        }
        persistProgressIfNeeded(pos, p.duration, force = true)
    }

    /**
     * Resumes only when onStop recorded a nonzero position and the player is still prepared; a
     * recovery in between zeroes backgroundPausedPositionMs and the rebuilt player starts itself.
     */
    override fun onStart() {
        super.onStart()
        CCVodPlaybackTrace.onLifecycle("onStart", true)
        val p = player ?: return
        val resumePos = backgroundPausedPositionMs
        val pos = p.currentPosition
        CCVodPlaybackTrace.event(
            "offlineForeground",
            "pos" to (pos / 1000),
            "prepared" to isPrepared,
            "playing" to p.isPlaying,
            "pendingResume" to (resumePos / 1000),
        )
        backgroundPausedPositionMs = 0L
        if (resumePos > 0L && isPrepared) {
            // Without a live surface it returns; the next onSurfaceTextureAvailable then rebuilds
            // the player from its current position.
            val surface = playSurface ?: return
            // 重新贴上 Surface 并继续播放；播放器未释放，进度保留，无需 seekTo。
            p.setSurface(surface)
            if (!p.isPlaying) {
                p.start()
                updatePlaybackState(true)
            }
        }
    }

    /**
     * Each new SurfaceTexture gets a fresh player instead of reattaching; a prepared player's
     * position is force-saved and turned into pendingResumeSeconds first, so the new player
     * resumes there.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        playSurface = Surface(surface)
        CCVodPlaybackTrace.onSurfaceCreated()
        val p = player
        CCVodPlaybackTrace.event(
            "offlineSurfaceAvailable",
            "size" to "${width}x$height",
            "count" to CCVodPlaybackTrace.surfaceCreatedCount,
            "hasPlayer" to (p != null),
            "prepared" to isPrepared,
            "pos" to (p?.currentPosition ?: 0L) / 1000L,
            "foreground" to CCVodPlaybackTrace.isForeground,
        )
        if (p != null && isPrepared) {
            val pos = p.currentPosition
            persistProgressIfNeeded(pos, p.duration, force = true)
            // Example: pos 42,500 ms gives a resume point of 42.5 s.
            if (pos > 0) pendingResumeSeconds = pos / 1000.0
            CCVodPlaybackTrace.event("offlineSurfaceRebuild", "pos" to (pos / 1000))
        }
        // Releases the prepared player, if any, and builds the next one.
        createAndStartPlayer()
    }

    /**
     * Reads the path from the intent each time, so every rebuild plays the same file; a null path
     * returns without building.
     */
    internal fun createAndStartPlayer() {
        val videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH) ?: return
        CCVodPlaybackTrace.event(
            "offlineStart",
            "classId" to classId,
            "lessonId" to lessonId,
            "resumePending" to pendingResumeSeconds,
            "path" to videoPath,
        )
        // Any earlier player (still preparing, failed, or replaced on a new surface or a pending
        // rebuild) is released first, so only one runs. Failures in stop or release are swallowed
        // so the rebuild always runs.
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        // Cleared before the new player exists so the refresh loop, watchdog and gestures treat
        // the gap as not prepared.
        isPrepared = false
        val mediaPlayer = DWIjkMediaPlayer(false)
        mediaPlayer.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: IMediaPlayer) {
                // Clearing recovering here lets attemptRecovery run again once this player has
                // prepared.
                isPrepared = true
                retryPlayTimes = 0
                recovering = false
                val duration = mediaPlayer.duration
                totalTimeView.text = formatPlaybackTime(duration)
                progressBar.max = duration.toInt()
                // The seek is issued before start, so playback begins at the resume point.
                applyPendingResumeIfNeeded(mediaPlayer, duration)
                // 不在这里重置 recoverAttempts：由 watchdog 在稳定播放 8 秒后或用户主动重试时重置。
                startWatchdog()
                CCVodPlaybackTrace.markPlaybackStart(mediaPlayer.currentPosition)
                CCVodPlaybackTrace.event(
                    "offlinePrepared",
                    "dur" to duration / 1000L,
                    "pos" to mediaPlayer.currentPosition / 1000L,
                )
                // Starts itself, so no caller needs to call start after a rebuild.
                mediaPlayer.start()
                updatePlaybackState(true)
            }
        })
        mediaPlayer.setOnErrorListener(object : IMediaPlayer.OnErrorListener {
            override fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean {
                // Reads this callback's own player, not the field, which may already point at a
                // newer one.
                val positionMs = mediaPlayer.currentPosition
                val durationMs = mediaPlayer.duration
                val failureContext = CCVodPlaybackTrace.failureContext(positionMs, durationMs)
                failureContext += "what" to what
                failureContext += "extra" to extra
                failureContext += "offline" to true
                failureContext += "startup" to !isPrepared
                CCVodPlaybackTrace.event("offlineError", *failureContext.toTypedArray())
                // -15 / -10000：可重试的播放错误
                val retryable = what == -15 || what == -10000
                // Before the first prepare, -15 and -10000 get up to three rebuilds 500 ms apart;
                // after prepare they go through attemptRecovery; other codes, or refused
                // recoveries, go to the dialog.
                if (retryable && !isPrepared && retryPlayTimes < onErrorRetryTime) {
                    retryPlayTimes++
                    CCVodPlaybackTrace.event("offlineErrorRetry", "what" to what, "attempt" to retryPlayTimes)
                    updatePlaybackState(false)
                    mainHandler.postDelayed({
                        // Skipped if a player has prepared in the meantime.
                        if (!isPrepared) {
                            runCatching { mediaPlayer.stop() }
                            runCatching { mediaPlayer.release() }
                            // Clears the field only if it still holds this player, so a newer one
                            // is not dropped.
                            if (player === mediaPlayer) player = null
                            createAndStartPlayer()
                        }
                    }, 500L)
                    return true
                }
                if (retryable && attemptRecovery("onError", what = what, extra = extra)) {
                    return true
                }
                updatePlaybackState(false)
                showFailureWithRetry(mediaPlayer.currentPosition, what, extra)
                // Returning true tells the player the error was handled.
                return true
            }
        })
        try {
            mediaPlayer.setAudioPlay(false)
            // With no surface yet the player prepares without one; onSurfaceTextureAvailable later
            // rebuilds it with the surface.
            playSurface?.let { mediaPlayer.setSurface(it) }
            mediaPlayer.setOfflineVideoPath(videoPath, this)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            runCatching { mediaPlayer.release() }
            finish()
            return
        }
        // Assigned only after setup succeeds, so the field never holds a player whose prepare call
        // threw.
        player = mediaPlayer
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    /**
     * Returning true tells the TextureView it may release its SurfaceTexture; the player keeps
     * running without output until the next surface arrives and it is replaced.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val p = player
        CCVodPlaybackTrace.onSurfaceDestroyed()
        CCVodPlaybackTrace.event(
            "offlineSurfaceDestroyed",
            "count" to CCVodPlaybackTrace.surfaceDestroyedCount,
            "isPrepared" to isPrepared,
            "playing" to (p?.isPlaying == true),
            "pos" to (p?.currentPosition ?: 0L) / 1000L,
            "foreground" to CCVodPlaybackTrace.isForeground,
        )
        // 不停止播放器，只释放 Surface 包装
        playSurface?.release()
        playSurface = null
        return true
    }

    /** 尝试恢复失败/卡顿。返回 true 表示已触发恢复流程。 */
    private fun attemptRecovery(reason: String, resumeFromMs: Long = 0L, what: Int = 0, extra: Int = 0): Boolean {
        val p = player ?: return false
        val now = System.currentTimeMillis()
        // Guards in order: rebuild in flight, within 3 s of the last one, two attempts used; each
        // returns false so the caller shows the failure dialog.
        if (recovering) return false
        if (now - lastRecoverAtMs < recoverDedupWindowMs) return false
        if (recoverAttempts >= recoverMaxAttempts) return false
        // 未指定续播位置时取播放器当前位置
        val targetPos = if (resumeFromMs <= 0L) p.currentPosition else resumeFromMs
        val durMs = p.duration
        // Example: with a 600,000 ms duration, a position of 598,000 ms is within the last 3 s, so
        // no rebuild happens.
        if (durMs > 0L && targetPos >= durMs - 3000L) return false
        recoverAttempts++
        recovering = true
        lastRecoverAtMs = now
        persistProgressIfNeeded(targetPos, durMs, force = true)
        pendingResumeSeconds = if (targetPos > 0L) targetPos / 1000.0 else 0.0
        CCVodPlaybackTrace.event(
            "offlineRecover",
            "reason" to reason,
            "what" to what,
            "extra" to extra,
            "attempt" to recoverAttempts,
            "pos" to targetPos / 1000L,
            "dur" to durMs / 1000L,
        )
        // 停止并释放旧播放器，延迟后重建
        runCatching { p.stop() }
        runCatching { p.release() }
        if (player === p) player = null
        isPrepared = false
        // Zeroing the background position stops onStart from restarting the released player.
        backgroundPausedPositionMs = 0L
        // The rebuild runs 300 ms later on the main thread; until then player is null, so ticks
        // and gestures do nothing.
        mainHandler.postDelayed({ createAndStartPlayer() }, recoverStartDelayMs)
        return true
    }

    private fun startWatchdog() {
        // Removing before posting keeps a single watchdog chain even when prepare happens more
        // than once.
        mainHandler.removeCallbacks(watchdogRunnable)
        watchdogLastPositionMs = -1L
        watchdogStalledSinceMs = 0L
        mainHandler.postDelayed(watchdogRunnable, watchdogIntervalMs)
    }

    private fun stopWatchdog() {
        mainHandler.removeCallbacks(watchdogRunnable)
        watchdogLastPositionMs = -1L
        watchdogStalledSinceMs = 0L
    }

    /**
     * The watchdog goes first; removeCallbacksAndMessages then ends the progress loop, pending
     * rebuilds, startup retries and auto-hide before the final forced save and release.
     */
    override fun onDestroy() {
        stopWatchdog()
        val p = player
        CCVodPlaybackTrace.event(
            "offlineDestroy",
            "isPrepared" to isPrepared,
            "playing" to (p?.isPlaying == true),
            "pos" to (p?.currentPosition ?: 0L) / 1000L,
        )
        mainHandler.removeCallbacksAndMessages(null)
        val duration = p?.duration ?: 0L
        val pos = p?.currentPosition ?: 0L
        persistProgressIfNeeded(pos, duration, true)
        if (p != null) {
            runCatching { p.stop() }
            runCatching { p.release() }
        }
        player = null
        super.onDestroy()
    }
}
