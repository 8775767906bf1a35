/*
 * Hosts a live-room player inside a Flutter platform view. It builds a black root holding a video
 * container, a document container, a spinner and a layer of auto-hiding top and bottom bars, then
 * enters the room through the CCLiveRoomSession singleton during construction. The session's media
 * view is placed in the video container. Once entry succeeds, playback starts and a document
 * manager's view fills the document container. When a document exists, one container fills the
 * root and the other floats as a draggable small window, and updateDualLayout rebuilds that
 * arrangement from hasDocument, isDocumentPrimary and isFloatingHidden. Dart drives the view
 * through a per-view MethodChannel and hears back through "onEvent" calls.
 */
package com.zenvitix.phone.live

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bokecc.doc.docsdk.bean.ReplayPageInfo
import com.bokecc.doc.docsdk.core.DocErrorCode
import com.bokecc.doc.docsdk.core.IDocManager
import com.bokecc.doc.docsdk.core.IDocManagerListener
import com.bokecc.doc.docsdk.core.impl.DocManagerFactory
import com.bokecc.sdk.mobile.live.DWLive
import com.bokecc.sdk.mobile.live.doc.IDocClient
import com.zenvitix.phone.R
import com.zenvitix.phone.vod.CCVodPlaybackTrace
import com.zenvitix.phone.vod.PlaybackActivitySignal
import com.zenvitix.phone.vod.PlayerGestureController

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * params is read once, at construction, for the room, viewer, token, title and template values;
 * viewId makes the channel name unique for each view instance.
 */
class CCLiveMediaView(
    context: Context,
    private val params: Map<String, Any?>,
    viewId: Int,
    messenger: BinaryMessenger
) : PlatformView {

    companion object {
        private const val TAG = "CCLiveMediaView"
        /**
         * Also the prefix of the channel name, which becomes
         * "microcoursenf/live_room_view/<viewId>".
         */
        const val VIEW_TYPE = "microcoursenf/live_room_view"
    }

    /**
     * The view handed to Flutter and the parent of every container that is not floating.
     */
    private val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
    private val appContext = context.applicationContext
    /**
     * The original context is kept because activity() must unwrap it to reach an Activity, and the
     * application context never is one.
     */
    private val platformContext = context
    /**
     * Walks the ContextWrapper chain through baseContext and returns the first Activity found, or
     * null once a non-wrapper context is reached.
     */
    private fun activity(): Activity? {
        var c: Context? = platformContext
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private fun getWindowHost(): ViewGroup {
        // A floating container goes into the activity's content view so it can sit over Flutter UI
        // outside this view's bounds; without an activity it falls back to root.
        return activity()?.findViewById<ViewGroup>(android.R.id.content) ?: root
    }
    private val roomId = params["roomId"]?.toString().orEmpty()
    private val viewerName = params["viewerName"]?.toString().orEmpty()
    private val token = params["token"]?.toString().orEmpty()
    private val title = params["title"]?.toString().orEmpty()
    /**
     * A missing or non-numeric value becomes 0, which means no document.
     */
    private val templateType = (params["templateType"] as? Number)?.toInt() ?: 0
    private val channel = MethodChannel(messenger, "${VIEW_TYPE}/$viewId")
    private val videoContainer = FrameLayout(appContext).apply { setBackgroundColor(Color.BLACK) }
    private val docContainer = FrameLayout(appContext).apply { setBackgroundColor(Color.WHITE) }
    private val loadingView = ProgressBar(appContext)
    private var topBar: LinearLayout? = null
    private var bottomBar: LinearLayout? = null
    private var fullscreenButton: ImageButton? = null
    private var lineButton: TextView? = null
    private var swapButton: TextView? = null
    private var userCountView: TextView? = null
    private var audioButton: TextView? = null
    private var isFloatingHidden = false
    /**
     * Only templates 4 and 5 carry a document; nothing in this class reassigns the flag later.
     */
    private var hasDocument = templateType == 4 || templateType == 5
    /**
     * True means the document fills the root and the video floats; false swaps the two.
     */
    private var isDocumentPrimary = true
    private var localDocManager: IDocManager? = null
    /**
     * Raw touch coordinates and container position captured on ACTION_DOWN, used as the baseline
     * for every following ACTION_MOVE.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var floatingLeft = 0
    private var floatingTop = 0
    private var isFullscreen = false
    private var isControlsVisible = true
    private var audioMode = false
    private val controlsLayer = FrameLayout(appContext)
    private val optionPanel = LiveOptionPanel(controlsLayer) { scheduleAutoHide() }
    /**
     * Lazy, and forced in setupLayout only after controlsLayer is attached to root; the host
     * reports fixed values and no-op seeks because a live stream has no timeline, so the only
     * active gesture is a tap that toggles the bars.
     */
    private val gestureController by lazy {
        PlayerGestureController(controlsLayer, root, object : PlayerGestureController.Host {
            override val gestureEnabled: Boolean get() = true
            override val gesturePlaying: Boolean get() = false
            override val gestureSpeed: Float get() = 2f
            override val gestureDurationMs: Long get() = 0L
            override val gesturePositionMs: Long get() = 0L
            override fun onGestureQuickSeek(deltaMs: Long) = Unit
            override fun onGestureSeekTo(positionMs: Long) = Unit
            override fun onGestureTap() { toggleControls() }
        })
    }
    private val floatingCloseButton = TextView(appContext)
    private val audioModeOverlay = TextView(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val autoHideRunnable = Runnable { hideControls() }
    /**
     * Reposts itself every second whether or not the condition holds, so it keeps running until
     * dispose() removes it.
     */
    private val playbackHeartbeatRunnable = object : Runnable {
        override fun run() {
            if (root.isShown && CCVodPlaybackTrace.isForeground) {
                PlaybackActivitySignal.markLive()
            }
            mainHandler.postDelayed(this, 1_000L)
        }
    }
    override fun getView(): View = root

    /**
     * Layout comes first so the containers exist before any session callback arrives, and the
     * handler is set before entering the room so Dart calls are served from the start.
     */
    init {
        setupLayout()
        channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
        enterRoom()
        mainHandler.postDelayed(playbackHeartbeatRunnable, 1_000L)
    }

    private fun setupLayout() {
        // The listener only consumes touches while this container is the visible floating window;
        // see handleFloatingTouch.
        videoContainer.setOnTouchListener { _, event -> handleFloatingTouch(videoContainer, event) }
        root.addView(videoContainer, FrameLayout.LayoutParams(-1, -1))
        docContainer.setOnTouchListener { _, event -> handleFloatingTouch(docContainer, event) }
        root.addView(docContainer, FrameLayout.LayoutParams(-1, -1))
        loadingView.isIndeterminate = true
        root.addView(loadingView, FrameLayout.LayoutParams(dp(40), dp(40)).apply {
            gravity = Gravity.CENTER
        })
        loadingView.visibility = View.GONE
        audioModeOverlay.apply {
            text = "当前为音频模式"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
        }
        // The overlay lives inside videoContainer so it moves with the video when the two swap or
        // float.
        videoContainer.addView(audioModeOverlay, FrameLayout.LayoutParams(-1, -1))
        root.addView(controlsLayer, FrameLayout.LayoutParams(-1, -1))
        // Reading the property runs the lazy initializer at this point, after controlsLayer is in
        // place.
        gestureController
        topBar = LinearLayout(appContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = barGradient()
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        topBar?.addView(ImageButton(appContext).apply {
            setImageResource(R.drawable.iv_back_white)
            setBackgroundColor(Color.TRANSPARENT)
            setColorFilter(Color.WHITE)
            setOnClickListener { handleBack() }
        }, LinearLayout.LayoutParams(dp(32), dp(32)))
        Log.i(TAG, "标题参数 title=$title viewerName=$viewerName roomId=$roomId")
        val titleView = TextView(appContext).apply {
            // Falls back from title to viewerName to a default label when each is blank.
            text = title.ifBlank { viewerName.ifBlank { "直播间" } }
            setTextColor(Color.WHITE)
            textSize = 15f
            maxLines = 1
        }
        topBar?.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        // 观看人数
        val countWrapper = LinearLayout(appContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT throughout this class.
        topBar?.addView(countWrapper, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(6) })
        countWrapper.addView(ImageButton(appContext).apply {
            setImageResource(R.drawable.ic_online_person)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            // Disabled so the icon is decorative and takes no clicks.
            isEnabled = false
        }, LinearLayout.LayoutParams(dp(16), dp(16)))
        val countView = TextView(appContext).apply {
            text = "--"
            setTextColor(Color.WHITE)
            textSize = 12f
        }
        // Kept so the session's user-count listener can update the text.
        userCountView = countView
        countWrapper.addView(countView, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(3) })
        controlsLayer.addView(topBar, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        bottomBar = LinearLayout(appContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = barGradient()
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        lineButton = TextView(appContext).apply {
            text = "线路"
            setTextColor(Color.WHITE)
            textSize = 13f
            setPadding(dp(6), dp(6), dp(6), dp(6))
            isClickable = true
            setOnClickListener { showLinePanel() }
        }
        bottomBar?.addView(lineButton)
        audioButton = TextView(appContext).apply {
            text = "音频"
            setTextColor(Color.WHITE)
            textSize = 13f
            setPadding(dp(6), dp(6), dp(6), dp(6))
            isClickable = true
            setOnClickListener { toggleAudioMode() }
        }
        bottomBar?.addView(audioButton)
        swapButton = TextView(appContext).apply {
            text = "切换"
            setTextColor(Color.WHITE)
            textSize = 13f
            setPadding(dp(6), dp(6), dp(6), dp(6))
            isClickable = true
            setOnClickListener { togglePrimary() }
            visibility = if (hasDocument) View.VISIBLE else View.GONE
        }
        bottomBar?.addView(swapButton)
        fullscreenButton = ImageButton(appContext).apply {
            setImageResource(R.drawable.iv_full_screen)
            setBackgroundColor(Color.TRANSPARENT)
            setColorFilter(Color.WHITE)
            // The button only asks Dart for the change; the layout follows when Dart replies
            // through setFullscreenState.
            setOnClickListener { emitFullscreen(!isFullscreen) }
        }
        bottomBar?.addView(fullscreenButton, LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginStart = dp(6) })
        bottomBar?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        controlsLayer.addView(bottomBar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        floatingCloseButton.apply {
            text = "×"
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
            // 0x66 alpha gives a semi-transparent black behind the close mark.
            setBackgroundColor(0x66000000)
            visibility = View.GONE
            // Closing hides the floating window; the next swap press brings it back instead of
            // swapping.
            setOnClickListener {
                isFloatingHidden = true
                updateDualLayout()
            }
        }
        // Applies the initial arrangement before the room is entered.
        updateDualLayout()
    }

    private fun initDocument() {
        // Entering the room again (via "retry") releases the earlier document manager first.
        releaseDocManager()
        // A creation failure is logged and leaves the manager null, so the document container
        // stays empty.
        val manager = try {
            DocManagerFactory().create(
                appContext,
                object : IDocManagerListener {
                    override fun onPrepared() {
                        Log.i(TAG, "直播文档 onPrepared")
                    }
                    override fun onError(code: DocErrorCode?, msg: String?) {
                        Log.e(TAG, "直播文档 onError code=$code msg=$msg")
                    }
                    override fun onMetaDataLoadSuccess() {
                        Log.i(TAG, "直播文档 onMetaDataLoadSuccess")
                    }
                    override fun onPageInfoList(infoList: ArrayList<ReplayPageInfo>?) {}
                },
                DWLive.getInstance() as IDocClient
            )
        } catch (e: Exception) {
            Log.e(TAG, "直播文档创建失败", e)
            null
        }
        // Stored even when null so a later release starts from a consistent state.
        localDocManager = manager
        if (manager != null) {
            try {
                manager.prepare()
                val docView = manager.getDocView()
                docView?.setScrollable(false)
                val view = docView?.getView()
                if (view != null) {
                    // Clearing first makes a retry replace the earlier document view instead of
                    // stacking a second one.
                    docContainer.removeAllViews()
                    docContainer.addView(view, FrameLayout.LayoutParams(-1, -1))
                }
            } catch (e: Exception) {
                Log.e(TAG, "直播文档初始化失败", e)
            }
        }
    }

    /**
     * Example: with a document, isFloatingHidden false and isDocumentPrimary true, the document
     * fills root at index 0, the video floats top-right in the window host, and the close button
     * sits on the video.
     */
    private fun updateDualLayout() {
        swapButton?.visibility = if (hasDocument) View.VISIBLE else View.GONE
        // The first label shows while the floating window is visible and the second after it was
        // closed, matching togglePrimary, which restores a hidden window before it swaps anything.
        swapButton?.text = if (!hasDocument || !isFloatingHidden) "切换视频" else "显示视频"
        if (!hasDocument) {
            docContainer.visibility = View.GONE
            floatingCloseButton.visibility = View.GONE
            bringToLayer(videoContainer, false)
            return
        }

        docContainer.visibility = View.VISIBLE
        val primary = if (isDocumentPrimary) docContainer else videoContainer
        val secondary = if (isDocumentPrimary) videoContainer else docContainer
        if (isFloatingHidden) {
            secondary.visibility = View.GONE
            floatingCloseButton.visibility = View.GONE
            bringToLayer(primary, false)
            return
        }
        secondary.visibility = View.VISIBLE
        floatingCloseButton.visibility = View.VISIBLE
        bringToLayer(primary, false)
        bringToLayer(secondary, true)
        attachCloseButton(secondary)
    }

    /**
     * Detaches the container from whichever parent holds it, root or the window host, then
     * reattaches it either as the floating window or as the full-size bottom layer of root.
     */
    private fun bringToLayer(container: FrameLayout, floating: Boolean) {
        val windowHost = if (floating) getWindowHost() else root
        val parent = container.parent
        if (parent === windowHost) windowHost.removeView(container)
        else (parent as? ViewGroup)?.removeView(container)
        if (floating) {
            val metrics = appContext.resources.displayMetrics
            // Example: on a 1080×2340 screen, 1080 × 0.34 = 367 px, above the 80 dp floor of 240
            // px at density 3; the document then gets 367 × 3/4 = 275 px high and the video 367 ×
            // 9/16 = 206 px.
            val floatWidth = (minOf(metrics.widthPixels, metrics.heightPixels) * 0.34f).toInt().coerceAtLeast(dp(80))
            val floatHeight = if (container === docContainer) floatWidth * 3 / 4 else floatWidth * 9 / 16
            val lp = FrameLayout.LayoutParams(floatWidth, floatHeight).apply {
                // Starts at the top-right corner 60 dp down; a drag later replaces this gravity
                // with absolute margins.
                gravity = Gravity.TOP or Gravity.RIGHT
                topMargin = dp(60)
            }
            container.layoutParams = lp
            windowHost.addView(container, lp)
            container.bringToFront()
        } else {
            container.layoutParams = FrameLayout.LayoutParams(-1, -1)
            // Index 0 places the full-size container beneath the spinner and the controls layer.
            root.addView(container, 0)
        }
    }

    private fun attachCloseButton(floating: FrameLayout) {
        // Returns early when the button already sits on this container, so it is not removed and
        // re-added.
        if (floatingCloseButton.parent === floating) return
        (floatingCloseButton.parent as? ViewGroup)?.removeView(floatingCloseButton)
        floating.addView(floatingCloseButton, FrameLayout.LayoutParams(dp(28), dp(28)).apply {
            gravity = Gravity.END or Gravity.TOP
        })
        floatingCloseButton.visibility = View.VISIBLE
    }

    /**
     * Returns true for every event on the visible floating window, which also keeps ACTION_MOVE
     * events arriving after ACTION_DOWN; false lets the event go to other handlers.
     */
    private fun handleFloatingTouch(container: FrameLayout, event: MotionEvent): Boolean {
        if (!hasDocument) return false
        val floating = if (isDocumentPrimary) videoContainer else docContainer
        if (container !== floating || isFloatingHidden) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = event.rawX; dragStartY = event.rawY
                floatingLeft = container.left; floatingTop = container.top
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (event.rawX - dragStartX).toInt()
                val dy = (event.rawY - dragStartY).toInt()
                val host = container.parent as? View
                val width = host?.width ?: root.width
                val height = host?.height ?: root.height
                // Clamps the window inside its host; for example a host 1080 wide with a 367-wide
                // window caps left at 713.
                val left = (floatingLeft + dx).coerceIn(0, width - container.width)
                val top = (floatingTop + dy).coerceIn(0, height - container.height)
                val lp = container.layoutParams as FrameLayout.LayoutParams
                lp.leftMargin = left
                lp.topMargin = top
                // NO_GRAVITY makes the margins absolute offsets from the top-left, replacing the
                // TOP or RIGHT placement.
                lp.gravity = Gravity.NO_GRAVITY
                container.layoutParams = lp
                container.requestLayout()
            }
        }
        return true
    }

    private fun togglePrimary() {
        if (!hasDocument) return
        // The first press after closing the window only restores it; later presses swap which
        // container is primary.
        if (isFloatingHidden) isFloatingHidden = false else isDocumentPrimary = !isDocumentPrimary
        updateDualLayout()
    }

    private fun showLinePanel() {
        val session = CCLiveRoomSession.getInstance()
        val lines = session.getLineList()
        Log.i(TAG, "showLinePanel lineList size=${lines.size} current=${session.currentLineIndex}")
        // With no lines, no panel is shown.
        if (lines.isEmpty()) return
        val currentIndex = session.currentLineIndex
        // Each label uses the 1-based position, and the Boolean marks the session's current line.
        val options = lines.mapIndexed { index, _ ->
            Pair("线路${chineseNumber(index + 1)}", index == currentIndex)
        }
        Log.i(TAG, "showLinePanel options=${options.joinToString(",") { it.first }}")
        showOptionPanel("线路", options) { index ->
            session.changeLine(index) { success ->
                if (success) {
                    // The button shows the chosen line only after the session reports success.
                    lineButton?.text = options[index].first
                } else {
                    Toast.makeText(appContext, "线路切换失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun toggleAudioMode() {
        audioMode = !audioMode
        CCLiveRoomSession.getInstance().setAudioMode(audioMode)
        audioModeOverlay.visibility = if (audioMode) View.VISIBLE else View.GONE
        audioButton?.text = if (audioMode) "视频" else "音频"
        // Entering audio mode cancels any pending hide and shows the bars; showControls then
        // restarts the 8-second timer from zero.
        if (audioMode) {
            mainHandler.removeCallbacks(autoHideRunnable)
            showControls()
        }
    }

    private fun showOptionPanel(
        title: String,
        options: List<Pair<String, Boolean>>,
        onSelect: (Int) -> Unit
    ) {
        // A second open is ignored while the panel is visible.
        if (optionPanel.isShown) return
        showControls()
        // showControls has just scheduled auto-hide. Cancelling it keeps the bars up while the
        // panel is open, and closing the panel schedules it again.
        mainHandler.removeCallbacks(autoHideRunnable)
        optionPanel.show(title, options, onSelect)
    }

    /**
     * In fullscreen, back first asks Dart to leave fullscreen; otherwise it sends backRequested.
     */
    private fun handleBack() = if (isFullscreen) emitFullscreen(false) else channel.emitViewEvent("backRequested", emptyMap())

    private fun toggleControls() {
        if (isControlsVisible) hideControls() else showControls()
    }

    private fun showControls() {
        isControlsVisible = true
        topBar?.visibility = View.VISIBLE
        bottomBar?.visibility = View.VISIBLE
        scheduleAutoHide()
    }

    private fun hideControls() {
        isControlsVisible = false
        topBar?.visibility = View.GONE
        bottomBar?.visibility = View.GONE
    }

    /**
     * Removing first keeps at most one pending hide, so the bars disappear 8 seconds after the
     * latest call.
     */
    private fun scheduleAutoHide() {
        mainHandler.removeCallbacks(autoHideRunnable)
        mainHandler.postDelayed(autoHideRunnable, 8_000L)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setFullscreenState" -> {
                // Only a Boolean true enables fullscreen; null or any other value means false.
                isFullscreen = call.argument<Any?>("enabled") == true
                updateDualLayout()
                result.success(null)
            }
            "retry" -> { enterRoom(); result.success(null) }
            "updateProducts" -> result.success(null)
            "dispose" -> {
                // Destroys the session singleton and the document manager; the Android view itself
                // is torn down separately through the platform dispose().
                CCLiveRoomSession.getInstance().destroy()
                releaseDocManager()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Listeners are registered before start so a media view or count delivered early still reaches
     * this view.
     */
    private fun enterRoom() {
        val session = CCLiveRoomSession.getInstance()
        session.setUserCountListener { count ->
            mainHandler.post { userCountView?.text = count.toString() }
        }
        session.setMediaViewListener { mediaView ->
            videoContainer.removeAllViews()
            // The overlay is re-added after removeAllViews, above the new media view.
            videoContainer.addView(mediaView, FrameLayout.LayoutParams(-1, -1))
            videoContainer.addView(audioModeOverlay, FrameLayout.LayoutParams(-1, -1))
            loadingView.visibility = View.GONE
            updateDualLayout()
        }
        session.start(
            appContext,
            roomId,
            CCLiveUserId.ACCOUNT_USER_ID,
            viewerName,
            token,
            { _, _, _ ->
                root.keepScreenOn = true
                // On success: keep the screen on, start the auto-hide timer, begin playback,
                // create the document and re-layout; failure is only logged.
                scheduleAutoHide()
                session.startPlayback(appContext)
                initDocument()
                updateDualLayout()
            },
            { code, msg ->
                Log.e(TAG, "进房失败 code=$code msg=$msg")
            }
        )
    }

    /**
     * Sends the request to Dart, which decides and answers through setFullscreenState.
     */
    private fun emitFullscreen(enabled: Boolean) = channel.emitViewEvent("fullscreenRequested", mapOf("enabled" to enabled))

    private fun releaseDocManager() {
        // runCatching swallows any release exception, so the reference is cleared in every case.
        runCatching { localDocManager?.release() }
        localDocManager = null
    }

    /**
     * Fades from semi-transparent black to transparent, top to bottom, for both bars.
     */
    private fun barGradient() = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0x66000000, 0x00000000)
    )

    /**
     * Truncates toward zero; 10 dp at density 2.75 gives 27 px.
     */
    private fun dp(value: Int): Int = (value * appContext.resources.displayMetrics.density).toInt()

    /**
     * Stops both timers, detaches the channel and clears the session listeners so callbacks no
     * longer reach these views; the session itself is left alone.
     */
    override fun dispose() {
        mainHandler.removeCallbacks(autoHideRunnable)
        mainHandler.removeCallbacks(playbackHeartbeatRunnable)
        channel.setMethodCallHandler(null)
        root.keepScreenOn = false
        CCLiveRoomSession.getInstance().setMediaViewListener(null)
        CCLiveRoomSession.getInstance().setUserCountListener(null)
        // A floating container sits in the activity's content view, so it is moved back under root
        // to avoid leaving it over the activity once this view is gone.
        if (videoContainer.parent !== root) {
            (videoContainer.parent as? ViewGroup)?.removeView(videoContainer)
            root.addView(videoContainer)
        }
        if (docContainer.parent !== root) {
            (docContainer.parent as? ViewGroup)?.removeView(docContainer)
            root.addView(docContainer)
        }
        (floatingCloseButton.parent as? ViewGroup)?.removeView(floatingCloseButton)
        releaseDocManager()
    }
}

/**
 * Sends the event {type, payload} to the Dart side as the call "onEvent". The reply from the Dart
 * side, including errors or a missing handler, is ignored.
 */
internal fun MethodChannel.emitViewEvent(type: String, payload: Map<String, Any?>) {
    // The map carries the event name under "type" and its data under "payload".
    val event = HashMap<String, Any?>().apply {
        put("type", type)
        put("payload", payload)
    }
    // The reply callbacks are no-ops, so the send does not wait for or react to the Dart answer.
    invokeMethod("onEvent", event, object : MethodChannel.Result {
        override fun success(result: Any?) = Unit
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
        override fun notImplemented() = Unit
    })
}
