package com.zenvitix.phone.vod

import android.content.Context
import com.bokecc.sdk.mobile.download.VodDownloadManager

/**
 * Initialises the CC VOD SDK once per process, before the first download call.
 */
object CCVodSdkInitializer {
    private var initialized = false

    @Synchronized
    fun ensureInitialized(context: Context) {
        if (initialized) return
        VodDownloadManager.getInstance().init(context.applicationContext)
        initialized = true
    }
}
