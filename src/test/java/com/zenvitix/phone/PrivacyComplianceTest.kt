package com.zenvitix.phone

import com.qiyukf.unicorn.api.Unicorn
import com.zenvitix.phone.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyComplianceTest {
    @Test
    fun initializeGatedSdksInitialisesCustomerService() {
        val host = Host()
        val reply = host.call("microcoursenf/privacy_compliance", "initializeGatedSdks")!!
        assertTrue(reply.ok)
        assertNotNull(Unicorn.getImageLoader())
        assertFalse(host.call("microcoursenf/privacy_compliance", "other")!!.ok)
        assertEquals(null, host.call("microcoursenf/privacy_compliance", "other")!!.code)
    }
}
