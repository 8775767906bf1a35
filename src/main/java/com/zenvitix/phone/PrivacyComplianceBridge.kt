/*
 * Exposes one Flutter method that pre-initializes the Umeng SDK and initializes the
 * customer-service SDK in the process hosting MainActivity, the process where App skips it.
 * Nothing here checks the stored agreement flag, so the gating depends on when Flutter calls the
 * method. A repeat call runs preInit again, while the customer-service init is skipped by that
 * bridge's own flag.
 */
package com.zenvitix.phone

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object PrivacyComplianceBridge {
    private const val CHANNEL_NAME = "microcoursenf/privacy_compliance"
    private const val METHOD_INITIALIZE = "initializeGatedSdks"
    private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val UMENG_APP_CHANNEL = "channel_android"

    fun setup(messenger: BinaryMessenger, appContext: Context) {
        val context = appContext.applicationContext
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                METHOD_INITIALIZE -> {
                    // 预初始化友盟并初始化客服 SDK
                    UMConfigure.preInit(context, UMENG_APP_KEY, UMENG_APP_CHANNEL)
                    CCCustomerServiceBridge.initEarly(context)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
