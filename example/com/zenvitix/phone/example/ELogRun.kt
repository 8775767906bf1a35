package com.zenvitix.phone.example

import android.os.Looper
import com.bokecc.common.log.CCLiveLogManager
import com.bokecc.sdk.mobile.live.common.log.ELog
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.nio.file.Files

/**
 * ELog, the SDK's logging facade (nothing in the app calls it): each kind once, then a log upload to a
 * loopback log server; every line that reaches the log is printed (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class ELogRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val root = Files.createTempDirectory("elog").toFile().apply { resolve("log").writeText("ok") }
        System.setProperty(CCLiveLogManager.SERVER_PROPERTY, FileServer(root).url)
        ELog.i(ELogRun::class.java, "i with a class"); ELog.i("Tag", "i with a tag")
        ELog.e(ELogRun::class.java, "e with a class"); ELog.e("Tag", "e with a tag")
        ELog.d(ELogRun::class.java, "d with a class"); ELog.d("Tag", "d with a tag")
        ELog.w(ELogRun::class.java, "w with a class"); ELog.w("Tag", "w with a tag")
        ELog.v(ELogRun::class.java, "v with a class"); ELog.v("Tag", "v with a tag")
        ELog.logi(ELog.TAG_LOGIN, "login", arrayOf("room1", "user1"), "logi")
        ELog.loge(ELog.TAG_DOC, "doc", arrayOf("room1"), "loge")
        ELog.logd(ELog.TAG_LIFECYCLE, "page", null, "logd")
        ELog.uploadLogFile("cus1", "LivePage", ELog.TAG_NEW_LOG)
        repeat(40) { // the upload answers on the main looper
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(ELogRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
