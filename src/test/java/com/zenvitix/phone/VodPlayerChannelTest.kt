package com.zenvitix.phone

import com.zenvitix.phone.example.Host
import com.zenvitix.phone.vod.CCVodPlayerAppEventDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodPlayerChannelTest {
    @Test
    fun restoreIsAcknowledgedAndConfirmRunsTheRestoreCallbackWhenSet() {
        val host = Host()
        fun call(method: String) = host.call("microcoursenf/vod_player", method).toString()
        var restored = 0
        CCVodPlayerAppEventDispatcher.completePictureInPictureRestore = { restored++ }
        try {
            assertEquals("success null", call("restoreVodPlayerPage"))
            assertEquals(0, restored)
            assertEquals("success null", call("confirmVodPlayerPageRestored"))
            assertEquals(1, restored)
        } finally {
            CCVodPlayerAppEventDispatcher.completePictureInPictureRestore = null
        }
        assertEquals("success null", call("confirmVodPlayerPageRestored"))
        assertEquals("notImplemented", call("other"))
    }
}
