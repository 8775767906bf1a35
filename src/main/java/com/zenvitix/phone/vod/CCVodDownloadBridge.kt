/*
 * Exposes the CC SDK's offline VOD downloads to Flutter through one method channel and one event
 * channel. Calls from Flutter drive VodDownloadManager and save per-task metadata, keyed
 * "ccId:quality", into SharedPreferences. Every task list is rebuilt from the SDK's operators and
 * merged with that metadata, then pushed as snapshot or per-task progress events. Two timers, the
 * SDK callbacks and a network callback post their work onto the main looper, where the shared maps
 * and the event sink are used. setup must run first, because until it does there is no context and
 * every task list is empty.
 */
package com.zenvitix.phone.vod

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

import com.bokecc.sdk.mobile.download.DownloadConfig
import com.bokecc.sdk.mobile.download.DownloadInfo
import com.bokecc.sdk.mobile.download.DownloadModel
import com.bokecc.sdk.mobile.download.DownloadOperator
import com.bokecc.sdk.mobile.download.DownloaderHelper
import com.bokecc.sdk.mobile.download.OnDownloadInfoListener
import com.bokecc.sdk.mobile.download.VodDownloadBean
import com.bokecc.sdk.mobile.download.VodDownloadManager

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Flutter MethodChannel + EventChannel — 封装 CC SDK 的离线下载能力。
 */
object CCVodDownloadBridge {

    /**
     * Name of the method channel whose calls onMethodCall dispatches.
     */
    const val CHANNEL_NAME = "microcoursenf/vod_download"
    /**
     * Stream of snapshot, taskQueued, taskCreateFailed and taskProgress events.
     */
    private const val EVENT_CHANNEL_NAME = "microcoursenf/vod_download/events"
    /**
     * SharedPreferences file holding the cellular flag and the JSON of metadataStore.
     */
    private const val PREFS_NAME = "microcoursenf_vod_download"
    private const val KEY_ALLOWS_CELLULAR = "allows_cellular"
    private const val KEY_TASK_METADATA = "task_metadata"
    /**
     * Passed to setMaxDownloadingNum in initSdkDownload.
     */
    private const val MAX_CONCURRENT_DOWNLOADS = 3

    // CC 账号凭据
    internal const val CC_USER_ID = "YOUR_CC_USER_ID"
    /**
     * The user id and this key go into every DownloadConfig and DownloaderHelper built here.
     */
    internal const val CC_API_KEY = "YOUR_CC_API_KEY"

    private val tag = "CCVodDownloadBridge"
    /**
     * Timer threads, SDK listeners and the quality callbacks post through this handler, so the
     * mutable state here and the event sink are used on the main looper, the thread where Flutter
     * delivers method calls.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null until setup runs; while it is null, buildTasks returns an empty list and
     * openOfflinePlayer answers with an error.
     */
    private var context: Context? = null
    private var prefs: SharedPreferences? = null
    /**
     * Set only while Flutter listens; every emit uses a safe call, so events sent with no listener
     * are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    // 网络状态
    private var allowsCellular = true
    /**
     * Result of the latest evaluateNetwork, read by setAllowsCellular and by toMap for
     * isCellularPaused.
     */
    private var isOnCellular = false
    /**
     * The previous evaluation's value, kept so that a cellular-to-non-cellular change can be
     * detected once.
     */
    private var lastIsOnCellular = false
    /**
     * Task keys paused by the cellular rule; a manual pause or resume removes a key, and
     * resumeAutoPausedDownloads empties the set.
     */
    private val autoPausedTaskKeys = mutableSetOf<String>()

    /**
     * Flutter-supplied fields per task key, loaded in setup and written back in full by
     * saveMetadata after each change.
     */
    private var metadataStore: MutableMap<String, MutableMap<String, Any?>> = mutableMapOf()

    // 进度去重 & 定时器
    private var lastProgressByKey = mutableMapOf<String, Int>()
    /**
     * Kept so that a second setup cancels the old timer before starting a new one.
     */
    private var sweepTimer: Timer? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Both periods are in milliseconds and serve as the first delay and the repeat period of their
     * timers.
     */
    private val PROGRESS_EMIT_INTERVAL_MS = 800L
    private val SWEEP_INTERVAL_MS = 1000L
    private var progressTimer: Timer? = null

    /**
     * Order matters: prefs must exist before the cellular flag and the metadata are read from
     * them, and the SDK is initialised before download settings and timers touch
     * VodDownloadManager.
     */
    fun setup(
        messenger: BinaryMessenger,
        appContext: Context,
    ) {
        // The application context is stored, so the bridge does not keep whatever context the
        // caller passed.
        context = appContext.applicationContext
        prefs = appContext.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing preference counts as allowed.
        allowsCellular = prefs?.getBoolean(KEY_ALLOWS_CELLULAR, true) ?: true

        // 加载 metadata
        metadataStore = loadMetadata()

        // MethodChannel
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }

        // EventChannel
        EventChannel(messenger, EVENT_CHANNEL_NAME).setStreamHandler(object : EventChannel.StreamHandler {
            // A snapshot is sent as soon as Flutter subscribes, so the listener has the full list
            // without waiting for a change.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                emitSnapshot()
            }
            // After cancel, emits become no-ops until Flutter listens again.
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        // 初始化 SDK
        CCVodSdkInitializer.ensureInitialized(appContext)

        // 初始化 SDK 下载
        initSdkDownload()

        // 启动定时器（sweep + 进度 emit）
        startSweepTimer()
        // Snapshots come from the SDK callbacks, while this timer only sends taskProgress for
        // tasks whose percentage changed.
        startProgressTimer()

        // 网络监听
        registerNetworkCallback(appContext)

        // 直播回放下载 Bridge
        CCVodLiveReplayDownloadBridge.setup(messenger, appContext)
    }

    // ── SDK 初始化 ───────────────────────────────────────

    private fun initSdkDownload() {
        // Concurrency and listeners are set on the shared SDK singleton, so they apply to every
        // download it manages.
        val manager = VodDownloadManager.getInstance()
        // 最大并发
        manager.setMaxDownloadingNum(MAX_CONCURRENT_DOWNLOADS)
        // 注册下载进度回调
        manager.setOnUpdateDownload {
            // The SDK update callback is posted to the main handler, and each call sends a full
            // snapshot.
            mainHandler.post { emitSnapshot() }
        }

        // 注册下载完成回调
        manager.setOnDownloadFinishListener(object : VodDownloadManager.OnDownloadFinishListener {
            // Finishing an operator sends a fresh snapshot; the bean overload below sends nothing.
            override fun onDownloadFinish(op: DownloadOperator) {
                mainHandler.post { emitSnapshot() }
            }
            override fun onDownloadFinish(bean: VodDownloadBean) {
                // no-op
            }
        })
    }

    // ── Sweep Timer（定期调用 SDK update）────────────────

    private fun startSweepTimer() {
        // Cancelling first keeps only one sweep timer if setup is called again.
        sweepTimer?.cancel()
        sweepTimer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    mainHandler.post {
                        // Runs every second on the main looper, after a first one-second delay.
                        VodDownloadManager.getInstance().update()
                    }
                }
            }, SWEEP_INTERVAL_MS, SWEEP_INTERVAL_MS)
        }
    }

    // ── Progress Timer（定期检查进度变化）────────────────

    private fun startProgressTimer() {
        // Same replace-then-start pattern as the sweep timer, with the 800 ms period.
        progressTimer?.cancel()
        progressTimer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    mainHandler.post {
                        emitProgressForChangedTasks()
                    }
                }
            }, PROGRESS_EMIT_INTERVAL_MS, PROGRESS_EMIT_INTERVAL_MS)
        }
    }

    // ── 网络监听 ─────────────────────────────────────────

    private fun registerNetworkCallback(appContext: Context) {
        // The same manager is captured by both callbacks and used to read the active network.
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Registration errors are swallowed; the bridge then works without cellular detection, and
        // isOnCellular stays false.
        try {
            // The callback of an earlier setup is unregistered first, so setting up again keeps one.
            networkCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
            // Only networks with internet capability trigger callbacks.
            cm.registerNetworkCallback(NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), object : ConnectivityManager.NetworkCallback() {
                // Both availability and loss re-run the same evaluation, because either can change
                // which network is active.
                override fun onAvailable(network: Network) {
                    mainHandler.post { evaluateNetwork(cm, network) }
                }
                override fun onLost(network: Network) {
                    mainHandler.post { evaluateNetwork(cm, network) }
                }
            }.also { networkCallback = it })
        } catch (_: Exception) {
            // 注册失败时不做额外处理
        }
    }

    private fun evaluateNetwork(cm: ConnectivityManager, network: Network?) {
        // The network that traffic uses decides, not the one the callback reports: with Wi-Fi and
        // mobile data both up, a callback for the mobile network changes nothing.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Null capabilities, for example with no network left, count as not cellular.
        val onCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        // Updated before the checks, so toMap and setAllowsCellular see the current transport even
        // when nothing is paused or resumed.
        isOnCellular = onCellular

        // Read before it is overwritten; for example, a move from mobile data to Wi-Fi gives
        // wasOnCellular true and onCellular false, which resumes tasks.
        val wasOnCellular = lastIsOnCellular
        lastIsOnCellular = onCellular

        // The early return means a cellular evaluation never resumes anything while cellular is
        // disallowed.
        if (!allowsCellular && onCellular) {
            recordAndPauseActiveDownloads()
            return
        }
        // 从蜂窝切回非蜂窝时恢复自动暂停的任务
        if (wasOnCellular && !onCellular) {
            // Runs only on the change away from cellular, not on every non-cellular callback.
            resumeAutoPausedDownloads()
        }
    }

    /**
     * Records keys before pausing, because pauseAllDownload alone would leave no record of which
     * tasks to restart later.
     */
    private fun recordAndPauseActiveDownloads() {
        val manager = VodDownloadManager.getInstance()
        // A null operator list from the SDK is treated as no operators.
        val operators = manager.downloadOperators ?: emptyList()

        for (op in operators) {
            // Downloading (200) and waiting (100) operators are the ones pauseAllDownload pauses,
            // so all of them come back in resumeAutoPausedDownloads.
            if (op.status == 200 || op.status == 100) {
                // Keys are added to the existing set, so keys from an earlier auto-pause stay
                // until a resume clears them.
                autoPausedTaskKeys.add(taskKeyOfOperator(op))
            }
        }
        // The check looks at the whole set, so keys left over from earlier calls also trigger
        // pauseAllDownload and a snapshot.
        if (autoPausedTaskKeys.isNotEmpty()) {
            manager.pauseAllDownload()
            emitSnapshot()
        }
    }

    /**
     * Does nothing when no task was auto-paused, so allowing cellular or a network change leaves
     * manually paused tasks alone.
     */
    private fun resumeAutoPausedDownloads() {
        if (autoPausedTaskKeys.isEmpty()) return

        val manager = VodDownloadManager.getInstance()
        // The set is copied and cleared before resuming, so keys whose operator has since
        // disappeared are dropped and not kept for later.
        val pausedKeys = autoPausedTaskKeys.toList()
        autoPausedTaskKeys.clear()

        val operators = manager.downloadOperators ?: emptyList()
        for (op in operators) {
            val key = taskKeyOfOperator(op)
            if (key in pausedKeys) {
                // Only operators whose key was recorded are resumed; other paused tasks stay
                // paused.
                op.resume()
            }
        }
        emitSnapshot()
    }

    // ── MethodChannel Handler ────────────────────────────

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments that are not a map reach the handlers as null; unknown method names get
        // notImplemented.
        when (call.method) {
            "fetchTasks" -> result.success(fetchTasks())
            "startDownload" -> startDownload(call.arguments as? Map<*, *>, result)
            "startDownloads" -> startDownloads(call.arguments as? Map<*, *>, result)
            "pauseDownload" -> pauseDownload(call.arguments as? Map<*, *>, result)
            "resumeDownload" -> resumeDownload(call.arguments as? Map<*, *>, result)
            "deleteDownload" -> deleteDownload(call.arguments as? Map<*, *>, result)
            "setAllowsCellular" -> setAllowsCellular(call.arguments as? Map<*, *>, result)
            "fetchDownloadQualities" -> fetchDownloadQualities(call.arguments as? Map<*, *>, result)
            "fetchDownloadQualitiesBatch" -> fetchDownloadQualitiesBatch(call.arguments as? Map<*, *>, result)
            "openOfflinePlayer" -> openOfflinePlayer(call.arguments as? Map<*, *>, result)
            else -> result.notImplemented()
        }
    }

    // ── fetchTasks ───────────────────────────────────────

    private fun fetchTasks(): List<Map<String, Any?>> {
        // Returns the same maps that snapshot events carry.
        return buildTasks().map { toMap(it) }
    }

    // ── startDownload ────────────────────────────────────

    private fun startDownload(args: Map<*, *>?, result: MethodChannel.Result) {
        // A missing argument map is rejected before any SDK call.
        if (args == null) { result.error("bad_arguments", "startDownload 参数为空", null); return }

        val ccId = str(args["ccId"])
        if (ccId.isBlank()) { result.error("vod_download_bad_request", "ccId 为空", null); return }
        // Quality defaults to "0", so ccId "abc" with no quality gives the key "abc:0", matching
        // taskKeyOf.
        val quality = str(args["quality"]).ifBlank { "0" }
        val taskKey = "$ccId:$quality"

        // 已存在相同 task → 返回已有 task
        val existing = findTask(taskKey)
        // A repeated request for the same key returns the existing task without inserting a second
        // download.
        if (existing != null) {
            result.success(toMap(existing))
            return
        }

        // 创建新 task
        val lessonName = str(args["lessonName"]).ifBlank { ccId }
        // A non-numeric quality such as "hd" reaches the SDK as 0, while the key stays "abc:hd";
        // the metadata saved below keeps that key when the task is rebuilt.
        val qualityInt = quality.toIntOrNull() ?: 0
        val coverUrl = str(args["coverUrl"])
        val config = DownloadConfig(
            CC_USER_ID,
            CC_API_KEY,
            ccId, "", lessonName, 0, qualityInt, coverUrl, 0, null, false,
        )
        try {
            // Metadata is written only after the insert succeeds, so a throwing insert leaves
            // nothing stored for the key.
            VodDownloadManager.getInstance().insertDownload(config)
            persistMetadata(taskKey, args)
            // taskQueued is sent before the snapshot, so listeners learn the key before they see
            // the rebuilt list.
            emitTaskQueued(taskKey)
            emitSnapshot()

            // If the SDK has no operator for the key yet, the request arguments are echoed back
            // through buildFallbackTask.
            val task = findTask(taskKey)
            if (task != null) {
                result.success(toMap(task))
            } else {
                // fallback — 按请求参数构建 task 返回
                result.success(toMap(buildFallbackTask(args, ccId, quality)))
            }
        } catch (e: Exception) {
            // Flutter learns of the failure both through the event stream and through the error
            // result.
            emitTaskCreateFailed(taskKey, e.message ?: "创建下载任务失败")
            result.error("vod_download_create_failed", e.message ?: "创建下载任务失败", null)
        }
    }

    /**
     * Batch form of startDownload: each entry is handled alone, one snapshot is sent at the end,
     * and failures produce no taskCreateFailed event.
     */
    private fun startDownloads(args: Map<*, *>?, result: MethodChannel.Result) {
        // Entries that are not maps are dropped and appear in neither list.
        val tasks = (args?.get("tasks") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        val success = mutableListOf<Any?>()
        val failures = mutableListOf<Any?>()

        for (taskArgs in tasks) {
            val ccId = str(taskArgs["ccId"])
            // A blank ccId sends the entry back unchanged in failures, with its keys turned into
            // strings.
            if (ccId.isBlank()) { failures.add(stringMapOf(taskArgs)); continue }
            val quality = str(taskArgs["quality"]).ifBlank { "0" }
            val taskKey = "$ccId:$quality"

            // 跳过已存在
            val existing = findTask(taskKey)
            // Existing tasks count as successes and are not inserted again.
            if (existing != null) { success.add(toMap(existing)); continue }

            val lessonName = str(taskArgs["lessonName"]).ifBlank { ccId }
            val qualityInt = quality.toIntOrNull() ?: 0
            val coverUrl = str(taskArgs["coverUrl"])
            val config = DownloadConfig(
                CC_USER_ID,
                CC_API_KEY,
                ccId, "", lessonName, 0, qualityInt, coverUrl, 0, null, false,
            )
            try {
                VodDownloadManager.getInstance().insertDownload(config)
                persistMetadata(taskKey, taskArgs)
                emitTaskQueued(taskKey)

                val task = findTask(taskKey)
                if (task != null) success.add(toMap(task))
                else success.add(toMap(buildFallbackTask(taskArgs, ccId, quality)))
            } catch (e: Exception) {
                // Only the request arguments are reported for a failure; the exception message is
                // dropped.
                failures.add(stringMapOf(taskArgs))
            }
        }
        // One snapshot covers all inserts in the batch.
        emitSnapshot()
        // The answer always succeeds; callers must read the failures list to see rejected entries.
        result.success(mapOf("tasks" to success, "failures" to failures))
    }

    // ── pauseDownload ────────────────────────────────────

    private fun pauseDownload(args: Map<*, *>?, result: MethodChannel.Result) {
        // An unknown task answers with success and null, not with an error.
        val op = findOperator(args) ?: run {
            result.success(null); return
        }
        op.pause()
        // Removing the key means a later move away from cellular will not resume a task the user
        // paused.
        autoPausedTaskKeys.remove(taskKeyOf(args))
        emitSnapshot()
        // The rebuilt task is preferred; the operator is converted directly if findTask finds no
        // match.
        val task = findTask(taskKeyOf(args)) ?: operatorToTask(op, context)
        result.success(task?.let { toMap(it) })
    }

    // ── resumeDownload ───────────────────────────────────

    private fun resumeDownload(args: Map<*, *>?, result: MethodChannel.Result) {
        val op = findOperator(args) ?: run {
            result.success(null); return
        }
        // A manual resume also clears the auto-pause record, so a later network change does not
        // resume it again.
        op.resume()
        autoPausedTaskKeys.remove(taskKeyOf(args))
        emitSnapshot()
        val task = findTask(taskKeyOf(args)) ?: operatorToTask(op, context)
        result.success(task?.let { toMap(it) })
    }

    // ── deleteDownload ───────────────────────────────────
    // 删除 task + metadata + 本地文件

    private fun deleteDownload(args: Map<*, *>?, result: MethodChannel.Result) {
        // The key comes from the arguments, so metadata is removed even when no operator matches.
        val taskKey = taskKeyOf(args)
        val op = findOperator(args)
        // The task is captured before deletion, so the answer describes what was removed, or is
        // null when nothing matched.
        val task = op?.let { operatorToTask(it, context) }?.let { toMap(it) }

        // 删除下载记录
        op?.let { VodDownloadManager.getInstance().deleteDownloadInfo(it) }

        // 清理 metadata
        removeMetadata(taskKey)

        // 清理本地文件
        op?.vodDownloadBean?.videoPath?.let { path ->
            runCatching { File(path).delete() }
        }

        // A snapshot without the deleted task follows the deletion.
        emitSnapshot()
        result.success(task)
    }

    // ── setAllowsCellular ────────────────────────────────

    private fun setAllowsCellular(args: Map<*, *>?, result: MethodChannel.Result) {
        // A missing or non-boolean value counts as allowing cellular.
        val allow = args?.get("allowCellularDownload") as? Boolean ?: true
        allowsCellular = allow
        prefs?.edit()?.putBoolean(KEY_ALLOWS_CELLULAR, allow)?.apply()
        // Allowing resumes auto-paused tasks at once; disallowing pauses only if already on
        // cellular, otherwise the next network evaluation does it.
        if (allow) {
            resumeAutoPausedDownloads()
        } else if (isOnCellular) {
            recordAndPauseActiveDownloads()
        }
        result.success(null)
    }

    // ── fetchDownloadQualities ───────────────────────────

    private fun fetchDownloadQualities(args: Map<*, *>?, result: MethodChannel.Result) {
        // A missing argument map and a blank id both end in the same bad-request error.
        val ccId = str(args?.get("ccId"))
        if (ccId.isBlank()) { result.error("vod_download_bad_request", "ccId 为空", null); return }

        try {
            // A new helper is built for each request, with the same credentials as the downloads.
            val downloaderHelper = DownloaderHelper(
                CC_USER_ID,
                CC_API_KEY,
            )
            downloaderHelper.getDownloadInfos(listOf(
                DownloadModel(ccId, "")
            ), object : OnDownloadInfoListener {
                // Only the first DownloadInfo is used, because a single model was requested.
                override fun onDownloadInfo(list: List<DownloadInfo>?) {
                    val info = list?.firstOrNull()
                    val qualities = info?.qualities ?: listOf()
                    // Only qualities with mediatype 1 are listed, each quality turned into a
                    // string key.
                    val items = qualities.filter { it.mediatype == 1 }.map { q ->
                        mapOf("quality" to "${q.quality}", "description" to (q.desp ?: ""))
                    }
                    // With no info, the default key and its description are both empty strings.
                    val defaultKey = info?.defaultquality?.toString() ?: ""
                    // The description is looked up among the filtered items, so defaultquality 20
                    // finds the item whose quality is "20", or "" if that quality was filtered
                    // out.
                    val defaultDesc = items.firstOrNull { it["quality"] == defaultKey }?.get("description") ?: ""
                    // The answer is posted to the main looper, whatever thread the SDK calls back
                    // on.
                    mainHandler.post {
                        result.success(mapOf(
                            "qualities" to items,
                            "defaultQuality" to defaultKey,
                            "defaultQualityDescription" to defaultDesc,
                        ))
                    }
                }
            })
        } catch (e: Exception) {
            // Only exceptions thrown while building or sending the request land here; failures
            // reported later through the listener do not.
            result.error("vod_download_quality_failed", e.message ?: "清晰度信息获取失败", null)
        }
    }

    // ── fetchDownloadQualitiesBatch ──────────────────────
    // 按每批 10 个 vid 拆分请求，全部返回或超时后统一回调

    private fun fetchDownloadQualitiesBatch(args: Map<*, *>?, result: MethodChannel.Result) {
        // Non-string and blank ids are dropped before batching.
        val ccIds = (args?.get("ccIds") as? List<*>)?.filterIsInstance<String>()?.filter { it.isNotBlank() } ?: emptyList()
        // An empty request answers at once with an empty results map and starts no thread.
        if (ccIds.isEmpty()) {
            result.success(mapOf("results" to mapOf<String, Any?>()))
            return
        }

        // For example, 23 ids give batches of 10, 10 and 3 and a latch count of 3.
        val batches = ccIds.chunked(10)
        // A concurrent map, because SDK callbacks write into it while the waiting thread later
        // copies it.
        val results = ConcurrentHashMap<String, Map<String, Any?>>()
        // Counts down once per batch callback, so the waiting thread returns early once every
        // batch has answered.
        val latch = CountDownLatch(batches.size)

        val helper = DownloaderHelper(
            CC_USER_ID,
            CC_API_KEY,
        )

        for (batch in batches) {
            // All batches share one helper and are issued without waiting on each other.
            helper.getDownloadInfos(
                batch.map { DownloadModel(it, "") },
                object : OnDownloadInfoListener {
                override fun onDownloadInfo(list: List<DownloadInfo>?) {
                    // The finally block counts down even if parsing a batch throws, so one bad
                    // batch does not hold the wait for the full timeout.
                    try {
                    list?.forEach { info ->
                        val key = info.videoId
                        val qualities = (info.qualities ?: listOf()).filter { it.mediatype == 1 }.map { q ->
                            mapOf("quality" to "${q.quality}", "description" to (q.desp ?: ""))
                        }
                        // Unlike the single-id path, defaultquality is used without a null
                        // fallback here.
                        val defaultKey = info.defaultquality.toString()
                        val defaultDesc = qualities.firstOrNull { it["quality"] == defaultKey }?.get("description") ?: ""
                        // Ids the SDK did not return get no entry, so callers must handle missing
                        // keys.
                        results[key] = mapOf(
                            "qualities" to qualities,
                            "defaultQuality" to defaultKey,
                            "defaultQualityDescription" to defaultDesc,
                        )
                    }
                    } finally {
                        latch.countDown()
                    }
                }
            })
        }

        // 最多等待 20 秒
        Thread {
            // The wait runs on its own thread so the main looper is not blocked; the await result
            // is ignored, so after the timeout whatever batches arrived are returned.
            latch.await(20, TimeUnit.SECONDS)
            // toMap copies the results, so late callbacks after the timeout do not change the
            // answer already sent.
            mainHandler.post { result.success(mapOf("results" to results.toMap())) }
        }.start()
    }

    // ── openOfflinePlayer ────────────────────────────────

    private fun openOfflinePlayer(args: Map<*, *>?, result: MethodChannel.Result) {
        // Fails when setup has not stored a context.
        val ctx = context ?: run { result.error("no_context", "context 未初始化", null); return }
        val taskKey = taskKeyOf(args)
        val task = findTask(taskKey)
        // Without a built task, the path comes from an in-progress operator only; the downloaded
        // list is not searched here.
        val path = task?.filePath ?: operatorPathOf(taskKey)
        if (path.isNullOrBlank()) {
            result.error("vod_download_not_found", "离线视频不存在", null)
            return
        }
        // Missing task fields are sent as empty strings or as lesson id 0.
        val intent = Intent(ctx, CCVodOfflinePlayerActivity::class.java).apply {
            putExtra("video_path", path)
            putExtra("title", task?.lessonName ?: "")
            putExtra("class_id", task?.classId?.toString() ?: "")
            putExtra("lesson_id", task?.lessonId ?: 0)
            // Needed because the activity is started from the application context, not from an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
        result.success(null)
    }

    // ── EventChannel emit ────────────────────────────────

    internal fun emitSnapshot() {
        // Sends every task on each call, so listeners can replace their whole list.
        val tasks = buildTasks()
        eventSink?.success(mapOf("event" to "snapshot", "tasks" to tasks.map { toMap(it) }))
    }

    /**
     * Carries only the key; the task data arrives in the snapshot that follows.
     */
    private fun emitTaskQueued(taskKey: String) {
        eventSink?.success(mapOf("event" to "taskQueued", "taskKey" to taskKey))
    }

    private fun emitTaskCreateFailed(taskKey: String, message: String) {
        eventSink?.success(mapOf(
            "event" to "taskCreateFailed",
            "taskKey" to taskKey,
            "message" to message,
        ))
    }

    /**
     * 定期检查进度变化并 emit。
     * 只 emit 进度有变化的 task，减少 channel 轰炸。
     */
    internal fun emitProgressForChangedTasks() {
        // A key seen for the first time has no stored value, so its first progress is always sent.
        for (task in buildTasks()) {
            val key = task.taskKey
            if (lastProgressByKey[key] == task.progress) continue
            // The stored value is updated before sending, so each percentage is sent at most once
            // per key until it changes.
            lastProgressByKey[key] = task.progress
            eventSink?.success(mapOf(
                "event" to "taskProgress",
                "task" to toMap(task),
            ))
        }
    }

    // ── Task 构建 ────────────────────────────────────────

    /**
     * 从 SDK operators 构建统一 task 列表。
     * 合并 downloadOperators + downloadedOperators，按 taskKey 去重。
     */
    private fun buildTasks(): List<NativeTask> {
        // No context means no tasks, which keeps snapshots empty before setup.
        val ctx = context ?: return emptyList()
        val manager = VodDownloadManager.getInstance()
        // In-progress operators come first, so for a key found in both lists the downloaded entry,
        // converted later, overwrites it in taskMap.
        val operators = (manager.downloadOperators ?: emptyList()) + (manager.downloadedOperators ?: emptyList())
        val taskMap = mutableMapOf<String, NativeTask>()

        for (op in operators) {
            val task = operatorToTask(op, ctx) ?: continue
            taskMap[task.taskKey] = task
        }

        return taskMap.values.toList()
    }

    /**
     * Returns null when the operator has no bean or no video id, and buildTasks then skips it.
     */
    private fun operatorToTask(op: DownloadOperator, appContext: Context?): NativeTask? {
        val bean = op.vodDownloadBean ?: return null
        val ccId = bean.videoId ?: return null
        val beanQuality = bean.quality.toString()
        val meta = metadataForTask(ccId, beanQuality)
        // A stored string quality wins over the bean's number; for example, bean quality 0 with
        // stored "hd" gives the key "abc:hd", the same one startDownload built.
        val quality = (meta["quality"] as? String)?.ifBlank { beanQuality } ?: beanQuality
        val taskKey = "$ccId:$quality"

        val nativeState = op.status
        val state = mapNativeState(nativeState)
        // Each text field prefers stored metadata and falls back to bean data, then to an empty
        // string.
        val qualityDesc = (meta["qualityDescription"] as? String)?.ifBlank { bean.desp ?: "" } ?: bean.desp ?: ""
        // The SDK's progress bar value is truncated to an integer percentage.
        val progress = op.downloadProgressBarValue.toInt()
        val filePath = bean.videoPath ?: ""
        // The speed text needs a context; without one it is empty, which parseSpeedToBytes turns
        // into 0.
        val speedText = if (appContext != null) op.getSpeed(appContext) ?: "" else ""
        val className = (meta["className"] as? String) ?: ""
        val lessonName = (meta["lessonName"] as? String)?.ifBlank { bean.fileName ?: "" } ?: bean.fileName ?: ""
        val teacherName = (meta["teacherName"] as? String) ?: ""
        val chapterName = (meta["chapterName"] as? String) ?: ""
        val classId = intOf(meta["classId"])
        val lessonId = intOf(meta["lessonId"])
        // orderId stays null when absent, while the other ids default to 0.
        val orderId = intOrNull(meta["orderId"])
        val batchId = (meta["batchId"] as? String) ?: ""
        val durationSeconds = intOf(meta["durationSeconds"])
        val mediaType = (meta["mediaType"] as? String) ?: "vod"
        val coverUrl = (meta["coverUrl"] as? String) ?: ""

        return NativeTask(
            taskKey = taskKey,
            ccId = ccId,
            quality = quality,
            qualityDescription = qualityDesc,
            state = state,
            nativeState = nativeState,
            progress = progress,
            filePath = filePath,
            speedText = speedText,
            className = className,
            lessonName = lessonName,
            teacherName = teacherName,
            chapterName = chapterName,
            classId = classId,
            lessonId = lessonId,
            orderId = orderId,
            batchId = batchId,
            durationSeconds = durationSeconds,
            source = 1, // VOD
            mediaType = mediaType,
            coverUrl = coverUrl,
        )
    }

    /**
     * NativeTask → Flutter 使用的 task map
     */
    private fun toMap(t: NativeTask): Map<String, Any?> {
        // The 0 to 100 percentage becomes a fraction: 37 gives 0.37, and anything over 100 gives
        // 1.0.
        val byteProgress = t.progress.coerceIn(0, 100).toDouble() / 100.0
        // Several keys are fixed values (zero byte counts, empty url and status strings), and
        // isCellularPaused is computed from the global network flags, so it is the same for every
        // task.
        return mapOf(
            "taskKey" to t.taskKey,
            "sourceType" to "vod",
            "ccId" to t.ccId,
            "quality" to t.quality,
            "qualityDescription" to t.qualityDescription,
            "className" to t.className,
            "lessonName" to t.lessonName,
            "teacherName" to t.teacherName,
            "chapterName" to t.chapterName,
            "classId" to t.classId,
            "lessonId" to t.lessonId,
            "orderId" to t.orderId,
            "batchId" to t.batchId,
            "durationSeconds" to t.durationSeconds,
            "progress" to byteProgress,
            "downloadedBytes" to 0,
            "expectedBytes" to 0,
            "networkSpeedBytesPerSecond" to parseSpeedToBytes(t.speedText),
            "source" to t.source,
            "mediaType" to t.mediaType,
            "state" to t.state,
            "nativeState" to t.nativeState,
            "filePath" to t.filePath,
            "playPath" to t.filePath,
            "coverUrl" to t.coverUrl,
            "downloadUrl" to "",
            "statusCode" to "",
            "pauseReason" to "",
            "statusMessage" to "",
            "isCellularPaused" to (!allowsCellular && isOnCellular),
            "isCourseExpired" to false,
            "canOpenOffline" to (t.state == 4 && !t.filePath.isEmpty()),
        )
    }

    /**
     * Reads the first "number unit/s" in the text; for example "1.5 MB/s" gives 1.5 × 1024 × 1024
     * = 1572864.0.
     */
    private fun parseSpeedToBytes(text: String): Double {
        if (text.isBlank()) return 0.0
        val regex = Regex("""([\d.]+)\s*(B|KB|MB|GB)/s""")
        // The unit match is case-sensitive, so text like "1.5 kb/s" or text with no match gives
        // 0.0.
        val match = regex.find(text) ?: return 0.0
        val value = match.groupValues[1].toDoubleOrNull() ?: return 0.0
        return when (match.groupValues[2]) {
            "KB" -> value * 1024
            "MB" -> value * 1024 * 1024
            "GB" -> value * 1024 * 1024 * 1024
            else -> value
        }
    }

    // ── Task 构建辅助 ────────────────────────────────────

    private fun buildFallbackTask(args: Map<*, *>, ccId: String, quality: String): NativeTask {
        // Built purely from request arguments, with state 1, native state 100 and zero progress.
        val taskKey = "$ccId:$quality"
        val qualityDesc = str(args["qualityDescription"])
        val className = str(args["className"])
        val lessonName = str(args["lessonName"])
        val teacherName = str(args["teacherName"])
        val chapterName = str(args["chapterName"])
        val classId = intOf(args["classId"])
        val lessonId = intOf(args["lessonId"])
        val orderId = intOrNull(args["orderId"])
        val batchId = str(args["batchId"])
        val durationSeconds = intOf(args["durationSeconds"])
        // The source comes from the arguments and defaults to 0 here, while operatorToTask always
        // sets 1.
        val source = intOf(args["source"])
        val mediaType = str(args["mediaType"]).ifBlank { "vod" }
        val coverUrl = str(args["coverUrl"])

        return NativeTask(
            taskKey = taskKey, ccId = ccId,
            quality = quality, qualityDescription = qualityDesc,
            state = 1, nativeState = 100, progress = 0, filePath = "",
            speedText = "", className = className, lessonName = lessonName, teacherName = teacherName,
            chapterName = chapterName, classId = classId, lessonId = lessonId, orderId = orderId,
            batchId = batchId, durationSeconds = durationSeconds, source = source,
            mediaType = mediaType, coverUrl = coverUrl,
        )
    }

    // ── Metadata 持久化 ──────────────────────────────────

    private fun persistMetadata(taskKey: String, args: Map<*, *>) {
        // Merges into any existing entry: supplied non-null values overwrite, and absent or null
        // ones leave old values in place.
        val meta = metadataStore.getOrPut(taskKey) { mutableMapOf() }
        // Only these keys and quality are kept; other request fields are not stored.
        val keys = listOf("classId", "lessonId", "orderId", "className", "lessonName",
            "teacherName", "chapterName", "tencentFileId", "ccId", "downloadUrl",
            "qualityDescription", "batchId", "durationSeconds", "source", "mediaType", "coverUrl")
        for (k in keys) {
            val v = args[k]
            if (v != null) meta[k] = v
        }
        // quality 单独写入
        val qv = args["quality"]
        // Stored with the type Flutter sent; operatorToTask reads it only as a String, so a
        // numeric quality falls back to the bean's quality.
        if (qv != null) meta["quality"] = qv
        // Each change rewrites the whole store to prefs.
        saveMetadata()
    }

    /**
     * Tries the exact key, then the first entry in map order with the same ccId, so a ccId with
     * several qualities can borrow another quality's metadata.
     */
    private fun metadataForTask(ccId: String, quality: String): Map<String, Any?> {
        // 精确匹配
        metadataStore["$ccId:$quality"]?.let { return it }
        // 模糊: 同一 ccId 的任一 quality
        for ((k, v) in metadataStore) {
            // Both sides are trimmed and compared on the part before the first colon.
            if (k.substringBefore(":").trim() == ccId.trim()) return v
        }
        // A new empty map means every field falls back to bean values or defaults.
        return mutableMapOf()
    }

    /**
     * Removing an absent key still rewrites prefs.
     */
    private fun removeMetadata(taskKey: String) {
        metadataStore.remove(taskKey)
        saveMetadata()
    }

    /**
     * apply writes asynchronously, so a crash right after may lose the latest change.
     */
    private fun saveMetadata() {
        val json = JSONObject()
        for ((k, v) in metadataStore) {
            val inner = JSONObject()
            // Values are put as they are, so they come back as whatever JSON types JSONObject
            // holds, which intOf handles as any Number.
            for ((ik, iv) in v) inner.put(ik, iv)
            json.put(k, inner)
        }
        prefs?.edit()?.putString(KEY_TASK_METADATA, json.toString())?.apply()
    }

    /**
     * Returns an empty map when nothing is stored.
     */
    private fun loadMetadata(): MutableMap<String, MutableMap<String, Any?>> {
        val result = mutableMapOf<String, MutableMap<String, Any?>>()
        val json = prefs?.getString(KEY_TASK_METADATA, null) ?: return result
        // Malformed JSON is swallowed, and any entries parsed before the failure are kept.
        runCatching {
            val obj = JSONObject(json)
            for (k in obj.keys()) {
                // Top-level values that are not objects are skipped.
                val inner = obj.optJSONObject(k) ?: continue
                val map = mutableMapOf<String, Any?>()
                for (ik in inner.keys()) {
                    map[ik] = inner.opt(ik)
                }
                result[k] = map
            }
        }
        return result
    }

    // ── 查找辅助 ─────────────────────────────────────────

    private fun findTask(taskKey: String): NativeTask? {
        // Rebuilds the whole task list on each lookup.
        return buildTasks().find { it.taskKey == taskKey }
    }

    /**
     * taskKeyOf returns blank only for null arguments; arguments without a ccId give ":0", which
     * is searched for normally.
     */
    private fun findOperator(args: Map<*, *>?): DownloadOperator? {
        val taskKey = taskKeyOf(args)
        if (taskKey.isBlank()) return null
        val manager = VodDownloadManager.getInstance()
        // In-progress operators are searched before downloaded ones.
        return manager.downloadOperators?.firstOrNull { taskKeyOfOperator(it) == taskKey }
            ?: manager.downloadedOperators?.firstOrNull { taskKeyOfOperator(it) == taskKey }
    }

    /**
     * Must derive the key the same way operatorToTask does, or pause, resume and delete would not
     * find tasks built by it.
     */
    private fun taskKeyOfOperator(op: DownloadOperator): String {
        val bean = op.vodDownloadBean ?: return ""
        val ccId = bean.videoId ?: return ""
        val beanQuality = bean.quality.toString()
        val meta = metadataForTask(ccId, beanQuality)
        val quality = (meta["quality"] as? String)?.ifBlank { beanQuality } ?: beanQuality
        return "$ccId:$quality"
    }

    /**
     * Uses the same quality default of "0" as startDownload, so keys from either match.
     */
    private fun taskKeyOf(args: Map<*, *>?): String {
        if (args == null) return ""
        val ccId = str(args["ccId"])
        val quality = str(args["quality"]).ifBlank { "0" }
        return "$ccId:$quality"
    }

    /**
     * Searches in-progress operators only and returns null when none matches.
     */
    private fun operatorPathOf(taskKey: String): String? {
        val op = VodDownloadManager.getInstance().downloadOperators?.find { taskKeyOfOperator(it) == taskKey }
        return op?.vodDownloadBean?.videoPath
    }

    // ── 类型转换 ─────────────────────────────────────────

    private fun str(v: Any?): String = v?.toString() ?: ""

    /**
     * Non-numeric values, such as numeric strings, become 0.
     */
    private fun intOf(v: Any?): Int = (v as? Number)?.toInt() ?: 0

    private fun intOrNull(v: Any?): Int? = (v as? Number)?.toInt()

    /**
     * Turns keys into strings so the map can be sent back through the channel.
     */
    private fun stringMapOf(map: Map<*, *>): Map<String, Any?> {
        return map.entries.associate { (k, v) -> k.toString() to v }
    }

    /**
     * SDK 状态码 → Flutter 状态值
     */
    private fun mapNativeState(nativeState: Int): Int {
        // 100, 200, 300 and 400 map to 1 to 4, 0 stays 0, and any other code becomes 5; toMap
        // treats only state 4 as openable offline.
        return when (nativeState) {
            100 -> 1
            200 -> 2
            300 -> 3
            400 -> 4
            0 -> 0
            else -> 5
        }
    }

    // ── 内部数据模型 ─────────────────────────────────────

    private data class NativeTask(
        val taskKey: String,
        val ccId: String,
        val quality: String,
        val qualityDescription: String,
        val state: Int,
        val nativeState: Int,
        val progress: Int,
        val filePath: String,
        val speedText: String,
        val className: String,
        val lessonName: String,
        val teacherName: String,
        val chapterName: String,
        val classId: Int,
        val lessonId: Int,
        val orderId: Int?,
        val batchId: String,
        val durationSeconds: Int,
        val source: Int,
        val mediaType: String,
        val coverUrl: String,
    )
}
