/*
 * Wraps the DWLive SDK as one shared session that logs a viewer into a room, starts playback and
 * turns SDK callbacks into state the UI can read at any time. start stores the login callbacks and
 * calls startLogin. startPlayback then registers the internal listener and starts the stream. From
 * then on, chat, mute, announcement, line and user-count events update cached fields and go to
 * whichever listeners are set. Chat messages are held in a list plus an id set so repeats are
 * dropped, and a chat listener set late gets the cached state replayed. destroy stops playback and
 * drops listeners and chat state.
 */
package com.zenvitix.phone.live

import android.content.Context
import android.util.Log
import com.bokecc.sdk.mobile.live.DWLive
import com.bokecc.sdk.mobile.live.DWLiveListener
import com.bokecc.sdk.mobile.live.DWLiveLoginListener
import com.bokecc.sdk.mobile.live.Exception.DWLiveException
import com.bokecc.sdk.mobile.live.listener.LiveChangeSourceListener
import com.bokecc.sdk.mobile.live.pojo.Answer
import com.bokecc.sdk.mobile.live.pojo.BroadCastAction
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg
import com.bokecc.sdk.mobile.live.pojo.ChatMessage
import com.bokecc.sdk.mobile.live.pojo.LiveLineInfo
import com.bokecc.sdk.mobile.live.pojo.LoginInfo
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo
import com.bokecc.sdk.mobile.live.pojo.PracticeRankInfo
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo
import com.bokecc.sdk.mobile.live.pojo.PublishInfo
import com.bokecc.sdk.mobile.live.pojo.Question
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo
import com.bokecc.sdk.mobile.live.pojo.RoomInfo
import com.bokecc.sdk.mobile.live.pojo.SettingInfo
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo
import com.bokecc.sdk.mobile.live.pojo.Viewer
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView
import org.json.JSONObject

class CCLiveRoomSession {
    fun interface MediaViewListener {
        fun onLiveMediaView(hdMediaView: HDMediaView)
    }

    fun interface LoginSuccessListener {
        fun onLoginSuccess(info: TemplateInfo, viewer: Viewer?, roomInfo: RoomInfo)
    }

    fun interface LoginErrorListener {
        fun onLoginError(code: Int, message: String)
    }

    companion object {
        private const val TAG = "CCLiveRoomSession"

        /**
         * Created on the first getInstance call; Kotlin's lazy is synchronized by default, so
         * concurrent first calls still share one instance.
         */
        private val instanceHolder: CCLiveRoomSession by lazy { CCLiveRoomSession() }

        @JvmStatic
        fun getInstance(): CCLiveRoomSession = instanceHolder
    }

    private var loginSuccessListener: LoginSuccessListener? = null
    private var loginErrorListener: LoginErrorListener? = null
    private var viewer: Viewer? = null
    private var viewerNameListener: ((String) -> Unit)? = null
    private var chatListener: LiveChatListener? = null
    /**
     * Replaced as a whole on each lines callback; getLineList hands out a copy so callers can't
     * change it.
     */
    private val lineList = mutableListOf<LiveLineInfo>()
    /**
     * Kept in step with chatMessageIds: an id enters the set only together with its message, and
     * onBanDeleteChat removes both.
     */
    private val chatMessages = mutableListOf<LiveChatMessage>()
    private val chatMessageIds = mutableSetOf<String>()
    /**
     * Mute and announcement values are cached so setChatListener can replay them to a listener
     * attached after the events arrived.
     */
    private var currentMuted = false
    private var currentMutedMessage: String? = null
    private var currentAnnouncement: String = ""
    private var currentAnnouncementHasMore: Boolean = false
    private var userCount = 0

    /**
     * Set in start before login; used here only in log lines comparing chat user names and for
     * viewer-name listeners.
     */
    var ownViewerName: String = ""
        private set

    private var mediaViewListener: MediaViewListener? = null
    /**
     * Taken from the SDK's lines callback and updated after a changeLine that reports success.
     */
    var currentLineIndex: Int = 0
        private set

    private var userCountListener: ((Int) -> Unit)? = null

    val currentUserCount: Int
        get() = userCount

    /**
     * Empty until a login stores a viewer with an id.
     */
    val viewerId: String
        get() = viewer?.id.orEmpty()

    /**
     * Handed to the SDK only in startPlayback, so none of these callbacks fire before that; many
     * handlers below do nothing with their events.
     */
    private val dwLiveListener = object : DWLiveListener {
        override fun onLiveStatus(status: DWLive.PlayStatus) {
            Log.i(TAG, "onLiveStatus $status")
        }

        override fun onStreamStart() {
            Log.i(TAG, "onStreamStart")
        }

        override fun onStreamEnd(isNormal: Boolean) {
            Log.i(TAG, "onStreamEnd isNormal=$isNormal")
        }

        override fun onHistoryChatMessage(messages: ArrayList<ChatMessage>?) {
            messages?.forEach { chatMessage ->
                Log.i(
                    TAG,
                    "chatHistory userId=${chatMessage.userId} userName=${chatMessage.userName} ownViewerName=$ownViewerName own=${chatMessage.userName == ownViewerName}"
                )
            }
            // Converts each message, drops those fromChatMessage maps to null, then keeps only
            // those appendChatMessage accepts. For example, a resent batch of 5 where 3 are
            // already stored yields a 2-item list.
            val items = messages
                ?.mapNotNull { LiveChatMessage.fromChatMessage(it) }
                .orEmpty()
                .filter(::appendChatMessage)
            // An empty result isn't forwarded, so listeners never see a blank history.
            if (items.isNotEmpty()) {
                chatListener?.onHistory(items)
            }
        }

        override fun onPublicChatMessage(message: ChatMessage?) {
            val item = message?.let { LiveChatMessage.fromChatMessage(it) }
            if (item != null) {
                Log.i(
                    TAG,
                    "chatPublic userId=${item.userId} userName=${item.userName} ownViewerName=$ownViewerName own=${item.userName == ownViewerName}"
                )
                if (appendChatMessage(item)) {
                    chatListener?.onRealtime(item)
                }
            }
        }

        // Follows the same store-then-forward path as public messages, with true passed to the
        // conversion.
        override fun onSilenceUserChatMessage(message: ChatMessage?) {
            message?.let { LiveChatMessage.fromChatMessage(it, true) }?.also {
                if (appendChatMessage(it)) {
                    chatListener?.onRealtime(it)
                }
            }
        }

        // Ban and unban ignore the uid and flip the session-wide mute flag; the message is cleared
        // because these callbacks carry none.
        override fun onBanChat(uid: Int) {
            currentMuted = true
            currentMutedMessage = null
            chatListener?.onMuted(true, null)
        }

        override fun onUnBanChat(uid: Int) {
            currentMuted = false
            currentMutedMessage = null
            chatListener?.onMuted(false, null)
        }

        override fun onBanDeleteChat(uid: String) {
            // Local removal is skipped for an empty uid or the viewer's own id. Otherwise every
            // cached message from that user goes, and so do their ids, so the same ids would be
            // accepted again later.
            if (uid.isNotEmpty() && uid != viewerId) {
                val removedIds = chatMessages
                    .filter { it.userId == uid }
                    .map { it.id }
                chatMessages.removeAll { it.userId == uid }
                chatMessageIds.removeAll(removedIds)
            }
            // The listener is told in every case, including the ones where nothing was removed
            // locally.
            chatListener?.onDeleteUserMessages(uid)
        }

        // Received and self-sent private messages share the same conversion and duplicate check as
        // public ones.
        override fun onPrivateChat(chat: PrivateChatInfo?) {
            val item = fromPrivateChat(chat)
            if (appendChatMessage(item)) {
                chatListener?.onRealtime(item)
            }
        }

        override fun onPrivateChatSelf(chat: PrivateChatInfo?) {
            val item = fromPrivateChat(chat)
            if (appendChatMessage(item)) {
                chatListener?.onRealtime(item)
            }
        }

        // Each announcement replaces the previous one, which is what setChatListener replays.
        override fun onAnnouncement(hasMore: Boolean, content: String) {
            currentAnnouncement = content
            currentAnnouncementHasMore = hasMore
            chatListener?.onAnnouncement(content, hasMore)
        }

        override fun onException(e: DWLiveException?) {
            Log.e(TAG, "onException", e)
        }

        // The view isn't cached, so only a listener already set at this moment receives it.
        override fun onLiveStreamViewPrepared(hdMediaView: HDMediaView) {
            Log.i(TAG, "onLiveStreamViewPrepared ready")
            mediaViewListener?.onLiveMediaView(hdMediaView)
        }

        override fun onHDReceivedVideoAudioLines(lineInfos: List<LiveLineInfo>?, currentLine: Int) {
            Log.i(TAG, "onHDReceivedVideoAudioLines size=${lineInfos?.size} current=$currentLine lines=${lineInfos?.joinToString(",") { "[line=${it.line}]" } ?: "null"}")
            // The list is cleared rather than merged; a null list leaves it empty while
            // currentLineIndex still takes the reported value.
            lineList.clear()
            if (lineInfos != null) {
                lineList.addAll(lineInfos)
            }
            currentLineIndex = currentLine
        }

        // Cached first so currentUserCount matches what the listener was just given.
        override fun onUserCountMessage(count: Int) {
            userCount = count
            userCountListener?.invoke(count)
        }

        override fun onNotification(msg: String) {
        }

        override fun onKickOut(code: Int) {
        }

        override fun onBanStream(reason: String) {
        }

        override fun onUnbanStream() {
        }

        override fun onQuestion(question: Question?) {
        }

        override fun onAnswer(answer: Answer?) {
        }

        override fun onHistoryQuestionAnswer(questions: List<Question>?, answers: List<Answer>?) {
        }

        override fun onHistoryBroadcastMsg(messages: ArrayList<BroadCastMsg>?) {
        }

        override fun onBroadcastMsg(msg: BroadCastMsg?) {
        }

        override fun onBroadcastMsgAction(action: BroadCastAction?) {
        }

        override fun onChatMessageStatus(status: String) {
        }

        override fun onVoteStart(poolId: Int, poolCount: Int) {
        }

        override fun onVoteStop() {
        }

        override fun onVoteResult(result: JSONObject?) {
        }

        override fun onPracticePublish(info: PracticeInfo?) {
        }

        override fun onPracticeStop(practiceId: String) {
        }

        override fun onPracticeClose(practiceId: String) {
        }

        override fun onPracticRanking(info: PracticeRankInfo?) {
        }

        override fun onPracticeSubmitResult(result: PracticeSubmitResultInfo?) {
        }

        override fun onPracticStatis(info: PracticeStatisInfo?) {
        }

        override fun onQuestionnairePublish(info: QuestionnaireInfo?) {
        }

        override fun onExeternalQuestionnairePublish(questionnaireId: String, url: String) {
        }

        override fun onQuestionnaireStop(questionnaireId: String) {
        }

        override fun onPublishQuestion(questionId: String) {
        }

        override fun onQuestionnaireStatis(info: QuestionnaireStatisInfo?) {
        }

        override fun onStartLottery(lotteryId: String) {
        }

        override fun onStopLottery(lotteryId: String) {
        }

        override fun onLotteryResult(
            isJoin: Boolean,
            lotteryId: String,
            receiverName: String,
            receiverAvatar: String
        ) {
        }

        override fun onRollCall(rollCallTime: Int) {
        }

        override fun onRoomSettingInfo(info: SettingInfo) {
        }

        override fun onPrizeSend(prize: Int, name: String, avatar: String) {
        }

        override fun onInitFinished() {
        }

        override fun onInformation(info: String) {
        }

        override fun onCustomMessage(message: String) {
        }
    }

    fun setUserCountListener(listener: ((Int) -> Unit)?) {
        userCountListener = listener
    }

    fun setMediaViewListener(listener: MediaViewListener?) {
        mediaViewListener = listener
    }

    /**
     * Replays cached history, then mute, then announcement, so a screen attached after those
     * events still shows them. Passing null only detaches. The toList copy keeps later appends
     * from changing the list already handed over.
     */
    fun setChatListener(listener: LiveChatListener?) {
        chatListener = listener
        listener ?: return
        if (chatMessages.isNotEmpty()) {
            listener.onHistory(chatMessages.toList())
        }
        if (currentMuted) {
            listener.onMuted(true, currentMutedMessage)
        }
        if (currentAnnouncement.isNotEmpty()) {
            listener.onAnnouncement(currentAnnouncement, currentAnnouncementHasMore)
        }
    }

    /**
     * If start already set a name, the new listener gets it at once.
     */
    fun setViewerNameListener(listener: ((String) -> Unit)?) {
        viewerNameListener = listener
        if (listener != null && ownViewerName.isNotEmpty()) {
            listener(ownViewerName)
        }
    }

    fun sendPublicMessage(content: String) {
        DWLive.getInstance().sendPublicChatMsg(content)
    }

    /**
     * The id set's add result is the duplicate test: a second message with the same id returns
     * false and isn't stored. Callers forward a message only when this returns true.
     */
    private fun appendChatMessage(message: LiveChatMessage): Boolean {
        if (!chatMessageIds.add(message.id)) {
            return false
        }
        chatMessages.add(message)
        return true
    }

    /**
     * Resets exactly the state setChatListener replays.
     */
    private fun clearChatState() {
        chatMessages.clear()
        chatMessageIds.clear()
        currentMuted = false
        currentMutedMessage = null
        currentAnnouncement = ""
        currentAnnouncementHasMore = false
    }

    /**
     * Builds a message from possibly null private chat info, defaulting missing fields to empty
     * strings. The content is trimmed, and an empty or missing sender name becomes a fixed
     * placeholder.
     */
    private fun fromPrivateChat(chat: PrivateChatInfo?): LiveChatMessage {
        val userId = chat?.fromUserId.orEmpty()
        val userName = chat?.fromUserName?.takeIf { it.isNotEmpty() } ?: "匿名用户"
        val content = chat?.msg?.trim().orEmpty()
        val timestamp = chat?.time
        // Joins time, sender id and trimmed content. For example, time "12:00", user "u1" and
        // content "hi" give "12:00|u1|hi"; with no time the id is empty.
        val messageId = timestamp?.let { "$it|$userId|$content" }.orEmpty()
        return LiveChatMessage(
            id = messageId,
            content = content,
            userId = userId,
            userName = userName,
            avatarURL = chat?.formUserAvatar.orEmpty(),
            role = chat?.fromUserRole.orEmpty(),
            groupId = "",
            time = timestamp ?: ""
        )
    }

    fun getLineList(): List<LiveLineInfo> = lineList.toList()

    fun changeLine(index: Int, onResult: (Boolean) -> Unit) {
        // The index must fall within the list from the last lines callback; otherwise false is
        // reported without calling the SDK.
        if (index < 0 || index >= lineList.size) {
            onResult(false)
            return
        }
        DWLive.getInstance().changeLine(index, object : LiveChangeSourceListener {
            override fun onChange(code: Int) {
                // Only code 0 counts as success and moves currentLineIndex; any other code reports
                // false and keeps the old index.
                if (code == 0) {
                    currentLineIndex = index
                    onResult(true)
                } else {
                    onResult(false)
                }
            }
        })
    }

    fun setAudioMode(enabled: Boolean) {
        // enabled=true → 音频模式，关画画面；enabled=false → 视频模式，开画面
        DWLive.getInstance().setLocalVideoEnable(!enabled)
    }

    /**
     * Performs login only; playback needs a separate startPlayback call.
     */
    fun start(
        context: Context,
        roomId: String,
        accountUserId: String,
        viewerName: String,
        viewerToken: String,
        onSuccess: LoginSuccessListener,
        onError: LoginErrorListener
    ) {
        // Held in fields rather than captured, so destroy can drop them and a login result
        // arriving afterwards reaches no one.
        loginSuccessListener = onSuccess
        loginErrorListener = onError
        // The SDK is initialized before startLogin uses it.
        CCLiveSdkInitializer.ensureInitialized(context)
        ownViewerName = viewerName
        Log.i(TAG, "startLogin roomId=$roomId userId=$accountUserId viewerName=$viewerName")
        // The name is announced to a viewer-name listener before the login result is known.
        viewerNameListener?.invoke(viewerName)
        val loginInfo = LoginInfo().apply {
            this.roomId = roomId
            this.userId = accountUserId
            this.viewerName = viewerName
            this.viewerToken = viewerToken
        }
        DWLive.getInstance().startLogin(loginInfo, object : DWLiveLoginListener {
            override fun onLogin(
                info: TemplateInfo?,
                viewer: Viewer?,
                roomInfo: RoomInfo?,
                publishInfo: PublishInfo?
            ) {
                // Storing the viewer makes viewerId reflect the logged-in user. Null info and
                // roomInfo become new empty objects because LoginSuccessListener takes non-null
                // values.
                this@CCLiveRoomSession.viewer = viewer
                loginSuccessListener?.onLoginSuccess(
                    info ?: TemplateInfo(),
                    viewer,
                    roomInfo ?: RoomInfo()
                )
            }

            // SDK exceptions are reported with code -1 and the exception message, or a fixed
            // fallback text.
            override fun onException(e: DWLiveException?) {
                Log.e(TAG, "onException", e)
                loginErrorListener?.onLoginError(-1, e?.message ?: "进房异常")
            }

            override fun onLoginFailed(code: Int, msg: String) {
                Log.e(TAG, "onLoginFailed code=$code msg=$msg")
                loginErrorListener?.onLoginError(code, msg)
            }
        })
    }

    /**
     * The internal listener is attached only here, so chat, line and user-count state start
     * filling from this call. The application context is used for both steps.
     */
    fun startPlayback(context: Context) {
        DWLive.getInstance()?.apply {
            setDWLivePlayParams(dwLiveListener, context.applicationContext)
            start(context.applicationContext)
        }
    }

    fun stopPlayback() {
        DWLive.getInstance()?.stop()
    }

    fun destroy() {
        // Failures from stop are ignored so the clearing below still runs.
        try {
            DWLive.getInstance()?.stop()
        } catch (e: Exception) {
        }
        // Listeners and chat state are cleared, while lineList, currentLineIndex, userCount,
        // viewer and ownViewerName keep their values.
        chatListener = null
        clearChatState()
        mediaViewListener = null
        userCountListener = null
        viewerNameListener = null
        loginSuccessListener = null
        loginErrorListener = null
    }
}
