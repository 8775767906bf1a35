/*
 * Both gaining and losing a network post the same evaluateNetwork call, with this manager and that
 * network, onto the bridge's main handler. Evaluation therefore runs on that handler's looper
 * instead of inside the connectivity callback.
 */
package com.zenvitix.phone.vod

import android.net.ConnectivityManager
import android.net.Network

class CCVodLiveReplayDownloadNetworkCallback(
    private val cm: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        CCVodLiveReplayDownloadBridge.mainHandler.post {
            CCVodLiveReplayDownloadBridge.evaluateNetwork(cm, network)
        }
    }

    override fun onLost(network: Network) {
        CCVodLiveReplayDownloadBridge.mainHandler.post {
            CCVodLiveReplayDownloadBridge.evaluateNetwork(cm, network)
        }
    }
}
