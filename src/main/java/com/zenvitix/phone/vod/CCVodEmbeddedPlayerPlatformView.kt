/*
 * Hosts a native player view inside Flutter and connects it to Dart through a method channel named
 * per view id. Player events are forwarded to Dart as outgoing channel calls. Dart's incoming
 * calls (load, pause, suspend, fullscreen, dispose) are routed to the same player view. Flutter's
 * own dispose detaches the handler before releasing the player. The player can therefore be
 * released twice: once by the "dispose" channel call and again when Flutter disposes the view.
 */
package com.zenvitix.phone.vod

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class CCVodEmbeddedPlayerPlatformView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
) : PlatformView, MethodChannel.MethodCallHandler {
    private val playerView = CCVodEmbeddedPlayerView(context)
    /**
     * Adding viewId to the channel name gives each embedded instance its own channel, so events
     * and commands never cross between two players on screen.
     */
    private val methodChannel = MethodChannel(messenger, "microcoursenf/vod_player_view/$viewId")

    /**
     * The callbacks only push events to Dart; they need no reply, so invokeMethod is called
     * without a result handler.
     */
    init {
        playerView.setOnRequestBack {
            methodChannel.invokeMethod("playerBackPressed", null)
        }
        playerView.setOnSelectLesson { lessonId ->
            methodChannel.invokeMethod("playerSelectLesson", lessonId)
        }
        playerView.setOnPlaybackStarted {
            methodChannel.invokeMethod("playerPlaybackStarted", null)
        }
        playerView.setOnPlaybackFailed {
            methodChannel.invokeMethod("playerPlaybackFailed", null)
        }
        playerView.setOnPlaybackStateChanged { isPlaying ->
            methodChannel.invokeMethod("playerPlaybackStateChanged", isPlaying)
        }
        playerView.setOnSpeedChanged { speed ->
            methodChannel.invokeMethod("playerSpeedChanged", speed)
        }
        playerView.setOnFullscreenRequested { fullscreen ->
            methodChannel.invokeMethod("playerFullscreenRequested", fullscreen)
        }
        playerView.setOnFullscreenStateChanged { fullscreen ->
            methodChannel.invokeMethod("playerFullscreenStateChanged", fullscreen)
        }
        // The handler is registered after the callbacks, so commands arrive only once forwarding
        // is in place.
        methodChannel.setMethodCallHandler(this)
    }

    override fun getView(): CCVodEmbeddedPlayerView = playerView

    override fun dispose() {
        // Detaching first stops Dart calls from reaching a player that is being released.
        methodChannel.setMethodCallHandler(null)
        playerView.disposePlayer()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadLesson" -> {
                // A non-map argument, including null, is rejected before parsing.
                val arguments = call.arguments as? Map<*, *>
                if (arguments == null) {
                    result.error("vod_player_invalid_arguments", "缺少录播播放器参数", null)
                    return
                }

                // Only CCVodEmbeddedPlayerException is turned into a channel error; any other
                // exception from parsing or loading is not caught here.
                try {
                    val request = CCVodEmbeddedPlayerRequest.fromArguments(arguments)
                    playerView.loadLesson(request)
                    result.success(null)
                } catch (error: CCVodEmbeddedPlayerException) {
                    result.error(error.code, error.message, null)
                }
            }

            "pauseIfNeeded" -> {
                playerView.pauseIfNeeded()
                result.success(null)
            }

            "suspendPlayback" -> {
                playerView.suspendPlayback()
                result.success(null)
            }

            "setFullscreen" -> {
                // A missing map, a missing key or a non-Boolean value all mean false; for example,
                // {"fullscreen": "true"} exits fullscreen because a string is not a Boolean.
                val arguments = call.arguments as? Map<*, *>
                val fullscreen = arguments?.get("fullscreen") as? Boolean ?: false
                playerView.setFullscreen(fullscreen)
                result.success(null)
            }

            "dispose" -> {
                // Releases the player but keeps the channel handler, so later calls still get
                // answers.
                playerView.disposePlayer()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
