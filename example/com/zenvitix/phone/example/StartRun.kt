package com.zenvitix.phone.example

import android.graphics.Bitmap
import com.qiyukf.unicorn.api.ImageLoaderListener
import com.qiyukf.unicorn.api.Unicorn
import com.zenvitix.phone.App
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: Android creates App and launches MainActivity under Robolectric, then the script named by
 * the system property "script" plays the hosts, one command per line (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = Host()
        System.setProperty("app.files", host.activity.filesDir.path)
        val lines = File(System.getProperty("script") ?: error("-Dscript=FILE is missing")).readLines()
        for (raw in lines) {
            val line = raw.trim().replace(Regex("\\$\\{([\\w.]+)}")) { System.getProperty(it.groupValues[1]) ?: it.value }
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val a = rest.split(Regex("\\s+"), limit = 3)
            val words = rest.split(Regex("\\s+"))
            val tail = rest.substringAfter(' ', "")
            try {
                when (word) {
                    "call" -> host.call(a[0], a[1], Host.json(a.getOrNull(2)))
                    "listen" -> host.listen(a[0], Host.json(tail))
                    "cancel" -> host.dart.cancel(a[0], null)
                    "view" -> host.createView(a[0], Host.json(tail))
                    "dispose" -> host.disposeView(a[0].toInt())
                    "tap" -> host.tap(rest)
                    "long" -> host.longPress(rest)
                    "type" -> host.type(rest)
                    "touch" -> words.drop(2).map { it.toFloat() }.let { n ->
                        host.touch(if (a[0] == "-") "" else a[0], a[1], n[0], n[1], n.getOrElse(2) { n[0] }, n.getOrElse(3) { n[1] })
                    }
                    "back" -> host.back()
                    "media" -> host.media(a[0], a[1].toInt(), words.getOrNull(2)?.toInt() ?: -1, words.getOrNull(3)?.toInt() ?: 1)
                    "net" -> host.network(a[0], a.getOrNull(1) == "other")
                    "wait" -> host.advance(a[0].toLong())
                    "activity" -> host.openStarted()
                    "lifecycle" -> host.lifecycle(a[0])
                    "app" -> {
                        ShadowApplication.setProcessName(a[0])
                        (RuntimeEnvironment.getApplication() as App).onCreate()
                    }
                    "serve" -> FileServer(File(a[0])).url.let { url ->
                        words.drop(1).forEach { System.setProperty(it, url) }
                        println("serving ${a[0]} at $url")
                    }
                    "set" -> System.setProperty(a[0], a.getOrElse(1) { "" })
                    "qualifiers" -> RuntimeEnvironment.setQualifiers(a[0]).also { host.activity.window.decorView.requestLayout() }
                    "pref" -> host.activity.getSharedPreferences(a[0], 0).edit().apply {
                        val v = a.getOrElse(2) { "" }
                        if (v == "true" || v == "false") putBoolean(a[1], v.toBoolean()) else putString(a[1], v)
                    }.commit()
                    "file" -> File(a[0]).apply { parentFile?.mkdirs() }.let { f ->
                        val n = Regex("@(\\d+)").matchEntire(tail)?.groupValues?.get(1)?.toInt()
                        if (n == null) f.writeText(tail) else f.writeBytes(ByteArray(n).also { java.util.Random(n.toLong()).nextBytes(it) })
                    }
                    "zip" -> java.util.zip.ZipOutputStream(File(a[1]).apply { parentFile?.mkdirs() }.outputStream()).use { z ->
                        File(a[0]).walkTopDown().filter { it.isFile }.forEach { f ->
                            z.putNextEntry(java.util.zip.ZipEntry(f.relativeTo(File(a[0])).invariantSeparatorsPath))
                            f.inputStream().use { it.copyTo(z) }
                        }
                    }
                    "installs" -> shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(a[0].toBoolean())
                    "push" -> CloudPush.push(a[0], Host.json(tail))
                    "image" -> loadImage(a[0], a[1].toInt(), a[2].toInt(), host)
                    "dump" -> host.dump()
                    "png" -> host.png(rest)
                    "clip" -> println("clip " + (RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text))
                    else -> println("unknown command: $word")
                }
            } catch (e: Exception) {
                println("failed: $e")
            }
            host.settle()
        }
    }

    private fun loadImage(uri: String, width: Int, height: Int, host: Host) {
        val loader = Unicorn.getImageLoader() ?: return println("image: the customer-service SDK has no image loader")
        loader.loadImage(uri, width, height, object : ImageLoaderListener {
            override fun onLoadComplete(bitmap: Bitmap) = println("image complete ${bitmap.width}x${bitmap.height}")
            override fun onLoadFailed(error: Throwable?) = println("image failed $error")
        })
        host.advance(500)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isNotEmpty()) System.setProperty("script", args[0])
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(StartRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
