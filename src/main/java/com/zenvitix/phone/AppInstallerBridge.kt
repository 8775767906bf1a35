/*
 * Serves three calls on one Flutter method channel: installing a downloaded APK through a content
 * URI, reporting whether this app may install packages, and opening this app's unknown-sources
 * settings page. setup wires the handler to the given messenger, and every handler works from the
 * application context. Only the install call turns exceptions into a Flutter error. The other two
 * reply success once their work returns.
 */
package com.zenvitix.phone

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Bridges Flutter app-update install requests to Android's package installer.
 *
 * The installer entry, FileProvider authority, canInstallPackages() gate and
 * system settings interaction stay in this single native bridge.
 */
object AppInstallerBridge {
    private const val CHANNEL_NAME = "microcoursenf/app_installer"
    private const val METHOD_INSTALL_APK = "installApk"
    private const val METHOD_CAN_INSTALL = "canInstallPackages"
    private const val METHOD_OPEN_SETTINGS = "openInstallSettings"

    /**
     * Must match a FileProvider authority declared in the manifest, e.g.
     * "com.zenvitix.phone.appupdate.fileprovider"; otherwise getUriForFile throws.
     */
    private fun authority(context: Context): String = "${context.packageName}.appupdate.fileprovider"

    fun setup(messenger: BinaryMessenger, appContext: Context) {
        // Because there is no activity here, every launched intent needs FLAG_ACTIVITY_NEW_TASK.
        val context = appContext.applicationContext
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                METHOD_INSTALL_APK -> {
                    val filePath = call.argument<String>("filePath")
                    // A missing or empty path is rejected before the file system is touched.
                    if (filePath.isNullOrEmpty()) {
                        result.error("INVALID_ARGUMENT", "filePath is null or empty", null)
                        return@setMethodCallHandler
                    }
                    try {
                        installApk(context, filePath)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("INSTALL_FAILED", e.message, null)
                    }
                }
                METHOD_CAN_INSTALL -> {
                    result.success(canInstallPackages(context))
                }
                METHOD_OPEN_SETTINGS -> {
                    openInstallSettings(context)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun canInstallPackages(context: Context): Boolean {
        // Below API 26 no per-app grant exists, so true is returned. From 26 on, the result
        // follows the user's unknown-sources setting for this app.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun openInstallSettings(context: Context) {
        // On older versions nothing is launched, yet the caller still receives success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private fun installApk(context: Context, filePath: String) {
        val file = File(filePath)
        // Checked first so a missing download gives a clear message instead of a provider error.
        if (!file.exists()) {
            throw IllegalStateException("APK file not found: $filePath")
        }
        // The file must lie under a path that the provider's configuration exposes, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, authority(context), file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer reads the APK through the content URI, so it needs this temporary read
            // grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
