package com.zenvitix.phone

import android.os.Looper
import com.bokecc.common.log.CCLiveLogManager
import com.bokecc.robust.ChangeQuickRedirect
import com.bokecc.sdk.mobile.live.common.log.ELog
import com.zenvitix.phone.example.FileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ELogTest {
    private fun logs() = ShadowLog.getLogs().map { "${"VDIWE"[it.type - 2]} ${it.tag} ${it.msg}" }

    @Before
    fun clearSetupLogs() = ShadowLog.clear()

    @After
    fun clear() {
        ELog.changeQuickRedirect = null
        System.clearProperty(CCLiveLogManager.SERVER_PROPERTY)
    }

    @Test
    fun everyKindAddsThePrefixOnce() {
        val c = ELogTest::class.java
        ELog.i(c, "a"); ELog.e(c, "b"); ELog.d(c, "c"); ELog.w(c, "d"); ELog.v(c, "e")
        ELog.i("T", "a"); ELog.e("T", "b"); ELog.d("T", "c"); ELog.w("T", "d"); ELog.v("T", "e")
        val kinds = listOf("I", "E", "D", "W", "I").zip("abcde".toList())
        assertEquals(listOf("ELogTest", "T").flatMap { tag -> kinds.map { (k, m) -> "$k $tag hd_live:$m" } }, logs())
    }

    @Test
    fun moduleLogsBuildIdsThenModule() {
        ELog.logi("t", "M", arrayOf("a", "b"), "x"); ELog.loge("t", "M", arrayOf("a"), "y"); ELog.logd("t", "M", null, "z")
        assertEquals(listOf("I hd_live:t [a:b:][M]x", "E hd_live:t:M [a:][M]y", "D hd_live:t:M [][M]z"), logs())
    }

    @Test
    fun uploadReportsTheFileNameAndLogsTheOutcome() {
        val root = Files.createTempDirectory("elog").toFile().apply { resolve("log").writeText("ok") }
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        val server = FileServer(root) { asked += it }
        System.setProperty(CCLiveLogManager.SERVER_PROPERTY, server.url)
        fun upload(cusId: String): String {
            ELog.uploadLogFile(cusId, "p", "t")
            repeat(200) { if (ShadowLog.getLogsForTag("Elog").isEmpty()) Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idle() } }
            return ShadowLog.getLogsForTag("Elog").single().msg.also { ShadowLog.clear() }
        }
        assertEquals("hd_live:upload log success: fileName-->c1_p_t_2001", upload("c1"))
        root.resolve("log.status").writeText("500")
        assertEquals("hd_live:upload log failed", upload("c2").substringBefore("："))
        server.stop()
        assertEquals(listOf("c1", "c2").map { "server POST /log?fileName=${it}_p_t_2001" }, asked)
    }

    @Test
    fun aRedirectThatSupportsAMethodReplacesItsBody() {
        val replaced = mutableListOf<String>()
        ELog.changeQuickRedirect = object : ChangeQuickRedirect {
            override fun isSupport(methodNumber: Int, target: Any?, args: Array<Any?>) = methodNumber == 250
            override fun accessDispatch(methodNumber: Int, target: Any?, args: Array<Any?>): Any? {
                replaced += "$methodNumber ${args.toList()}"
                return null
            }
        }
        ELog.i(ELogTest::class.java, "x"); ELog.e("T", "y")
        assertEquals(listOf("250 [ELogTest, x]"), replaced)
        assertEquals(listOf("E T hd_live:y"), logs())
    }
}
