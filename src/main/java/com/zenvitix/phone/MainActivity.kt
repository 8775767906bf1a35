/*
 * Flutter host activity that, when the engine is configured, registers the VOD player, live room,
 * live chat and live playback platform views and sets up the native bridges on the engine's
 * messenger. It also owns the VOD player method channel. While the activity lives, calls to the
 * dispatcher's dispatchToFlutter go out on that channel, and Flutter's restore confirmation runs
 * the dispatcher's completion hook. onDestroy detaches the handler and clears the dispatch hook.
 */
package com.zenvitix.phone

import com.zenvitix.phone.live.CCLiveReplayViewFactory
import com.zenvitix.phone.live.CCLiveRoomChatViewFactory
import com.zenvitix.phone.live.CCLiveRoomViewFactory
import com.zenvitix.phone.vod.CCVodDownloadBridge
import com.zenvitix.phone.vod.CCVodEmbeddedPlayerViewFactory
import com.zenvitix.phone.vod.CCVodPlayerAppEventDispatcher
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : AudioServiceActivity() {
    private companion object {
        const val VOD_PLAYER_VIEW_TYPE = "microcoursenf/vod_player_view"
        const val LIVE_ROOM_VIEW_TYPE = "microcoursenf/live_room_view"
        const val LIVE_ROOM_CHAT_VIEW_TYPE = "microcoursenf/live_room_chat_view"
        const val LIVE_PLAYBACK_VIEW_TYPE = "microcoursenf/live_playback_view"
        const val VOD_PLAYER_CHANNEL_NAME = "microcoursenf/vod_player"
        const val METHOD_RESTORE_VOD_PLAYER_PAGE = "restoreVodPlayerPage"
        const val METHOD_CONFIRM_VOD_PLAYER_PAGE_RESTORED = "confirmVodPlayerPageRestored"
    }

    /**
     * Kept so that onDestroy can detach it and so that the dispatch lambda sends on the current
     * channel.
     */
    private var vodPlayerChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        flutterEngine.platformViewsController.registry.registerViewFactory(
            VOD_PLAYER_VIEW_TYPE,
            CCVodEmbeddedPlayerViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )
        configureVodPlayerChannel(flutterEngine)

        // The bridges are given the application context rather than this activity.
        CCVodDownloadBridge.setup(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
        )
        CCCustomerServiceBridge.setup(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
        )
        PrivacyComplianceBridge.setup(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
        )
        AppInstallerBridge.setup(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
        )

        flutterEngine.platformViewsController.registry.registerViewFactory(
            LIVE_ROOM_VIEW_TYPE,
            CCLiveRoomViewFactory(
                flutterEngine.dartExecutor.binaryMessenger,
                applicationContext,
            )
        )
        flutterEngine.platformViewsController.registry.registerViewFactory(
            LIVE_ROOM_CHAT_VIEW_TYPE,
            CCLiveRoomChatViewFactory()
        )
        flutterEngine.platformViewsController.registry.registerViewFactory(
            LIVE_PLAYBACK_VIEW_TYPE,
            CCLiveReplayViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )
    }

    private fun configureVodPlayerChannel(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            VOD_PLAYER_CHANNEL_NAME
        )
        vodPlayerChannel = channel
        // The lambda reads the field on each call instead of capturing the channel, so once
        // onDestroy clears the field it sends nothing.
        CCVodPlayerAppEventDispatcher.dispatchToFlutter = { method, arguments ->
            vodPlayerChannel?.invokeMethod(method, arguments)
        }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                // Acknowledged without any native action.
                METHOD_RESTORE_VOD_PLAYER_PAGE -> result.success(null)
                METHOD_CONFIRM_VOD_PLAYER_PAGE_RESTORED -> {
                    // Invoked only when the dispatcher holds a hook. This code never clears the
                    // hook.
                    CCVodPlayerAppEventDispatcher.completePictureInPictureRestore?.invoke()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        // Detached first so that Flutter calls arriving after destruction no longer reach this
        // handler.
        vodPlayerChannel?.setMethodCallHandler(null)
        vodPlayerChannel = null
        // Stops native code from dispatching on the channel of a destroyed activity.
        CCVodPlayerAppEventDispatcher.dispatchToFlutter = null
        super.onDestroy()
    }
}
