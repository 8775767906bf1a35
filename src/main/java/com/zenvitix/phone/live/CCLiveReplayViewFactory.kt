/*
 * Creates one CCLiveReplayView for each Flutter platform view request, handing it the messenger
 * and the view id; the creation arguments are ignored.
 */
package com.zenvitix.phone.live

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Flutter 直播回看点播 PlatformView factory。
 */
class CCLiveReplayViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return CCLiveReplayView(context, messenger, viewId)
    }
}
