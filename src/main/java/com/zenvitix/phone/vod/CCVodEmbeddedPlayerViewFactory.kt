/*
 * Builds one embedded player platform view per Flutter request from the context, messenger and
 * view id. The creation args, decoded by the standard message codec, are not used.
 */
package com.zenvitix.phone.vod

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CCVodEmbeddedPlayerViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return CCVodEmbeddedPlayerPlatformView(context, messenger, viewId)
    }
}
