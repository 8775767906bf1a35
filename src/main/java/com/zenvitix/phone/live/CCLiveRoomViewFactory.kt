/*
 * Builds a CCLiveMediaView for each platform view request. It passes the per-call context, the
 * creation arguments as a map (empty when they are not a map), the view id and the messenger.
 */
package com.zenvitix.phone.live

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CCLiveRoomViewFactory(
    private val messenger: BinaryMessenger,
    private val context: Context
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<String, Any?> ?: emptyMap()
        return CCLiveMediaView(context, params, viewId, messenger)
    }
}
