/*
 * Manages resumable downloads of live-replay zip archives for a Flutter app, and unpacks each
 * finished archive into a playable directory. Flutter method calls are handled on the main thread.
 * Each download runs on its own thread as a ReplayDownloadTask, whose reports the holder posts
 * back to the main thread. Unpacking runs on a single-thread executor and also posts its result
 * back. All task state lives in the records map plus the waiting, active, manual-pause and
 * decompression sets; every change is written to one index.json per owner and pushed as events to
 * the current listener. A network callback tracks cellular use so downloads pause when the user
 * disallows it, and setup must run before anything else.
 */
package com.zenvitix.phone.vod

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.bokecc.sdk.mobile.live.util.SupZipTool
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so the channels, download threads and network callback all share one set of maps;
 * the plain sets and the deque are only safe because every change to them is posted to the main
 * thread.
 */
object CCVodLiveReplayDownloadBridge {
    /**
     * Public so the registering code can use the same name; the event channel name is derived from
     * it by appending /events.
     */
    const val CHANNEL_NAME = "microcoursenf/live_replay_download"
    private const val EVENT_CHANNEL_NAME = "$CHANNEL_NAME/events"
    private const val PREFS_NAME = "microcoursenf_live_replay_download"
    private const val KEY_TASKS = "replay_tasks"
    private const val KEY_ALLOWS_CELLULAR = "allows_cellular"
    /**
     * canStartImmediately compares activeTasks.size with this, so a fourth request waits in
     * waitingTaskKeys until a slot frees.
     */
    private const val MAX_CONCURRENT_DOWNLOADS = 3
    /**
     * Matches the single-thread workExecutor; further finished archives wait in
     * pendingDecompressionTaskKeys.
     */
    private const val MAX_CONCURRENT_DECOMPRESSION = 1

    /**
     * These strings are saved in index.json as they are, so changing a value makes older saved
     * records fall into the else branch of serializeTask and show as queued.
     */
    private object Status {
        const val QUEUED = "queued"
        const val RUNNING = "running"
        const val PAUSED = "paused"
        const val PAUSED_FOR_CELLULAR = "pausedForCellular"
        const val COMPLETED = "completed"
        const val FAILED = "failed"
        const val EXPIRED = "expired"
    }

    /**
     * Unpacking stage of a completed download, kept apart from status; the integer is saved and
     * sent to Flutter unchanged as decompressionState.
     */
    private object Decompression {
        const val NONE = 0
        const val DECOMPRESSING = 1
        const val READY = 2
        const val DECOMPRESS_FAILED = 3
    }

    /**
     * Set by setup to the application context, so holding it in this object does not keep an
     * Activity alive.
     */
    private var context: Context? = null
    private var prefs: SharedPreferences? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so archives unpack strictly one after another in submission order.
     */
    private val workExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Only one Flutter listener at a time; events reach it only for the owner held in
     * eventOwnerAccountId.
     */
    internal var eventSink: EventChannel.EventSink? = null
    internal var eventOwnerAccountId: String = ""
    /**
     * Loaded from preferences in setup with a default of true; together with isOnCellular it
     * decides isCellularBlocked.
     */
    private var allowsCellular: Boolean = true
    /**
     * Changed only by evaluateNetwork, from the transports of the active network.
     */
    private var isOnCellular: Boolean = false

    /**
     * Every known task of every owner, keyed by task key; serialisation, fetches and the index
     * files are all built from this map.
     */
    private val records = ConcurrentHashMap<String, ReplayTaskRecord>()
    /**
     * Insertion-ordered, so resumeWaitingIfPossible starts waiting tasks first in, first out.
     */
    private val waitingTaskKeys = LinkedHashSet<String>()
    /**
     * Downloads that have a live thread; its size is the limit checked by canStartImmediately.
     */
    private val activeTasks = ConcurrentHashMap<String, ReplayDownloadTask>()
    /**
     * Keys paused by the user; onDownloadProgress drops their late reports and the cellular policy
     * skips them.
     */
    private val manualPauseTaskKeys = mutableSetOf<String>()
    /**
     * Holds at most MAX_CONCURRENT_DECOMPRESSION keys, the archives being unpacked right now.
     */
    private val decompressingTaskKeys = mutableSetOf<String>()
    private val pendingDecompressionTaskKeys = ArrayDeque<String>()
    /**
     * Last reported byte count of each running download; pauseDownload writes it to the task's
     * .resume file so the next start can send a Range request.
     */
    private val resumeBytesByKey = ConcurrentHashMap<String, Long>()
    /**
     * Kept so that a later setup can unregister it before registering a new one.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Lazy, so the request is only built once registerNetworkCallback first runs.
     */
    private val internetNetworkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
    }

    // Download threads report here; each report is handled on the main thread, like the method
    // calls, so the task sets, the queues and the index files change on one thread only.
    private val holder: CCVodLiveReplayDownloadBridgeHolder = object : CCVodLiveReplayDownloadBridgeHolder {
        override fun onDownloadStart(taskKey: String) {
            mainHandler.post { this@CCVodLiveReplayDownloadBridge.onDownloadStart(taskKey) }
        }
        override fun onDownloadProgress(taskKey: String, downloaded: Long, total: Long, speed: Double) {
            mainHandler.post { this@CCVodLiveReplayDownloadBridge.onDownloadProgress(taskKey, downloaded, total, speed) }
        }
        override fun onDownloadFinish(taskKey: String, downloaded: Long, total: Long) {
            mainHandler.post { this@CCVodLiveReplayDownloadBridge.onDownloadFinish(taskKey, downloaded, total) }
        }
        override fun onDownloadPaused(taskKey: String) {
            mainHandler.post { this@CCVodLiveReplayDownloadBridge.onDownloadPaused(taskKey) }
        }
        override fun onDownloadError(taskKey: String, message: String) {
            mainHandler.post { this@CCVodLiveReplayDownloadBridge.onDownloadError(taskKey, message) }
        }
    }

    /**
     * Order matters: context and prefs must exist before loadRecords reads the index files, and
     * records must be loaded before unpacking is restored and before network callbacks try to
     * resume waiting tasks.
     */
    fun setup(messenger: BinaryMessenger, appContext: Context) {
        context = appContext.applicationContext
        prefs = context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing preference counts as cellular allowed.
        allowsCellular = prefs!!.getBoolean(KEY_ALLOWS_CELLULAR, true)
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result -> onMethodCall(call, result) }
        EventChannel(messenger, EVENT_CHANNEL_NAME).setStreamHandler(ReplayEventStreamHandler())
        loadRecords()
        // loadRecords has already queued these; on this second pass each key is found in the
        // pending or unpacking set, so enqueueDecompression only pumps the queue and no archive is
        // queued twice.
        restorePendingDecompression()
        // Registered last, because its callbacks can start downloads and those need the loaded
        // records.
        registerNetworkCallback(context!!)
    }

    /**
     * Dispatches on the method name; unknown names answer notImplemented, which the Dart side
     * receives as a MissingPluginException.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "fetchTasks" -> fetchTasks(call.arguments, result)
            "startDownload" -> startDownload(call.arguments, result)
            "startDownloads" -> startDownloads(call.arguments, result)
            "pauseDownload" -> pauseDownload(call.arguments, result)
            "resumeDownload" -> resumeDownload(call.arguments, result)
            "deleteDownload" -> deleteDownload(call.arguments, result)
            "setAllowsCellular" -> setAllowsCellular(call.arguments, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Returns the owner's tasks sorted by classId, then by orderId, or by lessonId when orderId is
     * null. Example: (class 2, order 1), (class 1, lesson 9), (class 1, order 3) come back as
     * class 1 order 3, class 1 lesson 9, class 2 order 1.
     */
    private fun fetchTasks(arguments: Any?, result: MethodChannel.Result) {
        // A missing, non-numeric or non-positive owner id is answered with an error.
        val ownerAccountId = ownerAccountIdOf(arguments)
        if (ownerAccountId == null) {
            result.error("live_replay_download_owner_required", "", null)
            return
        }
        val tasks = records.values
            .filter { it.ownerAccountId == ownerAccountId }
            .sortedWith(compareBy<ReplayTaskRecord>({ it.classId }, { it.orderId ?: it.lessonId }))
            .map { serializeTask(it) }
        result.success(tasks)
    }

    /**
     * Creates or returns the task for one request. The new record is queued when there is no
     * network, marked cellular-paused when cellular is blocked, started when fewer than three
     * downloads run, or queued otherwise. Every branch saves, emits taskQueued and answers with
     * the serialised task.
     */
    private fun startDownload(arguments: Any?, result: MethodChannel.Result) {
        val request = arguments as? Map<*, *>
        if (request == null) {
            result.error("live_replay_download_invalid_arguments", "\u4e0b\u8f7d\u53c2\u6570\u7f3a\u5931", null)
            return
        }

        val ownerAccountId = ownerAccountIdOf(request)
        if (ownerAccountId == null) {
            result.error(
                "live_replay_download_owner_required",
                "\u5f53\u524d\u4e0b\u8f7d\u7f3a\u5c11\u8d26\u53f7\u5f52\u5c5e",
                null,
            )
            return
        }

        val taskKey = taskKeyOf(request, ownerAccountId)
        val existing = records[taskKey]
        // Only FAILED allows a retry: a running, paused, expired or completed task with the same
        // key is answered as it is, so a second tap never starts a second thread on the same
        // archive.
        if (existing != null && existing.status != Status.FAILED) {
            result.success(serializeTask(existing))
            return
        }

        // The fresh record replaces a failed one; startActiveDownload reads the .resume file of
        // this key, so a retry continues from a saved offset if one exists.
        val record = buildRecord(request, ownerAccountId, taskKey)
        records[taskKey] = record

        // With no internet-capable network the task waits in waitingTaskKeys until a network
        // callback leads to resumeWaitingIfPossible.
        if (!isNetworkAvailable()) {
            waitingTaskKeys.add(taskKey)
            record.status = Status.QUEUED
            record.statusMessage = ""
            saveRecords()
            emitTaskEvent("taskQueued", record, record.statusMessage)
            result.success(serializeTask(record))
            return
        }

        // A cellular-paused task is not put in waitingTaskKeys; resumeCellularPausedIfPossible
        // finds it by its status once cellular is allowed or Wi-Fi becomes active.
        if (isCellularBlocked()) {
            record.status = Status.PAUSED_FOR_CELLULAR
            // The same fixed message is used wherever a task is paused for cellular, so Flutter
            // sees one text for this state.
            record.statusMessage = "\u5f53\u524d\u4e3a\u8fd0\u8425\u5546\u7f51\u7edc\uff0c\u5df2\u81ea\u52a8\u6682\u505c\u4e0b\u8f7d"
            saveRecords()
            emitTaskEvent("taskQueued", record, record.statusMessage)
            result.success(serializeTask(record))
            return
        }

        // startActiveDownload only sets RUNNING and spawns the thread; the save that follows puts
        // the running state into index.json.
        if (canStartImmediately()) {
            startActiveDownload(record)
        } else {
            waitingTaskKeys.add(taskKey)
            record.status = Status.QUEUED
            record.statusMessage = ""
        }
        saveRecords()
        emitTaskEvent("taskQueued", record)
        result.success(serializeTask(record))
    }

    @Suppress("UNCHECKED_CAST")
    private fun startDownloads(arguments: Any?, result: MethodChannel.Result) {
        val requests = when (arguments) {
            is Map<*, *> -> (arguments["tasks"] as? List<*>).orEmpty()
            is List<*> -> arguments
            else -> emptyList<Any>()
        }

        val tasks = mutableListOf<Map<String, Any?>>()
        val failures = mutableListOf<Map<String, Any?>>()

        requests.forEachIndexed { index, element ->
            val request = element as? Map<*, *>
            if (request == null) {
                failures.add(mapOf("index" to index, "code" to "live_replay_download_invalid_arguments", "message" to ""))
                return@forEachIndexed
            }
            val ownerAccountId = ownerAccountIdOf(request)
            if (ownerAccountId == null) {
                failures.add(mapOf("index" to index, "code" to "live_replay_download_owner_required", "message" to "", "request" to serializeAny(request)))
                return@forEachIndexed
            }
            val taskKey = taskKeyOf(request, ownerAccountId)
            val existing = records[taskKey]
            if (existing != null && existing.status != Status.FAILED) {
                tasks.add(serializeTask(existing))
                return@forEachIndexed
            }
            val record = buildRecord(request, ownerAccountId, taskKey)
            records[taskKey] = record
            if (!isNetworkAvailable()) {
                waitingTaskKeys.add(taskKey)
                record.status = Status.QUEUED
                record.statusMessage = ""
            } else if (isCellularBlocked()) {
                record.status = Status.PAUSED_FOR_CELLULAR
                record.statusMessage = "\u5f53\u524d\u4e3a\u8fd0\u8425\u5546\u7f51\u7edc\uff0c\u5df2\u81ea\u52a8\u6682\u505c\u4e0b\u8f7d"
            } else if (canStartImmediately()) {
                startActiveDownload(record)
            } else {
                waitingTaskKeys.add(taskKey)
                record.status = Status.QUEUED
                record.statusMessage = ""
            }
            // Saved after every entry, so entries already handled stay on disk if the batch stops
            // part way.
            saveRecords()
            tasks.add(serializeTask(record))
        }
        // No per-task events are sent in the batch; one snapshot carries them all.
        emitSnapshot()
        result.success(mapOf("tasks" to tasks, "failures" to failures))
    }

    /**
     * Pauses a running or waiting task. For a running one it marks the key as a manual pause,
     * flags the thread to stop, writes the last reported offset to the .resume file, and frees the
     * slot at once so resumeWaitingIfPossible can start a queued task.
     */
    private fun pauseDownload(arguments: Any?, result: MethodChannel.Result) {
        val request = arguments as? Map<*, *>
        if (request == null) {
            result.error("live_replay_download_invalid_arguments", "", null)
            return
        }
        val ownerAccountId = ownerAccountIdOf(request)
        val record = resolveRecord(request, ownerAccountId)
        if (record == null) {
            result.error(
                "live_replay_download_task_not_found",
                "\u672a\u627e\u5230\u5bf9\u5e94\u4e0b\u8f7d\u4efb\u52a1",
                null,
            )
            return
        }

        val active = activeTasks[record.taskKey]
        if (active != null) {
            // Added before cancel, so progress reports still waiting in the main-thread queue are
            // dropped by onDownloadProgress instead of setting RUNNING again.
            manualPauseTaskKeys.add(record.taskKey)
            active.cancel()
            // Last offset from onDownloadProgress; bytes written after that report are fetched
            // again on resume. Example: a report at 4 MB followed by 1 MB more before the thread
            // stops resumes at 4 MB and rewrites that 1 MB in place.
            val resumeBytes = resumeBytesByKey[record.taskKey] ?: 0L
            persistResumeBytes(record.taskKey, resumeBytes)
            // Removed here, so the thread's later onDownloadPaused finds no active task and
            // changes nothing.
            activeTasks.remove(record.taskKey)
            record.status = Status.PAUSED
            record.decompressionState = Decompression.NONE
            record.statusMessage = ""
            record.networkSpeedBytesPerSecond = 0.0
            record.updatedAtMilliseconds = now()
            saveRecords()
            resumeWaitingIfPossible()
            emitTaskEvent("taskState", record, record.statusMessage)
            result.success(serializeTask(record))
            return
        }

        // With no running thread the task only leaves the waiting set and becomes PAUSED; its
        // manual flag is cleared because there is no thread whose reports must be ignored.
        waitingTaskKeys.remove(record.taskKey)
        manualPauseTaskKeys.remove(record.taskKey)
        record.status = Status.PAUSED
        record.decompressionState = Decompression.NONE
        record.statusMessage = ""
        record.networkSpeedBytesPerSecond = 0.0
        record.updatedAtMilliseconds = now()
        saveRecords()
        resumeWaitingIfPossible()
        emitTaskEvent("taskState", record, record.statusMessage)
        result.success(serializeTask(record))
    }

    /**
     * Restarts a paused task unless it is already running. The checks run in the same order as in
     * startDownload: no network queues it, blocked cellular marks it cellular-paused, three busy
     * slots queue it. Otherwise a new thread starts from the offset in the task's .resume file.
     */
    private fun resumeDownload(arguments: Any?, result: MethodChannel.Result) {
        val request = arguments as? Map<*, *>
        if (request == null) {
            result.error("live_replay_download_invalid_arguments", "", null)
            return
        }
        val ownerAccountId = ownerAccountIdOf(request)
        val record = resolveRecord(request, ownerAccountId)
        if (record == null) {
            result.error(
                "live_replay_download_task_not_found",
                "\u672a\u627e\u5230\u5bf9\u5e94\u4e0b\u8f7d\u4efb\u52a1",
                null,
            )
            return
        }

        // Already running: answered as it is, so a second thread never writes the same archive.
        if (activeTasks.containsKey(record.taskKey)) {
            result.success(serializeTask(record))
            return
        }

        if (!isNetworkAvailable()) {
            manualPauseTaskKeys.remove(record.taskKey)
            waitingTaskKeys.add(record.taskKey)
            record.status = Status.QUEUED
            record.statusMessage = ""
            record.updatedAtMilliseconds = now()
            saveRecords()
            emitTaskEvent("taskState", record, record.statusMessage)
            result.success(serializeTask(record))
            return
        }

        if (isCellularBlocked()) {
            manualPauseTaskKeys.remove(record.taskKey)
            record.status = Status.PAUSED_FOR_CELLULAR
            record.statusMessage = "\u5f53\u524d\u4e3a\u8fd0\u8425\u5546\u7f51\u7edc\uff0c\u5df2\u81ea\u52a8\u6682\u505c\u4e0b\u8f7d"
            record.updatedAtMilliseconds = now()
            saveRecords()
            emitTaskEvent("taskState", record, record.statusMessage)
            result.success(serializeTask(record))
            return
        }

        manualPauseTaskKeys.remove(record.taskKey)
        if (!canStartImmediately()) {
            waitingTaskKeys.add(record.taskKey)
            record.status = Status.QUEUED
            record.statusMessage = ""
            record.updatedAtMilliseconds = now()
            saveRecords()
            emitTaskEvent("taskState", record, record.statusMessage)
            result.success(serializeTask(record))
            return
        }

        waitingTaskKeys.remove(record.taskKey)
        record.status = Status.RUNNING
        record.decompressionState = Decompression.NONE
        record.statusMessage = ""
        record.updatedAtMilliseconds = now()
        saveRecords()
        emitTaskEvent("taskState", record)

        // The offset comes from the .resume file written at pause, not from downloadedBytes; a
        // missing or unreadable file gives 0 and a full download.
        val resumeBytes = loadResumeBytes(record.taskKey)
        val ctx = context ?: return
        val task = ReplayDownloadTask(record, ctx, holder)
        activeTasks[record.taskKey] = task
        task.start(resumeBytes)
        result.success(serializeTask(record))
    }

    /**
     * Removes a task completely: it stops the thread, drops the key from every queue and set, and
     * deletes the archive, the unpacked directory and the .resume file. The record is then removed
     * and the index saved. Freed download and unpacking slots go to waiting work, and a snapshot
     * tells the listener the task is gone.
     */
    private fun deleteDownload(arguments: Any?, result: MethodChannel.Result) {
        val request = arguments as? Map<*, *>
        if (request == null) {
            result.error("live_replay_download_invalid_arguments", "", null)
            return
        }
        val ownerAccountId = ownerAccountIdOf(request)
        val record = resolveRecord(request, ownerAccountId)
        if (record == null) {
            result.error(
                "live_replay_download_task_not_found",
                "\u672a\u627e\u5230\u5bf9\u5e94\u4e0b\u8f7d\u4efb\u52a1",
                null,
            )
            return
        }

        // The thread may still report once; with the key gone from activeTasks and records, those
        // reports return early.
        activeTasks.remove(record.taskKey)?.cancel()
        waitingTaskKeys.remove(record.taskKey)
        manualPauseTaskKeys.remove(record.taskKey)
        pendingDecompressionTaskKeys.remove(record.taskKey)
        // If this archive is unpacking now, the executor job keeps running, but its posted result
        // finds no record and returns.
        decompressingTaskKeys.remove(record.taskKey)
        removeLocalArtifacts(record)
        resumeBytesByKey.remove(record.taskKey)
        runCatching { File(resumeDirectory(record.ownerAccountId), "${record.taskKey}.resume").delete() }
        records.remove(record.taskKey)
        saveRecords()
        processPendingDecompressionIfPossible()
        resumeWaitingIfPossible()
        emitSnapshot()
        // Answers with the removed record as it last stood.
        result.success(serializeTask(record))
    }

    /**
     * Saves the setting and applies it at once. If it now blocks the current cellular network,
     * running downloads are paused; otherwise tasks paused for cellular are queued again. A
     * missing or non-boolean value counts as allowed.
     */
    private fun setAllowsCellular(arguments: Any?, result: MethodChannel.Result) {
        val request = arguments as? Map<*, *>
        val enabled = request?.get("allowCellularDownload") as? Boolean ?: true
        allowsCellular = enabled
        prefs?.edit()?.putBoolean(KEY_ALLOWS_CELLULAR, enabled)?.apply()
        if (isCellularBlocked()) {
            pauseActiveForCellularPolicy()
        } else {
            resumeCellularPausedIfPossible()
        }
        result.success(null)
    }

    /**
     * First report from a new thread; it marks the record RUNNING and saves it but emits nothing,
     * since the code that started the thread has already emitted.
     */
    private fun onDownloadStart(taskKey: String) {
        val record = records[taskKey] ?: return
        record.status = Status.RUNNING
        record.decompressionState = Decompression.NONE
        record.statusMessage = ""
        record.updatedAtMilliseconds = now()
        saveRecords()
    }

    /**
     * Applies a progress report, sent about every 800 ms per running download, and saves
     * index.json each time. It also keeps resumeBytesByKey current for a later pause.
     */
    private fun onDownloadProgress(taskKey: String, downloaded: Long, total: Long, speed: Double) {
        val record = records[taskKey] ?: return
        // A manual pause is in progress; applying this report would flip the record back to
        // RUNNING.
        if (manualPauseTaskKeys.contains(taskKey)) return
        record.downloadedBytes = downloaded
        record.expectedBytes = total
        record.networkSpeedBytesPerSecond = speed
        record.status = Status.RUNNING
        record.statusMessage = ""
        record.updatedAtMilliseconds = now()
        resumeBytesByKey[taskKey] = downloaded
        saveRecords()
        emitTaskEvent("taskProgress", record)
    }

    /**
     * Marks the download completed and hands the archive to unpacking. filePath points at the zip
     * and playPath is cleared until unpacking succeeds, so canOpenOffline stays false until then.
     */
    private fun onDownloadFinish(taskKey: String, downloaded: Long, total: Long) {
        val record = records[taskKey] ?: return
        activeTasks.remove(taskKey)
        record.downloadedBytes = downloaded
        record.expectedBytes = total
        record.networkSpeedBytesPerSecond = 0.0
        record.status = Status.COMPLETED
        record.decompressionState = Decompression.NONE
        record.filePath = record.archivePath
        record.playPath = ""
        record.statusMessage = "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u7b49\u5f85\u89e3\u538b"
        record.updatedAtMilliseconds = now()
        saveRecords()
        emitTaskEvent("taskState", record, record.statusMessage)
        // Queued before waiting downloads are resumed; unpacking and downloading use separate
        // limits, so one never holds back the other.
        enqueueDecompression(taskKey)
        // The slot was freed by the removal from activeTasks above, so a waiting task can take it
        // now.
        resumeWaitingIfPossible()
    }

    /**
     * Applies a stop report from a cancelled thread: a key still in manualPauseTaskKeys becomes
     * PAUSED, any other gets the cellular-pause status and message.
     */
    private fun onDownloadPaused(taskKey: String) {
        // Pausing unregisters the cancelled download, so a late report (even after the task was
        // resumed or finished anew) changes nothing.
        if (activeTasks[taskKey]?.cancelled != true) return
        val record = records[taskKey] ?: return
        if (manualPauseTaskKeys.contains(taskKey)) {
            record.status = Status.PAUSED
            record.statusMessage = ""
        } else {
            record.status = Status.PAUSED_FOR_CELLULAR
            record.statusMessage = "\u5f53\u524d\u4e3a\u8fd0\u8425\u5546\u7f51\u7edc\uff0c\u5df2\u81ea\u52a8\u6682\u505c\u4e0b\u8f7d"
        }
        record.networkSpeedBytesPerSecond = 0.0
        record.updatedAtMilliseconds = now()
        activeTasks.remove(taskKey)
        saveRecords()
        resumeWaitingIfPossible()
        emitTaskEvent("taskState", record, record.statusMessage)
    }

    /**
     * Error messages that look like expiry or authorization problems mark the task EXPIRED, others
     * FAILED; only FAILED lets startDownload build a fresh record. Example: an HTTP 403 answer is
     * reported as the message "403", which isExpiredMessage matches, so the task becomes EXPIRED.
     */
    private fun onDownloadError(taskKey: String, message: String) {
        val record = records[taskKey] ?: return
        activeTasks.remove(taskKey)
        record.status = if (isExpiredMessage(message)) Status.EXPIRED else Status.FAILED
        record.decompressionState = Decompression.NONE
        record.networkSpeedBytesPerSecond = 0.0
        record.statusMessage = message
        record.updatedAtMilliseconds = now()
        saveRecords()
        resumeWaitingIfPossible()
        emitTaskEvent("taskState", record, record.statusMessage)
    }

    /**
     * Adds a completed task to the unpacking queue only once; a key that is already pending or
     * unpacking is not added again, but the queue is still pumped.
     */
    private fun enqueueDecompression(taskKey: String) {
        if (pendingDecompressionTaskKeys.contains(taskKey) || decompressingTaskKeys.contains(taskKey)) {
            processPendingDecompressionIfPossible()
            return
        }
        pendingDecompressionTaskKeys.addLast(taskKey)
        val record = records[taskKey]
        if (record != null) {
            record.statusMessage = ""
            record.updatedAtMilliseconds = now()
            saveRecords()
            emitTaskEvent("taskState", record, record.statusMessage)
        }
        processPendingDecompressionIfPossible()
    }

    /**
     * Starts queued archives while fewer than one is unpacking, so each call starts at most one. A
     * key whose archive is missing fails at once without taking the slot, and the loop moves on to
     * the next key.
     */
    private fun processPendingDecompressionIfPossible() {
        while (decompressingTaskKeys.size < MAX_CONCURRENT_DECOMPRESSION && pendingDecompressionTaskKeys.isNotEmpty()) {
            val taskKey = pendingDecompressionTaskKeys.removeFirst()
            startDecompression(taskKey)
        }
    }

    /**
     * Checks that the archive exists, marks the task DECOMPRESSING and saves, then unpacks on
     * workExecutor into the directory given by preparedDirectoryPath.
     */
    private fun startDecompression(taskKey: String) {
        val record = records[taskKey] ?: return
        val zipFile = File(record.archivePath)
        if (!zipFile.exists()) {
            record.decompressionState = Decompression.DECOMPRESS_FAILED
            record.statusMessage = "\u89e3\u538b\u5931\u8d25\uff1a\u4e0b\u8f7d\u5305\u4e0d\u5b58\u5728"
            record.updatedAtMilliseconds = now()
            saveRecords()
            emitTaskEvent("taskState", record, record.statusMessage)
            return
        }
        decompressingTaskKeys.add(taskKey)
        record.decompressionState = Decompression.DECOMPRESSING
        record.statusMessage = ""
        record.updatedAtMilliseconds = now()
        saveRecords()
        emitTaskEvent("taskState", record, record.statusMessage)

        // Taken before the job is queued; the job then works from this path and zipFile rather
        // than reading the record.
        val preparedDir = preparedDirectoryPath(record)
        // Unpacking runs off the main thread; results are applied back on the main thread.
        workExecutor.execute {
            try {
                val preparedDirectory = File(preparedDir)
                // Files left by an earlier or interrupted unpacking are removed first, so the
                // directory holds only this archive's files.
                runCatching { preparedDirectory.deleteRecursively() }
                // A return of 0 counts as success; any other value is handed to
                // decompressionFailureMessage.
                val decompressCode = SupZipTool.decompressZipDec(zipFile.absolutePath, preparedDir)
                mainHandler.post {
                    // Freed before the record lookup, so a task deleted during unpacking still
                    // releases the slot.
                    decompressingTaskKeys.remove(taskKey)
                    val latest = records[taskKey] ?: return@post
                    latest.networkSpeedBytesPerSecond = 0.0
                    latest.updatedAtMilliseconds = now()
                    if (decompressCode == 0) {
                        // On success the zip is deleted and the unpacked directory becomes both
                        // filePath and playPath. On failure filePath falls back to the zip and
                        // playPath is cleared, so the task cannot open offline.
                        runCatching { zipFile.delete() }
                        latest.decompressionState = Decompression.READY
                        latest.filePath = preparedDir
                        latest.playPath = preparedDir
                        latest.statusMessage = ""
                    } else {
                        latest.decompressionState = Decompression.DECOMPRESS_FAILED
                        latest.filePath = latest.archivePath
                        latest.playPath = ""
                        latest.statusMessage = decompressionFailureMessage(decompressCode)
                    }
                    saveRecords()
                    emitTaskEvent("taskState", latest, latest.statusMessage)
                    // Lets the next queued archive start now that this one is done.
                    processPendingDecompressionIfPossible()
                }
            } catch (_: Exception) {
                mainHandler.post {
                    decompressingTaskKeys.remove(taskKey)
                    val latest = records[taskKey] ?: return@post
                    latest.decompressionState = Decompression.DECOMPRESS_FAILED
                    latest.statusMessage = ""
                    latest.updatedAtMilliseconds = now()
                    saveRecords()
                    emitTaskEvent("taskState", latest, latest.statusMessage)
                    processPendingDecompressionIfPossible()
                }
            }
        }
    }

    /**
     * Starts waiting tasks in insertion order until three downloads run, but only with a network
     * and with cellular not blocked. It loops over a copy because keys are removed inside the
     * loop. Example: with one download running and four waiting, the first two keys start and the
     * other two stay queued.
     */
    private fun resumeWaitingIfPossible() {
        if (!isNetworkAvailable() || isCellularBlocked()) return

        for (taskKey in waitingTaskKeys.toList()) {
            // Returns without saving or a snapshot; tasks started earlier in this pass are saved
            // by their own onDownloadStart reports.
            if (!canStartImmediately()) return
            val record = records[taskKey]
            // A key whose record is gone is dropped from the waiting set without using a slot.
            if (record == null) {
                waitingTaskKeys.remove(taskKey)
                continue
            }
            waitingTaskKeys.remove(taskKey)
            record.status = Status.RUNNING
            record.statusMessage = ""
            record.updatedAtMilliseconds = now()
            val ctx = context ?: return
            val task = ReplayDownloadTask(record, ctx, holder)
            activeTasks[taskKey] = task
            task.start(loadResumeBytes(taskKey))
        }
        saveRecords()
        emitSnapshot()
    }

    private fun canStartImmediately(): Boolean = activeTasks.size < MAX_CONCURRENT_DOWNLOADS

    /**
     * Only sets state and spawns the thread, with the resume offset read from disk; callers save
     * and emit after it returns.
     */
    private fun startActiveDownload(record: ReplayTaskRecord) {
        waitingTaskKeys.remove(record.taskKey)
        record.status = Status.RUNNING
        record.decompressionState = Decompression.NONE
        record.statusMessage = ""
        record.updatedAtMilliseconds = now()
        val ctx = context ?: return
        val task = ReplayDownloadTask(record, ctx, holder)
        activeTasks[record.taskKey] = task
        task.start(loadResumeBytes(record.taskKey))
    }

    /**
     * Every callback posts to the main thread, because evaluateNetwork changes the same sets as
     * the method calls. If registration throws, isOnCellular keeps its last value and no callbacks
     * arrive.
     */
    private fun registerNetworkCallback(ctx: Context) {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // The callback of an earlier setup is unregistered first, so setting up again keeps one.
            networkCallback?.let { runCatching { manager.unregisterNetworkCallback(it) } }
            manager.registerNetworkCallback(
                internetNetworkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        mainHandler.post { evaluateNetwork(manager, network) }
                    }

                    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                        mainHandler.post { evaluateNetwork(manager, network) }
                    }

                    override fun onLost(network: Network) {
                        // onLost passes no network, but evaluateNetwork looks at the active
                        // network in every case.
                        mainHandler.post { evaluateNetwork(manager, null) }
                    }
                }.also { networkCallback = it },
            )
        } catch (_: Exception) {
        }
    }

    internal fun evaluateNetwork(manager: ConnectivityManager, network: Network?) {
        // The network that traffic uses decides, not the one that changed last: with Wi-Fi and
        // mobile data both up, downloads go over Wi-Fi.
        val caps = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        // With no active network or no capabilities the device counts as not on cellular.
        isOnCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        // The policy is applied again on every callback, so a switch from cellular to Wi-Fi queues
        // the cellular-paused tasks again and starts them.
        if (isCellularBlocked()) {
            pauseActiveForCellularPolicy()
        } else {
            resumeCellularPausedIfPossible()
        }
    }

    /**
     * Stops every running download the user did not pause, marks it cellular-paused and frees its
     * slot at once. It loops over a copy of the keys because entries are removed. Since cellular
     * is blocked here, the closing call only reaches resumeWaitingIfPossible, which returns early
     * as well.
     */
    private fun pauseActiveForCellularPolicy() {
        if (!isCellularBlocked()) return
        for (taskKey in activeTasks.keys.toList()) {
            val task = activeTasks[taskKey] ?: continue
            val record = records[taskKey] ?: continue
            // A task already being paused by the user keeps its manual pause and is not
            // overwritten with the cellular status.
            if (manualPauseTaskKeys.contains(taskKey)) continue
            task.cancel()
            // Removed at once, so the thread's later onDownloadPaused finds no active task and
            // changes nothing.
            activeTasks.remove(taskKey)
            record.status = Status.PAUSED_FOR_CELLULAR
            record.statusMessage = "\u5f53\u524d\u4e3a\u8fd0\u8425\u5546\u7f51\u7edc\uff0c\u5df2\u81ea\u52a8\u6682\u505c\u4e0b\u8f7d"
            record.networkSpeedBytesPerSecond = 0.0
            record.updatedAtMilliseconds = now()
            saveRecords()
            emitTaskEvent("taskState", record, record.statusMessage)
        }
        resumeCellularPausedIfPossible()
    }

    /**
     * Queues every cellular-paused task again, the one paused longest ago first, then starts as
     * many as the free slots allow. Example: tasks paused at times 100 and 50 join the waiting set
     * as 50, then 100, so the one paused at 50 starts first. With no network or cellular still
     * blocked, it only tries the waiting tasks.
     */
    private fun resumeCellularPausedIfPossible() {
        if (!isNetworkAvailable() || isCellularBlocked()) {
            resumeWaitingIfPossible()
            return
        }
        val paused = records.values
            .filter { it.status == Status.PAUSED_FOR_CELLULAR }
            .sortedBy { it.updatedAtMilliseconds }
        for (record in paused) {
            waitingTaskKeys.add(record.taskKey)
            record.status = Status.QUEUED
            record.statusMessage = ""
            record.updatedAtMilliseconds = now()
        }
        saveRecords()
        resumeWaitingIfPossible()
    }

    /**
     * Blocked only when the user has disallowed cellular and the active network uses a cellular
     * transport.
     */
    private fun isCellularBlocked(): Boolean = !allowsCellular && isOnCellular

    /**
     * Without a context this reports true; otherwise it needs an active network that has the
     * internet capability.
     */
    private fun isNetworkAvailable(): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Turns a record into the plain map sent over both channels. A key in waitingTaskKeys always
     * reads as queued, whatever its status. state groups the statuses: 1 queued, 2 downloading, 3
     * for either pause, 4 completed, 5 expired or failed; an unknown status string reads as
     * queued.
     */
    private fun serializeTask(record: ReplayTaskRecord): Map<String, Any?> {
        val isWaiting = waitingTaskKeys.contains(record.taskKey)
        val statusCode: String
        val state: Int
        val pauseReason: String
        if (isWaiting) {
            statusCode = "queued"
            state = 1
            pauseReason = ""
        } else {
            when (record.status) {
                Status.QUEUED -> {
                    statusCode = "queued"
                    state = 1
                    pauseReason = ""
                }
                Status.RUNNING -> {
                    statusCode = "downloading"
                    state = 2
                    pauseReason = ""
                }
                Status.PAUSED -> {
                    statusCode = "paused"
                    state = 3
                    pauseReason = "manual"
                }
                Status.PAUSED_FOR_CELLULAR -> {
                    statusCode = "paused_for_cellular"
                    state = 3
                    pauseReason = "cellular"
                }
                Status.COMPLETED -> {
                    statusCode = "completed"
                    state = 4
                    pauseReason = ""
                }
                Status.EXPIRED -> {
                    statusCode = "expired"
                    state = 5
                    pauseReason = ""
                }
                Status.FAILED -> {
                    statusCode = "failed"
                    state = 5
                    pauseReason = ""
                }
                else -> {
                    statusCode = "queued"
                    state = 1
                    pauseReason = ""
                }
            }
        }

        // progress is a fraction clamped to 0 to 1, and 0 while the total is unknown. Example: 30
        // MB of 120 MB gives 0.25.
        val progress = if (record.expectedBytes > 0L) {
            (record.downloadedBytes.toDouble() / record.expectedBytes).coerceIn(0.0, 1.0)
        } else 0.0

        val reportedPlayableFile = File(record.playPath)
        // Offline playback needs a completed, unpacked task whose playPath still exists as a
        // directory; a directory deleted outside this code turns it false even when the record
        // says READY.
        val canOpenOffline = record.status == Status.COMPLETED &&
            record.decompressionState == Decompression.READY &&
            reportedPlayableFile.exists() &&
            reportedPlayableFile.isDirectory

        return mapOf(
            "taskKey" to record.taskKey,
            "ownerAccountId" to record.ownerAccountId,
            "batchId" to record.batchId,
            "classId" to record.classId,
            "lessonId" to record.lessonId,
            "orderId" to record.orderId,
            "className" to record.className,
            "lessonName" to record.lessonName,
            "teacherName" to record.teacherName,
            "chapterName" to record.chapterName,
            "coverUrl" to record.coverUrl,
            "" to record.ccId,
            "downloadUrl" to record.downloadUrl,
            "filePath" to record.filePath,
            "playPath" to record.playPath,
            "quality" to record.quality,
            "qualityDescription" to record.qualityDescription,
            "durationSeconds" to record.durationSeconds,
            "progress" to progress,
            "downloadedBytes" to record.downloadedBytes,
            "expectedBytes" to record.expectedBytes,
            "networkSpeedBytesPerSecond" to record.networkSpeedBytesPerSecond,
            "source" to 1,
            "sourceType" to "liveReplay",
            "mediaType" to "video",
            "state" to state,
            "nativeState" to state,
            "statusCode" to statusCode,
            "pauseReason" to pauseReason,
            "statusMessage" to record.statusMessage,
            "isCellularPaused" to (record.status == Status.PAUSED_FOR_CELLULAR),
            "isCourseExpired" to (record.status == Status.EXPIRED),
            "decompressionState" to record.decompressionState,
            "canOpenOffline" to canOpenOffline,
        )
    }

    /**
     * Sends every task of the listening owner in one event; nothing is sent while no owner is
     * listening.
     */
    internal fun emitSnapshot() {
        if (eventOwnerAccountId.isEmpty()) return
        val tasks = records.values.filter { it.ownerAccountId == eventOwnerAccountId }.map { serializeTask(it) }
        emitEvent(mapOf("event" to "snapshot", "tasks" to tasks))
    }

    /**
     * Events for any other owner are dropped. The message key is added only when one is passed, so
     * progress events carry none.
     */
    private fun emitTaskEvent(name: String, record: ReplayTaskRecord, message: String? = null) {
        if (record.ownerAccountId != eventOwnerAccountId) return
        val payload = mutableMapOf<String, Any?>("event" to name, "task" to serializeTask(record))
        if (message != null) payload["message"] = message
        emitEvent(payload)
    }

    /**
     * Posted to the main thread because Flutter's EventSink must be called there; with no listener
     * attached the event is simply dropped.
     */
    private fun emitEvent(payload: Map<String, Any?>) {
        mainHandler.post { eventSink?.success(payload) }
    }

    /**
     * Accepts only a positive whole number after trimming. Example: " 42 " gives "42", while "0",
     * "-5" and "abc" give null, and a double 42.0 becomes "42.0" and is rejected too.
     */
    internal fun ownerAccountIdOf(arguments: Any?): String? {
        val request = arguments as? Map<*, *> ?: return null
        val raw = request["ownerAccountId"]?.toString()?.trim().orEmpty()
        return if (raw.toLongOrNull() != null && raw.toLong() > 0) raw else null
    }

    /**
     * Joins owner, class, lesson, id and quality with '|'. Missing numbers become 0 and a blank
     * quality becomes "original", so the same lesson in two qualities gives two tasks.
     * persistResumeBytes and loadResumeBytes rely on the owner coming before the first '|'.
     */
    private fun taskKeyOf(request: Map<*, *>, ownerAccountId: String): String {
        val classId = intOf(request["classId"])
        val lessonId = intOf(request["lessonId"])
        val ccId = str(request[""])
        val quality = str(request["quality"]).ifBlank { "original" }
        return "$ownerAccountId|$classId|$lessonId|$ccId|$quality"
    }

    // Every part of the task key is in the name, so two tasks never share an archive.
    private fun archiveFileName(classId: Int, lessonId: Int, ccId: String, quality: String): String {
        // Example: class 7, lesson 3, id ab-c, quality hd gives 7_3_ab_c_hd; a blank id uses
        // replay in its place.
        return "${classId}_${lessonId}_${sanitizePathComponent(ccId.ifBlank { "replay" })}_${sanitizePathComponent(quality)}"
    }

    // Replaces every non-alphanumeric character with '_' and collapses runs of '_'.
    private fun sanitizePathComponent(raw: String): String {
        // Example: "HD 1080p!!" becomes "HD_1080p__" and then "HD_1080p_" after the runs are
        // collapsed.
        val sanitized = raw.map { if (it.isLetterOrDigit()) it else '_' }.joinToString("")
            .replace(Regex("_+"), "_")
            .trim(*charArrayOf())
        // Only an empty input leaves nothing here; it gives item.
        return sanitized.ifEmpty { "item" }
    }

    private fun archiveDirectory(ownerAccountId: String): File {
        val directory = File(ownerDirectory(ownerAccountId), "")
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    /**
     * Prefers app-specific external storage and falls back to internal files; every owner's folder
     * sits under cc_replay there.
     */
    private fun rootDirectory(): File {
        val base = context?.getExternalFilesDir(null)?.absolutePath
            ?: context?.filesDir?.absolutePath
        val directory = File(base, "cc_replay")
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    /**
     * One folder per owner id, created on demand; index.json lives directly in it, and saveRecords
     * and loadRecords find owners by listing these numeric folder names.
     */
    private fun ownerDirectory(ownerAccountId: String): File {
        val directory = File(rootDirectory(), ownerAccountId)
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    private fun resumeDirectory(ownerAccountId: String): File {
        val directory = File(ownerDirectory(ownerAccountId), "")
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    private fun recordsFile(ownerAccountId: String): File {
        return File(ownerDirectory(ownerAccountId), "index.json")
    }

    // The unpacked directory is the archive path without its extension.
    private fun preparedDirectoryPath(record: ReplayTaskRecord): String {
        val archive = File(record.archivePath)
        if (archive.extension.equals("zip", ignoreCase = true)) {
            // Example: /x/7_3_r_hd.zip gives /x/7_3_r_hd, because removing "zip" leaves a trailing
            // dot that trimEnd strips; a path with any other extension is returned as it is.
            return archive.path.removeSuffix(archive.extension).trimEnd('.')
        }
        return archive.path
    }

    /**
     * Each deletion is wrapped so that one failure does not stop the others. The prepared
     * directory is deleted separately only when it differs from playPath, which after a successful
     * unpack is the same directory.
     */
    private fun removeLocalArtifacts(record: ReplayTaskRecord) {
        runCatching { File(record.archivePath).delete() }
        if (record.playPath.isNotBlank()) {
            runCatching { File(record.playPath).deleteRecursively() }
        }
        val prepared = preparedDirectoryPath(record)
        if (prepared != record.playPath) {
            runCatching { File(prepared).deleteRecursively() }
        }
    }

    /**
     * Codes -1 and -2 get their own messages; the other codes fall to fixed fallback texts.
     */
    private fun decompressionFailureMessage(code: Int): String = when (code) {
        -1 -> "\u89e3\u538b\u5931\u8d25\uff1a\u4e0b\u8f7d\u5305\u65e0\u6cd5\u6253\u5f00"
        -2 -> "\u89e3\u538b\u5931\u8d25\uff1a\u672c\u5730\u76ee\u5f55\u521b\u5efa\u5931\u8d25"
        -3 -> ""
        -4 -> ""
        -5 -> ""
        -6 -> ""
        else -> ""
    }

    /**
     * A case-insensitive substring test. The download thread reports HTTP failures as the bare
     * status code, so 401 and 403 answers arrive here as "401" and "403".
     */
    private fun isExpiredMessage(message: String): Boolean {
        val normalized = message.lowercase(Locale.ROOT)
        return normalized.contains("expire") ||
            normalized.contains("expired") ||
            normalized.contains("forbidden") ||
            normalized.contains("unauthorized") ||
            normalized.contains("403") ||
            normalized.contains("401")
    }

    /**
     * Rewrites index.json for every owner that has records or already has a numeric folder, so an
     * owner whose last task was deleted gets an empty array instead of keeping old entries. It
     * runs on the main thread and writes each owner's file on every call, including every progress
     * report.
     */
    private fun saveRecords() {
        val ownerIds = (records.values.map { it.ownerAccountId } +
            (rootDirectory().listFiles()?.map { it.name }?.filter { it.toLongOrNull() != null } ?: emptyList()))
            .toSet()

        for (ownerAccountId in ownerIds) {
            val ownerRecords = records.values.filter { it.ownerAccountId == ownerAccountId }
            val array = JSONArray()
            for (record in ownerRecords) {
                val obj = JSONObject()
                obj.put("taskKey", record.taskKey)
                obj.put("ownerAccountId", record.ownerAccountId)
                obj.put("batchId", record.batchId)
                obj.put("classId", record.classId)
                obj.put("lessonId", record.lessonId)
                // orderId is written only when present, so parseRecord can tell a missing order
                // from 0 through has().
                record.orderId?.let { obj.put("orderId", it) }
                obj.put("className", record.className)
                obj.put("lessonName", record.lessonName)
                obj.put("teacherName", record.teacherName)
                obj.put("chapterName", record.chapterName)
                obj.put("coverUrl", record.coverUrl)
                obj.put("durationSeconds", record.durationSeconds)
                obj.put("", record.ccId)
                obj.put("quality", record.quality)
                obj.put("qualityDescription", record.qualityDescription)
                obj.put("downloadUrl", record.downloadUrl)
                obj.put("archivePath", record.archivePath)
                obj.put("filePath", record.filePath)
                obj.put("playPath", record.playPath)
                obj.put("downloadedBytes", record.downloadedBytes)
                obj.put("expectedBytes", record.expectedBytes)
                obj.put("networkSpeedBytesPerSecond", record.networkSpeedBytesPerSecond)
                obj.put("status", record.status)
                obj.put("decompressionState", record.decompressionState)
                obj.put("statusMessage", record.statusMessage)
                obj.put("updatedAtMilliseconds", record.updatedAtMilliseconds)
                array.put(obj)
            }
            // Write errors are ignored; the in-memory records stay authoritative until the next
            // save.
            runCatching { recordsFile(ownerAccountId).writeText(array.toString()) }
        }
    }

    /**
     * Reads index.json from each numeric owner folder into records. A record is kept only when its
     * owner matches the folder it came from. A parse error ends that file, keeping the records
     * read before it, and other folders are still read.
     */
    private fun loadRecords() {
        val root = runCatching { rootDirectory() }.getOrNull() ?: return
        root.listFiles()?.forEach { dir ->
            if (dir.name.toLongOrNull() == null) return@forEach
            val file = recordsFile(dir.name)
            if (!file.exists()) return@forEach
            runCatching {
                val array = JSONArray(file.readText())
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val record = parseRecord(obj)
                    if (record != null && record.ownerAccountId == dir.name) {
                        records[record.taskKey] = record
                    }
                }
            }
        }
        // Completed archives that were not yet unpacked are queued here.
        restorePendingDecompression()
    }

    /**
     * A blank taskKey drops the entry. Otherwise missing text fields become empty, missing whole
     * numbers become 0, status defaults to QUEUED, decompressionState to NONE and the time to now.
     */
    private fun parseRecord(obj: JSONObject): ReplayTaskRecord? {
        val taskKey = obj.optString("taskKey")
        if (taskKey.isBlank()) return null
        return ReplayTaskRecord(
            taskKey = taskKey,
            ownerAccountId = obj.optString("ownerAccountId"),
            batchId = obj.optString("batchId"),
            classId = obj.optInt("classId"),
            lessonId = obj.optInt("lessonId"),
            orderId = if (obj.has("orderId")) obj.optInt("orderId") else null,
            className = obj.optString("className"),
            lessonName = obj.optString("lessonName"),
            teacherName = obj.optString("teacherName"),
            chapterName = obj.optString("chapterName"),
            coverUrl = obj.optString("coverUrl"),
            durationSeconds = obj.optInt("durationSeconds"),
            ccId = obj.optString(""),
            quality = obj.optString("quality"),
            qualityDescription = obj.optString("qualityDescription"),
            downloadUrl = obj.optString("downloadUrl"),
            archivePath = obj.optString("archivePath"),
            filePath = obj.optString("filePath"),
            playPath = obj.optString("playPath"),
            downloadedBytes = obj.optLong("downloadedBytes"),
            expectedBytes = obj.optLong("expectedBytes"),
            networkSpeedBytesPerSecond = obj.optDouble("networkSpeedBytesPerSecond"),
            status = obj.optString("status", Status.QUEUED),
            decompressionState = obj.optInt("decompressionState", Decompression.NONE),
            statusMessage = obj.optString("statusMessage"),
            updatedAtMilliseconds = obj.optLong("updatedAtMilliseconds", now()),
        )
    }

    /**
     * A record saved as DECOMPRESSING cannot be unpacking when the records are first loaded, so it
     * is queued again along with NONE; READY and DECOMPRESS_FAILED are left alone.
     */
    private fun restorePendingDecompression() {
        for (record in records.values) {
            if (record.status != Status.COMPLETED) continue
            if (record.decompressionState == Decompression.NONE ||
                record.decompressionState == Decompression.DECOMPRESSING
            ) {
                enqueueDecompression(record.taskKey)
            }
        }
    }

    /**
     * The owner id is the text before the first '|' of the key, the same folder the task's other
     * files use; the file holds the offset as decimal text.
     */
    private fun persistResumeBytes(taskKey: String, bytes: Long) {
        val ownerAccountId = taskKey.substringBefore("|")
        val file = File(resumeDirectory(ownerAccountId), "$taskKey.resume")
        runCatching { file.writeText(bytes.toString()) }
    }

    /**
     * A missing or unparsable file gives 0, which means the download starts from the beginning.
     */
    private fun loadResumeBytes(taskKey: String): Long {
        val ownerAccountId = taskKey.substringBefore("|")
        val file = File(resumeDirectory(ownerAccountId), "$taskKey.resume")
        return runCatching { file.readText().toLong() }.getOrElse { 0L }
    }

    private fun str(value: Any?): String = value?.toString().orEmpty()

    /**
     * Only Number values count; a numeric string such as "7" gives 0.
     */
    private fun intOf(value: Any?): Int {
        return (value as? Number)?.toInt() ?: 0
    }

    private fun intOrNull(value: Any?): Int? {
        return (value as? Number)?.toInt()
    }

    /**
     * Keys are turned into strings so the request can go back over the channel as a Map<String,
     * Any?>.
     */
    private fun serializeAny(value: Map<*, *>): Map<String, Any?> {
        return value.entries.associate { "${it.key}" to it.value }
    }

    /**
     * Only one stream at a time: a new listen replaces both the sink and the owner. Here any
     * non-blank text is taken as the owner id, with no numeric check as in ownerAccountIdOf.
     */
    private class ReplayEventStreamHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            eventSink = events
            val args = arguments as? Map<*, *>
            eventOwnerAccountId = (args?.get("ownerAccountId")?.toString()?.trim()).orEmpty()
            // Without an owner the stream gets an error event, but the sink stays set; snapshots
            // and task events still send nothing, since no record has an empty owner.
            if (eventOwnerAccountId.isEmpty()) {
                events.error("live_replay_download_owner_required", "", null)
                return
            }
            emitSnapshot()
        }

        /**
         * Clears both, so no events are sent until the next listen.
         */
        override fun onCancel(arguments: Any?) {
            eventSink = null
            eventOwnerAccountId = ""
        }
    }

    /**
     * One download on its own thread. It streams the response into the archive through a
     * RandomAccessFile, starting at the resume offset when the server honours the range. It
     * reports start, progress, finish, pause or error through the holder, whose methods hop to the
     * main thread. cancel only sets a flag that the loop checks between reads.
     */
    private class ReplayDownloadTask(
        val record: ReplayTaskRecord,
        private val context: Context,
        private val bridge: CCVodLiveReplayDownloadBridgeHolder,
    ) {
        /**
         * Volatile because the main thread sets it and the download thread reads it.
         */
        @Volatile
        var cancelled = false
        private var thread: Thread? = null

        /**
         * Starts a new thread at once, named after the task key, so each running download has its
         * own thread.
         */
        fun start(resumeBytes: Long) {
            thread = thread(name = "replay-dl-${record.taskKey}") {
                download(resumeBytes)
            }
        }

        fun cancel() {
            cancelled = true
        }

        private fun download(resumeBytes: Long) {
            bridge.onDownloadStart(record.taskKey)
            var connection: HttpURLConnection? = null
            var raf: RandomAccessFile? = null
            try {
                val url = URL(record.downloadUrl)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    // 15 s to connect and 15 s without data both end in an exception, reported as
                    // an error unless the task was cancelled.
                    connectTimeout = 15000
                    readTimeout = 15000
                    // Continue a partial download from the saved offset.
                    if (resumeBytes > 0) {
                        // An open-ended range asks for everything from the saved offset to the end
                        // of the file.
                        setRequestProperty("Range", "bytes=$resumeBytes-")
                    }
                }
                connection.connect()
                val code = connection.responseCode
                // Any status other than 200 and 206 is an error whose message is only the code,
                // which isExpiredMessage checks for 401 and 403.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    bridge.onDownloadError(record.taskKey, "$code")
                    return
                }

                // For 206 the total comes from Content-Range or, failing that, the remaining
                // length plus the offset. Example: resuming at 40,000,000 with a Content-Length of
                // 60,000,000 gives 100,000,000 through the fallback. For 200 an unknown length is
                // -1, and serializeTask then reports progress 0.
                val total = if (code == HttpURLConnection.HTTP_PARTIAL) {
                    val contentRange = connection.getHeaderFieldLong("Content-Range", 0L)
                    if (contentRange > 0L) contentRange else connection.contentLength + resumeBytes
                } else {
                    connection.contentLength.toLong()
                }
                // A server that ignores the range answers 200 with the whole file, written from the start.
                val offset = if (code == HttpURLConnection.HTTP_PARTIAL) resumeBytes else 0L

                val file = File(record.archivePath)
                file.parentFile?.mkdirs()
                // Mode rw opens the file without truncating it, so the bytes before the offset
                // stay in place.
                raf = RandomAccessFile(file, "rw")
                raf.seek(offset)

                val input = connection.inputStream
                val buffer = ByteArray(8 * 1024)
                // Counting starts at the offset, so progress covers the whole file and not only
                // this session.
                var downloaded = offset
                var lastProgress = offset
                var lastTime = System.currentTimeMillis()

                // The flag is checked once per buffer, so a cancel takes effect when the read in
                // progress returns.
                while (true) {
                    if (cancelled) {
                        bridge.onDownloadPaused(record.taskKey)
                        return
                    }
                    val read = input.read(buffer)
                    if (read == -1) break
                    raf.write(buffer, 0, read)
                    downloaded += read
                    // Called after each write with the number of bytes just written and a check
                    // for cancellation.
                    DownloadRateLimiter.acquire(read) { cancelled }

                    // Report progress and speed at most every 800 ms.
                    val now = System.currentTimeMillis()
                    val elapsed = now - lastTime
                    if (elapsed >= 800L) {
                        val delta = downloaded - lastProgress
                        // Example: 2,400,000 bytes over 1,200 ms gives 2,000,000 bytes per second;
                        // the 0.001 floor only guards the division.
                        val speed = delta.toDouble() / kotlin.math.max(elapsed / 1000.0, 0.001)
                        bridge.onDownloadProgress(record.taskKey, downloaded, total, speed)
                        lastProgress = downloaded
                        lastTime = now
                    }
                }

                // Sent once the stream ends; the bytes read since the last progress report first
                // appear in this report.
                bridge.onDownloadFinish(record.taskKey, downloaded, total)
            } catch (error: Exception) {
                // Cancellation can also surface as an exception, for example from the stream; it
                // is still reported as a pause.
                if (cancelled) {
                    bridge.onDownloadPaused(record.taskKey)
                } else {
                    bridge.onDownloadError(record.taskKey, error.message ?: "")
                }
            } finally {
                connection?.disconnect()
                try {
                    // The file descriptor is synced before closing, so the written bytes reach
                    // storage before a later start resumes from them.
                    raf?.fd?.sync()
                } catch (_: Exception) {
                } finally {
                    try {
                        raf?.close()
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Mutable state of one task, shared by the maps and serialised both to index.json and to
     * Flutter; its fields are changed on the main thread. filePath points at the zip until
     * unpacking succeeds, then at the unpacked directory, which playPath holds as well.
     */
    internal data class ReplayTaskRecord(
        var taskKey: String,
        var ownerAccountId: String,
        var batchId: String,
        var classId: Int,
        var lessonId: Int,
        var orderId: Int?,
        var className: String,
        var lessonName: String,
        var teacherName: String,
        var chapterName: String,
        var coverUrl: String,
        var durationSeconds: Int,
        var ccId: String,
        var quality: String,
        var qualityDescription: String,
        var downloadUrl: String,
        var archivePath: String,
        var filePath: String,
        var playPath: String,
        var downloadedBytes: Long,
        var expectedBytes: Long,
        var networkSpeedBytesPerSecond: Double,
        var status: String,
        var decompressionState: Int,
        var statusMessage: String,
        var updatedAtMilliseconds: Long,
    )

    /**
     * Builds a fresh record from a request. The archive goes in the owner's folder under the
     * archiveFileName name plus .zip, and byte counts, status and unpacking state start from zero
     * and QUEUED.
     */
    private fun buildRecord(request: Map<*, *>, ownerAccountId: String, taskKey: String): ReplayTaskRecord {
        val classId = intOf(request["classId"])
        val lessonId = intOf(request["lessonId"])
        val ccId = str(request[""]).ifBlank { "" }
        val quality = str(request["quality"]).ifBlank { "original" }
        val archivePath = File(archiveDirectory(ownerAccountId), archiveFileName(classId, lessonId, ccId, quality) + ".zip").absolutePath
        return ReplayTaskRecord(
            taskKey = taskKey,
            ownerAccountId = ownerAccountId,
            batchId = str(request["batchId"]),
            classId = classId,
            lessonId = lessonId,
            orderId = intOrNull(request["orderId"]),
            className = str(request["className"]),
            lessonName = str(request["lessonName"]),
            teacherName = str(request["teacherName"]),
            chapterName = str(request["chapterName"]),
            coverUrl = str(request["coverUrl"]),
            durationSeconds = intOf(request["durationSeconds"]),
            ccId = ccId,
            quality = quality,
            qualityDescription = str(request["qualityDescription"]).ifBlank { "" },
            downloadUrl = str(request["downloadUrl"]),
            archivePath = archivePath,
            filePath = archivePath,
            playPath = "",
            downloadedBytes = 0L,
            expectedBytes = 0L,
            networkSpeedBytesPerSecond = 0.0,
            status = Status.QUEUED,
            decompressionState = Decompression.NONE,
            statusMessage = "",
            updatedAtMilliseconds = now(),
        )
    }

    /**
     * Finds the task that a pause, resume or delete refers to. Class and lesson must always match;
     * owner, id and quality are compared only when given. A request with just class and lesson
     * therefore picks the most recently updated matching task.
     */
    private fun resolveRecord(request: Map<*, *>, ownerAccountId: String?): ReplayTaskRecord? {
        val classId = intOf(request["classId"])
        val lessonId = intOf(request["lessonId"])
        val ccId = str(request[""])
        val quality = str(request["quality"])
        return records.values
            .filter { record ->
                if (ownerAccountId != null && record.ownerAccountId != ownerAccountId) return@filter false
                if (record.classId != classId) return@filter false
                if (record.lessonId != lessonId) return@filter false
                if (ccId.isNotEmpty() && record.ccId != ccId) return@filter false
                if (quality.isNotEmpty() && record.quality != quality) return@filter false
                true
            }
            .maxByOrNull { it.updatedAtMilliseconds }
    }

    private fun now(): Long = System.currentTimeMillis()
}
