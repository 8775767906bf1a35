package com.zenvitix.phone.live

import android.content.Context
import com.bokecc.sdk.mobile.live.DWLive

/**
 * Initialises the CC live SDK once per process, before the first live or replay call.
 */
object CCLiveSdkInitializer {
    private var initialized = false

    @Synchronized
    fun ensureInitialized(context: Context) {
        if (initialized) return
        DWLive.init(context.applicationContext)
        initialized = true
    }
}
