package com.zenvitix.phone

import com.qiyukf.unicorn.api.Unicorn
import com.zenvitix.phone.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

/** The customer-service SDK starts only after consent: early in another process (App), or when Flutter says so. */
@RunWith(RobolectricTestRunner::class)
class PrivacyComplianceTest {
    private fun inits() = ShadowLog.getLogsForTag("Unicorn").count { it.msg.startsWith("init") }

    @Before
    fun forgetEarlierInit() = CCCustomerServiceBridge::class.java.getDeclaredField("initialized")
        .run { isAccessible = true; setBoolean(null, false) }

    @Test
    fun initializeGatedSdksPreInitialisesUmengAndCustomerServiceOnce() {
        val host = Host()
        repeat(2) { assertEquals("success null", host.call(CHANNEL, "initializeGatedSdks").toString()) }
        assertEquals(2, ShadowLog.getLogsForTag("UMConfigure").size)
        assertEquals(1, inits())
        assertNotNull(Unicorn.getImageLoader())
        host.call(CHANNEL, "other")!!.let { assertFalse(it.ok); assertNull(it.code) }
    }

    @Test
    fun appInitialisesCustomerServiceEarlyOnlyInAnotherProcessWithConsent() {
        val app = RuntimeEnvironment.getApplication() as App
        fun start(process: String) = ShadowApplication.setProcessName(process).also { app.onCreate() }
        start("com.zenvitix.phone:core")
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.agreement_accepted", true).commit()
        start("com.zenvitix.phone")
        assertEquals(0, inits())
        start("com.zenvitix.phone:core")
        assertEquals(1, inits())
    }

    private companion object {
        const val CHANNEL = "microcoursenf/privacy_compliance"
    }
}
