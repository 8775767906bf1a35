/*
 * Application subclass that, in every process except the main one, initializes the
 * customer-service SDK during startup, but only after the privacy agreement has been accepted.
 */
package com.zenvitix.phone

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * 非主进程启动时，若用户已同意隐私协议，则提前初始化七鱼客服 SDK（[CCCustomerServiceBridge.initEarly]）。
 * 主进程由 [PrivacyComplianceBridge] 在授权后触发初始化。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        if (isMainProcess()) return
        if (!PrivacyAgreementStore.isAgreementAccepted(this)) return
        CCCustomerServiceBridge.initEarly(this)
    }

    private fun isMainProcess(): Boolean = currentProcessName() == packageName

    private fun currentProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getProcessName()
        }
        val pid = Process.myPid()
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        // Before API 28 the name is found by matching this pid among the running processes. A null
        // result makes isMainProcess false, so initialization still proceeds.
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
