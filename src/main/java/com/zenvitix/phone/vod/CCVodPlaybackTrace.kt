/*
 * Records VOD playback diagnostics. Each event line goes to Logcat at once and is queued for
 * append to a log file on one background thread. Player and screen callbacks bump counters and
 * timestamps that failureContext later reads into a single snapshot. Until init sets the file,
 * events reach Logcat only. After init, every append is followed by a size check that can trim the
 * file.
 */
package com.zenvitix.phone.vod

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * VOD playback diagnostic trace.
 *
 * Console log is tagged with [TAG] for easy grep. A persistent copy is appended to
 * filesDir/vod_trace.log, which is trimmed to its last [KEEP_FILE_BYTES] bytes once it
 * grows beyond [MAX_FILE_BYTES].
 *
 * Counters keep player/screen state so it can be reported together with a failure
 * via [failureContext].
 */
object CCVodPlaybackTrace {

    const val TAG = "VOD_TRACE"

    private const val MAX_FILE_BYTES = 512 * 1024L
    private const val KEEP_FILE_BYTES = 256 * 1024

    /**
     * One worker thread runs appends and trims in submission order, so a trim never overlaps a
     * write; being a daemon, it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vod-trace").apply { isDaemon = true }
    }
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Volatile private var initialized = false
    @Volatile private var logFile: File? = null

    @Volatile var isForeground: Boolean = true

    @Volatile var prepareCount = 0
        private set
    @Volatile var resumeApplyCount = 0
        private set
    @Volatile var surfaceCreatedCount = 0
        private set
    @Volatile var surfaceDestroyedCount = 0
        private set
    @Volatile var surfaceSizeChangedCount = 0
        private set
    @Volatile var bufferingCount = 0
        private set
    @Volatile var totalBufferingMs: Long = 0L
        private set
    private var bufferingSinceMs: Long = 0L
    @Volatile var detachedCount = 0
        private set
    @Volatile var releasePlayerCount = 0
        private set
    @Volatile var lastLifecycleEvent: String = "unknown"
        private set
    @Volatile var lastLifecycleAtMs: Long = 0L
        private set

    @Volatile var playbackStartedAtMs: Long = 0L
        private set
    @Volatile var playbackStartedPositionSeconds: Double = 0.0
        private set

    /**
     * Later calls return at once, so the file path is fixed by the first caller. The startup trim
     * runs on the calling thread, before the first queued append.
     */
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val file = File(context.applicationContext.filesDir, "vod_trace.log")
        logFile = file
        // A log left large by earlier runs is trimmed before this run adds lines.
        rotateIfNeeded(file)
        event("traceInit", "logPath" to file.absolutePath)
    }

    /**
     * Returns an empty string before init.
     */
    fun logPath(): String = logFile?.absolutePath ?: ""

    /**
     * Builds "time name key=value ...". For example, event("seek", "to" to 5, "src" to null) logs
     * "12:00:01.250 seek to=5", because null-valued fields are dropped.
     */
    fun event(event: String, vararg fields: Pair<String, Any?>) {
        val builder = StringBuilder()
        builder.append(timeFormat.format(Date()))
        builder.append(' ').append(event)
        for ((key, value) in fields) {
            if (value == null) continue
            builder.append(' ').append(key).append('=').append(value)
        }
        val line = builder.toString()
        Log.i(TAG, line)
        // Returns without waiting for the write; it does nothing while logFile is unset.
        appendToFile(line)
    }

    /**
     * Returns key-value pairs describing player/screen state at the moment of failure.
     */
    fun failureContext(positionMs: Long, durationMs: Long): MutableList<Pair<String, Any>> {
        // For positionMs 90000 and durationMs 120000, this gives pos "90.0s", dur "120.0s" and
        // ratio "0.750".
        val posSec = positionMs / 1000.0
        val durSec = durationMs / 1000.0
        val playedAtMs = elapsedSincePlaybackStartMs()
        return mutableListOf<Pair<String, Any>>().apply {
            add("pos" to "%.1fs".format(Locale.US, posSec))
            add("dur" to "%.1fs".format(Locale.US, durSec))
            // A zero or unknown duration prints "-" instead of dividing by zero.
            add("ratio" to if (durSec > 0) "%.3f".format(Locale.US, posSec / durSec) else "-")
            // A -1 from elapsedSincePlaybackStartMs (no start recorded yet) prints "-"; otherwise
            // whole seconds are truncated.
            add("playedFor" to if (playedAtMs >= 0) "${playedAtMs / 1000}s" else "-")
            add("prepared" to prepareCount)
            add("resumeApplied" to resumeApplyCount)
            add("surface" to "c${surfaceCreatedCount}/d${surfaceDestroyedCount}/s${surfaceSizeChangedCount}")
            add("buffering" to "n${bufferingCount}/t${totalBufferingMs}ms")
            add("released" to releasePlayerCount)
            add("detached" to detachedCount)
            add("foreground" to isForeground)
            add("lastLifecycle" to "${lastLifecycleEvent}@${lastLifecycleAtMs}")
        }
    }

    /**
     * Each call counts as one prepare and restarts the playedFor clock, so the snapshot's
     * playedFor covers only the latest start.
     */
    fun markPlaybackStart(positionMs: Long) {
        prepareCount++
        playbackStartedAtMs = System.currentTimeMillis()
        playbackStartedPositionSeconds = positionMs / 1000.0
    }

    fun elapsedSincePlaybackStartMs(): Long {
        // A zero start time means markPlaybackStart has not run; -1 tells callers there is nothing
        // to measure.
        if (playbackStartedAtMs <= 0L) return -1L
        return System.currentTimeMillis() - playbackStartedAtMs
    }

    fun onBufferingStart() {
        // Every start is counted, but only the first start since the last end opens a timed
        // interval; repeated starts do not restart the clock.
        bufferingCount++
        if (bufferingSinceMs == 0L) bufferingSinceMs = System.currentTimeMillis()
    }

    fun onBufferingEnd() {
        // An end with no open interval adds nothing. A start at t=1000 and an end at t=3500 add
        // 2500 ms.
        if (bufferingSinceMs > 0L) {
            totalBufferingMs += System.currentTimeMillis() - bufferingSinceMs
            bufferingSinceMs = 0L
        }
    }

    fun onSurfaceCreated() { surfaceCreatedCount++ }
    fun onSurfaceDestroyed() { surfaceDestroyedCount++ }
    fun onSurfaceSizeChanged() { surfaceSizeChangedCount++ }
    fun onDetached() { detachedCount++ }
    fun onReleasePlayer() { releasePlayerCount++ }
    fun onResumeApplied() { resumeApplyCount++ }

    fun onLifecycle(lifecycleEvent: String, foreground: Boolean) {
        lastLifecycleEvent = lifecycleEvent
        lastLifecycleAtMs = System.currentTimeMillis()
        isForeground = foreground
        event(
            "lifecycle",
            "event" to lifecycleEvent,
            "foreground" to foreground,
            "vodTraceFile" to (logFile?.name ?: "-")
        )
    }

    /**
     * Captures the file reference now; write or trim failures are swallowed, so tracing never
     * throws into the player's threads.
     */
    private fun appendToFile(line: String) {
        val file = logFile ?: return
        executor.execute {
            try {
                file.appendText(line + "\n")
                rotateIfNeeded(file)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Once the file passes 512 KiB (for example, at 524,289 bytes), the whole file is read into
     * memory and only its last 262,144 bytes are written back.
     */
    private fun rotateIfNeeded(file: File) {
        try {
            if (!file.exists() || file.length() <= MAX_FILE_BYTES) return
            val bytes = file.readBytes()
            if (bytes.size <= KEEP_FILE_BYTES) return
            val keep = bytes.copyOfRange(bytes.size - KEEP_FILE_BYTES, bytes.size)
            file.writeBytes(keep)
        } catch (_: Exception) {
        }
    }
}
