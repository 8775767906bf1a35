/*
 * Wraps the CC replay SDK singletons for one viewer, covering online replay (login through
 * DWLiveReplay, then startPlayback) and offline replay from a local path through
 * DWLiveLocalReplay. The isLocal flag is set only by enterLocalReplay and cleared only by destroy,
 * and it picks which singleton each playback, speed and position call goes to. SDK events arrive
 * on three private listener objects, which copy quality and line lists into local state and
 * forward events to the caller listeners registered through the setters. A caller sets listeners,
 * enters a replay, starts playback when online, creates a doc manager once doc info is ready, and
 * finally calls destroy.
 */
package com.zenvitix.phone.live

import android.content.Context
import android.util.Log
import com.bokecc.doc.docsdk.core.IDocManager
import com.bokecc.doc.docsdk.core.IDocManagerListener
import com.bokecc.doc.docsdk.core.impl.DocManagerFactory
import com.bokecc.sdk.mobile.live.BaseCallback
import com.bokecc.sdk.mobile.live.Exception.DWLiveException
import com.bokecc.sdk.mobile.live.ReplayPlayerListener
import com.bokecc.sdk.mobile.live.doc.IDocClient
import com.bokecc.sdk.mobile.live.pojo.Marquee
import com.bokecc.sdk.mobile.live.pojo.RoomInfo
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo
import com.bokecc.sdk.mobile.live.replay.DWLiveLocalReplay
import com.bokecc.sdk.mobile.live.replay.DWLiveLocalReplayListener
import com.bokecc.sdk.mobile.live.replay.DWLiveReplay
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayListener
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayLoginListener
import com.bokecc.sdk.mobile.live.replay.ReplayChangeSourceListener
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLineInfo
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQualityinfo
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView
import com.bokecc.stream.ali.CCBasePlayer
import java.util.TreeSet

/**
 * 观看端 CC 回放（在线 / 离线）：登录、进回放后的 [IDocManager]、播放图层监听 与画质线路列表。
 */
class CCLiveReplaySession {

    /**
     * Called from the online onLogin callback or from the local onInfo callback, with an empty
     * TemplateInfo when the SDK passes null.
     */
    interface LoginSuccessListener {
        fun onLoginSuccess(info: TemplateInfo)
    }

    /**
     * The code is -1 whenever the failure came from an SDK exception rather than a login failure
     * code.
     */
    interface LoginErrorListener {
        fun onLoginError(code: Int, message: String)
    }

    interface MediaViewListener {
        fun onReplayMediaView(hdMediaView: HDMediaView)
    }

    /**
     * Fired right after the SDK start call returns, not when the media view has been prepared.
     */
    interface PlaybackListener {
        fun onPlaybackReady()
    }

    /**
     * The flag is isPlaying() read at callback time, not the player status the SDK reported.
     */
    interface PlaybackStateListener {
        fun onPlaybackStateChanged(isPlaying: Boolean)
    }

    /**
     * All listener fields stay set until destroy nulls them, so each setter only replaces the
     * previous holder.
     */
    private var loginSuccessListener: LoginSuccessListener? = null
    private var loginErrorListener: LoginErrorListener? = null
    private var mediaViewListener: MediaViewListener? = null
    private var playbackListener: PlaybackListener? = null
    private var playbackStateListener: PlaybackStateListener? = null
    /**
     * Receives whether switching can be offered, which is false in local mode or with fewer than
     * two qualities.
     */
    private var qualityListListener: ((Boolean) -> Unit)? = null
    private var lineListListener: ((Boolean) -> Unit)? = null
    private val qualityList = mutableListOf<ReplayQualityinfo>()
    /**
     * Holds the SDK quality value, not a position in qualityList; 0 means unknown or not yet
     * reported.
     */
    private var currentQualityValue: Int = 0
    private val lineList = mutableListOf<ReplayLineInfo>()
    /**
     * Index into lineList, taken as given from the SDK line callback or a successful changeLine.
     */
    private var currentLineIndex: Int = 0
    private var isLocal = false

    /**
     * Stores the callbacks, clears quality and line state left from an earlier room, then starts
     * an asynchronous login whose outcome arrives on the anonymous login listener. Playback does
     * not begin here; startPlayback has to follow a successful login.
     */
    fun enterReplay(
        context: Context,
        roomId: String,
        recordId: String,
        accountUserId: String,
        viewerName: String,
        viewerToken: String,
        onSuccess: LoginSuccessListener,
        onError: LoginErrorListener,
    ) {
        loginSuccessListener = onSuccess
        loginErrorListener = onError
        CCLiveSdkInitializer.ensureInitialized(context)
        qualityList.clear()
        currentQualityValue = 0
        lineList.clear()
        currentLineIndex = 0
        val loginInfo = ReplayLoginInfo().apply {
            setUserId(accountUserId)
            setRoomId(roomId)
            setRecordId(recordId)
            setViewerName(viewerName)
            setViewerToken(viewerToken)
        }
        Log.i(TAG, "startLogin roomId=$roomId recordId=$recordId")
        DWLiveReplay.getInstance().startLogin(loginInfo, object : DWLiveReplayLoginListener {
            override fun onLogin(info: TemplateInfo?, marquee: Marquee?) {
                // The marquee argument is ignored.
                loginSuccessListener?.onLoginSuccess(info ?: TemplateInfo())
            }

            override fun onLoginFailed(code: Int, msg: String) {
                Log.e(TAG, "onLoginFailed code=$code msg=$msg")
                loginErrorListener?.onLoginError(code, msg)
            }

            override fun onException(e: DWLiveException?) {
                Log.e(TAG, "onException", e)
                // A null exception or message falls back to a fixed error text.
                loginErrorListener?.onLoginError(-1, e?.message ?: "进回放异常")
            }
        })
    }

    /**
     * 进入离线回放：直接从本地路径播放
     * @param playPath 本地磁盘路径（device path）
     */
    fun enterLocalReplay(
        context: Context,
        playPath: String,
        onSuccess: LoginSuccessListener,
        onError: LoginErrorListener,
    ) {
        // There is no login step: success is reported later by localReplayListener.onInfo, so the
        // callbacks must be stored before start is called.
        loginSuccessListener = onSuccess
        loginErrorListener = onError
        CCLiveSdkInitializer.ensureInitialized(context)
        Log.i(TAG, "enterLocalReplay playPath=$playPath")
        qualityList.clear()
        currentQualityValue = 0
        lineList.clear()
        currentLineIndex = 0
        DWLiveLocalReplay.getInstance().apply {
            // The local SDK gets the local event listener and the same player listener used for
            // online playback.
            setReplayParams(localReplayListener, playPath)
            setReplayPlayerListener(replayPlayerListener)
            start(context.applicationContext)
        }
        // isLocal is set only after start, so a throw from start leaves the session in online
        // mode.
        isLocal = true
        // Reaches only a playback listener that was set before this call.
        playbackListener?.onPlaybackReady()
    }

    /**
     * The isLocal argument is independent of the session flag. Returns null when the chosen
     * singleton is null, when its doc URL info is not yet available, or when the factory throws;
     * in that last case both SDKs have their doc listener cleared before null is returned, so a
     * caller can simply retry later.
     */
    fun createDocManager(context: Context, listener: IDocManagerListener, isLocal: Boolean): IDocManager? {
        val docClient = (if (isLocal) DWLiveLocalReplay.getInstance() else DWLiveReplay.getInstance()) as IDocClient?
        docClient ?: return null
        if (!isDocInfoReady(isLocal)) {
            Log.i(TAG, "文档信息尚未就绪，跳过本次文档管理器创建 isLocal=$isLocal")
            return null
        }
        return try {
            DocManagerFactory().create(context, listener, docClient)
        } catch (e: Exception) {
            Log.e(TAG, "createDocManager failed isLocal=$isLocal", e)
            clearDocListener()
            null
        }
    }

    /**
     * Each SDK is cleared in its own try block so a failure on one still lets the other be
     * cleared; all throwables are swallowed.
     */
    fun clearDocListener() {
        try {
            DWLiveLocalReplay.getInstance()?.setDocListener(null)
        } catch (_: Throwable) {
        }
        try {
            DWLiveReplay.getInstance()?.setDocListener(null)
        } catch (_: Throwable) {
        }
    }

    /**
     * Ready means the client reports non-null docUrlInfo; any throwable, including a failed cast
     * to IDocClient, yields false.
     */
    fun isDocInfoReady(isLocal: Boolean): Boolean {
        val docClient: Any? = if (isLocal) DWLiveLocalReplay.getInstance() else DWLiveReplay.getInstance()
        docClient ?: return false
        return try {
            (docClient as IDocClient).docUrlInfo != null
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * A null manager is a no-op, and release failures are logged instead of thrown.
     */
    fun releaseDocManager(manager: IDocManager?) {
        if (manager == null) return
        try {
            manager.release()
        } catch (e: Exception) {
            Log.e(TAG, "releaseDocManager failed", e)
        }
    }

    fun setMediaViewListener(listener: MediaViewListener?) {
        mediaViewListener = listener
    }

    fun setPlaybackListener(listener: PlaybackListener?) {
        playbackListener = listener
    }

    /**
     * Converts seconds to milliseconds, for example 90 becomes 90000; zero or negative values are
     * ignored. Only the online SDK receives the position, whatever the mode.
     */
    fun setLastPosition(positionSeconds: Int) {
        if (positionSeconds <= 0) return
        val positionMs = positionSeconds.toLong() * 1000L
        Log.i(TAG, "setLastPosition seconds=$positionSeconds ms=$positionMs")
        DWLiveReplay.getInstance()?.setLastPosition(positionMs)
    }

    /**
     * Online only: registers the event and player listeners, then starts. If the singleton is
     * null, nothing runs, including the ready callback.
     */
    fun startPlayback(context: Context) {
        DWLiveReplay.getInstance()?.apply {
            setReplayListener(replayListener)
            setReplayPlayerListener(replayPlayerListener)
            start(context.applicationContext)
            playbackListener?.onPlaybackReady()
        }
    }

    fun setPlaybackStateListener(listener: PlaybackStateListener?) {
        playbackStateListener = listener
    }

    fun setQualityListListener(listener: ((Boolean) -> Unit)?) {
        qualityListListener = listener
    }

    /**
     * Seconds become milliseconds in Int arithmetic, for example 75 becomes 75000, then the
     * mode-aware seekTo applies.
     */
    fun seekToPage(timeSeconds: Int) {
        seekTo(timeSeconds * 1000)
    }

    fun reloadPageData() = Unit

    /**
     * Skipped in local mode; the outcome is only logged.
     */
    fun reloadPageChange() {
        if (isLocal) return
        DWLiveReplay.getInstance()?.reloadPageChange(object : BaseCallback<String> {
            override fun onError(value: String?) {
                Log.e(TAG, "reloadPageChange onError $value")
            }

            override fun onSuccess(value: String?) {
                Log.i(TAG, "reloadPageChange onSuccess $value")
            }
        })
    }

    /**
     * Each getter in this group returns 0 or false when the selected singleton is null.
     */
    fun getCurrentPosition(): Long {
        return if (isLocal) DWLiveLocalReplay.getInstance()?.getCurrentPosition() ?: 0L
        else DWLiveReplay.getInstance()?.getCurrentPosition() ?: 0L
    }

    fun getDuration(): Long {
        return if (isLocal) DWLiveLocalReplay.getInstance()?.getDuration() ?: 0L
        else DWLiveReplay.getInstance()?.getDuration() ?: 0L
    }

    fun isPlaying(): Boolean {
        return if (isLocal) DWLiveLocalReplay.getInstance()?.isPlaying() ?: false
        else DWLiveReplay.getInstance()?.isPlaying() ?: false
    }

    fun pause() {
        if (isLocal) DWLiveLocalReplay.getInstance()?.pause()
        else DWLiveReplay.getInstance()?.pause()
    }

    /**
     * Local mode restarts through retryReplay at the current position instead of calling resume;
     * online mode resumes directly.
     */
    fun resume() {
        if (isLocal) {
            val pos = DWLiveLocalReplay.getInstance()?.getCurrentPosition() ?: 0L
            DWLiveLocalReplay.getInstance()?.retryReplay(pos)
        } else {
            DWLiveReplay.getInstance()?.resume()
        }
    }

    /**
     * Takes milliseconds.
     */
    fun seekTo(positionMs: Int) {
        if (isLocal) DWLiveLocalReplay.getInstance()?.seekTo(positionMs)
        else DWLiveReplay.getInstance()?.seekTo(positionMs)
    }

    fun setSpeed(rate: Float) {
        if (isLocal) DWLiveLocalReplay.getInstance()?.setSpeed(rate)
        else DWLiveReplay.getInstance()?.setSpeed(rate)
    }

    /**
     * Returns a copy, so later SDK updates to the list do not change what the caller holds.
     */
    fun getQualityList(): List<ReplayQualityinfo> = qualityList.toList()

    fun getCurrentQuality(): Int = currentQualityValue

    /**
     * True only online and with at least two qualities, for example three reported qualities give
     * true and one gives false.
     */
    fun isQualitySwitchAvailable(): Boolean = !isLocal && qualityList.size > 1

    /**
     * Local mode reports false at once. Online, currentQualityValue changes only when the SDK
     * reports code 0; if the singleton is null, onResult is never called.
     */
    fun changeQuality(quality: Int, onResult: (Boolean) -> Unit) {
        if (isLocal) { onResult(false); return }
        DWLiveReplay.getInstance()?.changeQuality(quality, object : ReplayChangeSourceListener {
            override fun onChange(code: Int) {
                Log.i(TAG, "changeQuality onChange code=$code quality=$quality")
                if (code == 0) {
                    currentQualityValue = quality
                    onResult(true)
                } else {
                    onResult(false)
                }
            }
        })
    }

    fun getLineList(): List<ReplayLineInfo> = lineList.toList()

    fun getCurrentLineIndex(): Int = currentLineIndex

    fun isLineSwitchAvailable(): Boolean = !isLocal && lineList.size > 1

    fun setLineListListener(listener: ((Boolean) -> Unit)?) {
        lineListListener = listener
    }

    /**
     * Out-of-range indexes fail without reaching the SDK, for example index 2 with two lines. As
     * with quality, the stored index changes only on code 0, and a null singleton means no result
     * is delivered.
     */
    fun changeLine(index: Int, onResult: (Boolean) -> Unit) {
        if (isLocal || index < 0 || index >= lineList.size) { onResult(false); return }
        DWLiveReplay.getInstance()?.changeLine(index, object : ReplayChangeSourceListener {
            override fun onChange(code: Int) {
                Log.i(TAG, "changeLine onChange code=$code index=$index")
                if (code == 0) {
                    currentLineIndex = index
                    onResult(true)
                } else {
                    onResult(false)
                }
            }
        })
    }

    /**
     * The local SDK is destroyed while the online one is only paused, with exceptions swallowed.
     * Afterwards the flag, all listeners and the line state are reset; the quality list and value
     * stay until the next enter call clears them.
     */
    fun destroy() {
        try {
            if (isLocal) DWLiveLocalReplay.getInstance()?.onDestroy()
            else DWLiveReplay.getInstance()?.pause()
        } catch (_: Exception) {
        }
        isLocal = false
        qualityListListener = null
        lineListListener = null
        playbackStateListener = null
        lineList.clear()
        currentLineIndex = 0
        mediaViewListener = null
        playbackListener = null
        loginSuccessListener = null
        loginErrorListener = null
    }

    /**
     * Online events: page events are only logged, while quality and line callbacks refresh local
     * state and notify the list listeners.
     */
    private val replayListener = object : DWLiveReplayListener {
        override fun onPlayBackStreamViewPrepared(hdMediaView: HDMediaView) {
            Log.i(TAG, "onPlayBackStreamViewPrepared ready")
            mediaViewListener?.onReplayMediaView(hdMediaView)
        }

        override fun onPageInfoList(result: ArrayList<ReplayPageInfo>?) {
            Log.i(TAG, "onPageInfoList(deprecated) size=${result?.size}")
        }

        override fun onPageChange(
            docId: String?,
            fromDocId: String?,
            source: Int,
            event: Int,
            pageNum: Int,
            docTotalPage: Int,
        ) {
            Log.i(TAG, "onPageChange docId=$docId pageNum=$pageNum total=$docTotalPage")
        }

        override fun onInitFinished() {
            Log.i(TAG, "onInitFinished")
        }

        override fun onException(e: DWLiveException?) {
            Log.e(TAG, "onException", e)
        }

        // Replaces the stored list, takes the current quality value or 0 when it is absent, then
        // reports availability using the new list.
        override fun onHDReceivedVideoQuality(
            videoQualityList: List<ReplayQualityinfo>?,
            currentVideoQuality: ReplayQualityinfo?
        ) {
            Log.i(TAG, "onHDReceivedVideoQuality size=${videoQualityList?.size} current=${currentVideoQuality?.quality}")
            qualityList.clear()
            videoQualityList?.let { qualityList.addAll(it) }
            currentQualityValue = currentVideoQuality?.quality ?: 0
            qualityListListener?.invoke(isQualitySwitchAvailable())
        }

        // The reported current line is stored without checking it against the new list size.
        override fun onHDReceivedVideoAudioLines(
            lines: List<ReplayLineInfo>?,
            currentVideoOrAudioLine: Int
        ) {
            Log.i(TAG, "onHDReceivedVideoAudioLines size=${lines?.size} current=$currentVideoOrAudioLine lines=${lines?.map { it.line }?.joinToString(",")}")
            lineList.clear()
            lines?.let { lineList.addAll(it) }
            currentLineIndex = currentVideoOrAudioLine
            lineListListener?.invoke(isLineSwitchAvailable())
        }
    }

    /**
     * In local mode onInfo plays the role of login success and exceptions the role of login
     * failure; chat, broadcast and Q&A messages are ignored.
     */
    private val localReplayListener = object : DWLiveLocalReplayListener {
        override fun onPageInfoList(result: ArrayList<ReplayPageInfo>?) {
            Log.i(TAG, "local onPageInfoList(deprecated) size=${result?.size}")
        }

        override fun onPageChange(pageId: String?, fromPageId: String?, source: Int, event: Int) {
            Log.i(TAG, "local onPageChange pageId=$pageId source=$source event=$event")
        }

        override fun onChatMessage(chatsLinkedTreeSet: TreeSet<ReplayChatMsg>?) {}

        override fun onInfo(info: TemplateInfo?, roomInfo: RoomInfo?) {
            Log.i(TAG, "local onInfo ready")
            loginSuccessListener?.onLoginSuccess(info ?: TemplateInfo())
        }

        override fun onException(e: DWLiveException?) {
            Log.e(TAG, "local onException", e)
            loginErrorListener?.onLoginError(-1, e?.message ?: "离线回放异常")
        }

        override fun onInitFinished() {
            Log.i(TAG, "local onInitFinished")
        }

        override fun onBroadCastMessage(roomMessages: ArrayList<ReplayBroadCastMsg>?) {}

        override fun onQuestionAnswer(questionMsgs: TreeSet<ReplayQAMsg>?) {}

        override fun onPlayBackStreamViewPrepared(hdMediaView: HDMediaView) {
            Log.i(TAG, "local onPlayBackStreamViewPrepared ready")
            mediaViewListener?.onReplayMediaView(hdMediaView)
        }
    }

    /**
     * Shared by both modes; player errors are only logged, and the state flag comes from
     * isPlaying(), which follows isLocal.
     */
    private val replayPlayerListener = object : ReplayPlayerListener {
        override fun onError(error: CCBasePlayer.CCPlayerError?, e: DWLiveException?) {
            Log.e(TAG, "player onError $error", e)
        }

        override fun onPlayStateChange(status: CCBasePlayer.CCPlayerStatus?) {
            Log.i(TAG, "onPlayStateChange $status")
            playbackStateListener?.onPlaybackStateChanged(isPlaying())
        }
    }

    companion object {
        private const val TAG = "CCLiveReplaySession"

        /**
         * One lazily created instance per process, so every caller shares its listeners, flag and
         * lists; Kotlin lazy is synchronized by default.
         */
        @JvmStatic
        val instance: CCLiveReplaySession by lazy { CCLiveReplaySession() }
    }
}
