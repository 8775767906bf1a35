/*
 * Ties the Flutter event stream to the download bridge's shared state. Listening stores the sink,
 * takes the owner account from the arguments and emits a snapshot. Cancelling clears the sink and
 * the owner.
 */
package com.zenvitix.phone.vod

import io.flutter.plugin.common.EventChannel

class CCVodLiveReplayDownloadStreamHandler : EventChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        CCVodLiveReplayDownloadBridge.eventSink = events
        // Null arguments keep the previous owner id, and an unresolvable owner becomes empty.
        arguments?.let {
            CCVodLiveReplayDownloadBridge.eventOwnerAccountId =
                CCVodLiveReplayDownloadBridge.ownerAccountIdOf(it) ?: ""
        }
        // Runs after the sink and owner are assigned.
        CCVodLiveReplayDownloadBridge.emitSnapshot()
    }

    override fun onCancel(arguments: Any?) {
        CCVodLiveReplayDownloadBridge.eventSink = null
        CCVodLiveReplayDownloadBridge.eventOwnerAccountId = ""
    }
}
