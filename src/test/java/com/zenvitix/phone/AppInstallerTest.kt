package com.zenvitix.phone

import android.content.Intent
import android.provider.Settings
import com.zenvitix.phone.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppInstallerTest {
    private val host = Host()
    private val app = host.activity.application

    private fun call(method: String, args: Any? = null) = host.call("microcoursenf/app_installer", method, args)!!

    @Test
    fun installsAnApkThroughTheFileProviderOnceAllowed() {
        assertEquals(false, call("canInstallPackages").value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallPackages").value)
        call("openInstallSettings")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:com.zenvitix.phone"), listOf(it.action, it.dataString))
        }
        val apk = File(app.filesDir, "update/app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        assertEquals("success null", call("installApk", hashMapOf("filePath" to apk.path)).toString())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive",
            "content://com.zenvitix.phone.appupdate.fileprovider/files/update/app.apk", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(intent.action, intent.type, intent.dataString, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals("apk", app.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
    }

    @Test
    fun aMissingPathOrFileIsAnError() {
        val codes = listOf(hashMapOf(), hashMapOf("filePath" to ""), hashMapOf("filePath" to File(app.filesDir, "no.apk").path))
            .map { call("installApk", it).code }
        assertEquals(listOf("INVALID_ARGUMENT", "INVALID_ARGUMENT", "INSTALL_FAILED"), codes)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
