/*
 * Builds a CCLiveChatView for each platform view request. It passes the creation arguments when
 * they are a map and an empty map otherwise.
 */
package com.zenvitix.phone.live

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CCLiveRoomChatViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<String, Any?> ?: emptyMap()
        return CCLiveChatView(context, params)
    }
}
