/*
 * Exercises the vod_download method channel end to end against a local FileServer. The server
 * holds a quality list and files for each video, and its URL is passed through the cc.vod.server
 * property. call sends a method as Dart would and moves the host clock until a reply arrives.
 * tasks reads fetchTasks as a map by taskKey, and until polls a condition for up to 30 s of host
 * time. The events channel is listened to before the work starts, so later checks can search every
 * event; private rules of CCVodDownloadBridge are reached by reflection.
 */
package com.zenvitix.phone.vod

import com.zenvitix.phone.example.FileServer
import com.zenvitix.phone.example.Host
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CCVodDownloadBridgeTest {
    /**
     * The event channel is this name followed by /events.
     */
    private val ch = "microcoursenf/vod_download"
    private val host by lazy { Host {} }

    /** Calls [method] and waits for its reply, which may come from another thread. */
    private fun call(method: String, args: String? = null): Host.Reply {
        // Set by whichever Result callback runs; notImplemented leaves it null, and reply!! then
        // fails the test.
        var reply: Host.Reply? = null
        host.dart.callMethod(ch, method, Host.json(args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Host.Reply(true, result) }
            // On error the details become the value and the code is kept, which the tests read
            // through .code.
            override fun error(code: String, message: String?, details: Any?) { reply = Host.Reply(false, details, code) }
            override fun notImplemented() {}
        })
        // Up to 150 rounds of 100 ms, 15 s of host time; once a reply is set, no more time is
        // advanced.
        repeat(150) { if (reply == null) host.advance(100) }
        return reply!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun tasks() = (call("fetchTasks").value as List<Map<String, Any?>>).associateBy { it["taskKey"] }

    private fun until(what: () -> Boolean) {
        // Up to 300 rounds of 100 ms, then the condition must hold, so a condition that never
        // comes true fails instead of hanging.
        repeat(300) { if (!what()) host.advance(100) }
        assertTrue(what())
    }

    @Test
    fun downloadJobFromTheStart() {
        val root = Files.createTempDirectory("vod").toFile()
        // Three qualities are listed, but the one with mediatype 2 is not offered: the reply below
        // has only 10 and 20, and the default 20 resolves to HD.
        val qualities = """{"defaultQuality":20,"qualities":[{"quality":10,"desc":"SD"},{"quality":20,"desc":"HD"},{"quality":1,"desc":"A","mediatype":2}]}"""
        // Twelve ids get a quality list, but only jobA, jobB and jobC get files.
        val known = listOf("jobA", "jobB", "jobC") + (1..9).map { "q$it" }
        for (id in known) File(root, "vod/$id").apply { mkdirs() }.resolve("qualities").writeText(qualities)
        for (id in listOf("jobA", "jobB", "jobC")) for (q in listOf(10, 20)) {
            File(root, "vod/$id/$q").writeBytes(ByteArray(60000) { it.toByte() })
            File(root, "vod/$id/$q.rate").writeText("1000") // slow until the cellular pause
        }
        System.setProperty("cc.vod.server", FileServer(root) {}.url)
        val events = host.listen("$ch/events")
        // The first event after listening is a snapshot.
        assertEquals("snapshot", (events[0] as Map<*, *>)["event"])

        val one = call("fetchDownloadQualities", """{"ccId":"jobA"}""").value as Map<*, *>
        assertEquals("[{quality=10, description=SD}, {quality=20, description=HD}]", one["qualities"].toString())
        assertEquals("HD", one["defaultQualityDescription"])
        // The batch asks for the twelve known ids plus nope, and the results hold only the twelve,
        // so an id with no quality list is left out.
        val ids = (known + "nope").joinToString("\",\"", "[\"", "\"]")
        val batch = call("fetchDownloadQualitiesBatch", """{"ccIds":$ids}""").value as Map<*, *>
        assertEquals(known.toSet(), (batch["results"] as Map<*, *>).keys)

        // A task key is ccId and quality joined by a colon.
        val first = call("startDownload", """{"ccId":"jobA","quality":"10","lessonName":"L1","classId":7,"lessonId":71}""")
        assertEquals("jobA:10", (first.value as Map<*, *>)["taskKey"])
        // Of five entries, the last has no ccId and comes back under failures as its own
        // arguments; the other four become tasks.
        val many = call("startDownloads", """{"tasks":[{"ccId":"jobA","quality":"20","lessonName":"L2"},{"ccId":"jobB","quality":"10"},{"ccId":"jobC","quality":"10"},{"ccId":"jobC","quality":"20"},{"lessonName":"x"}]}""").value as Map<*, *>
        assertEquals(4, (many["tasks"] as List<*>).size)
        assertEquals("[{lessonName=x}]", many["failures"].toString())
        assertTrue(events.any { it is Map<*, *> && it["event"] == "taskQueued" && it["taskKey"] == "jobB:10" })
        // Pausing jobB:10 by hand returns state 3.
        assertEquals(3, (call("pauseDownload", """{"ccId":"jobB","quality":"10"}""").value as Map<*, *>)["state"])

        val others = listOf("jobA:10", "jobA:20", "jobC:10", "jobC:20") // three download, jobC:20 waits
        // The waiting task reads state 1.
        assertEquals(1, tasks()["jobC:20"]!!["state"])
        // With cellular downloads off, switching to cellular pauses all four others: state 3 and
        // isCellularPaused true.
        call("setAllowsCellular", """{"allowCellularDownload":false}""")
        host.network("cellular")
        for (k in others) assertEquals(listOf(3, true), tasks()[k]!!.let { listOf(it["state"], it["isCellularPaused"]) })
        // Removing the .rate files ends the slow serving, so the rest can finish.
        root.walk().filter { it.name.endsWith(".rate") }.forEach { it.delete() }
        host.network("wifi")
        host.network("cellular", other = true) // mobile data beside Wi-Fi: traffic stays on Wi-Fi
        // Each of the four must be in state 1, 2 or 4 and no longer cellular-paused.
        for (k in others) assertEquals(k, listOf(true, false), tasks()[k]!!.let { listOf(it["state"] in listOf(1, 2, 4), it["isCellularPaused"]) })
        // Resuming the hand-paused jobB:10 returns state 1, 2 or 4 as well.
        assertTrue((call("resumeDownload", """{"ccId":"jobB","quality":"10"}""").value as Map<*, *>)["state"] in listOf(1, 2, 4))

        val finished = { e: Any? -> e is Map<*, *> && e["event"] == "taskProgress" && (e["task"] as Map<*, *>)["progress"] == 1.0 }
        // All five job tasks must reach state 4 and some taskProgress event must carry progress
        // 1.0; the q ids have no tasks, so the filter keeps only the jobs.
        until { tasks().filterKeys { "$it".startsWith("job") }.values.map { it["state"] } == List(5) { 4 } && events.any(finished) }
        val done = tasks()
        // The lesson name given in startDownloads is kept on the finished task.
        assertEquals("L2", done["jobA:20"]!!["lessonName"])

        val file = File(done["jobA:20"]!!["filePath"] as String)
        // The file is the full 60 000 bytes; deleteDownload returns its key, removes the file and
        // drops the task.
        assertEquals(60000L, file.length())
        assertEquals("jobA:20", (call("deleteDownload", """{"ccId":"jobA","quality":"20"}""").value as Map<*, *>)["taskKey"])
        assertFalse(file.exists())
        assertFalse("jobA:20" in tasks())

        // The player is started with the task's filePath as video_path; an unknown ccId gives
        // vod_download_not_found and a call with no arguments gives bad_arguments.
        assertTrue(call("openOfflinePlayer", """{"ccId":"jobA","quality":"10"}""").ok)
        val intent = host.openStarted()!!
        assertEquals(CCVodOfflinePlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(done["jobA:10"]!!["filePath"], intent.getStringExtra("video_path"))
        assertEquals("vod_download_not_found", call("openOfflinePlayer", """{"ccId":"nope","quality":"10"}""").code)
        assertEquals("bad_arguments", call("startDownload").code)
    }

    /**
     * Takes the first declared method with that name, makes it callable and invokes it on the
     * CCVodDownloadBridge object with the given arguments.
     */
    private fun rule(name: String, vararg args: Any): Any? = CCVodDownloadBridge::class.java.declaredMethods
        .first { it.name == name }.apply { isAccessible = true }.invoke(CCVodDownloadBridge, *args)

    @Test
    fun stateMappingAndSpeedParsing() {
        // Native states go by hundreds, 0 to 500 mapping to 0 to 5; any other value, such as 7,
        // maps to 5.
        val states = mapOf(0 to 0, 100 to 1, 200 to 2, 300 to 3, 400 to 4, 500 to 5, 7 to 5)
        states.forEach { (native, state) -> assertEquals(state, rule("mapNativeState", native)) }
        // Units step by 1024: 2.5KB/s is 2 560, 1.5MB/s is 1 572 864 and 1GB/s is 1 073 741 824;
        // empty or unreadable text gives 0.0.
        val speeds = mapOf("512B/s" to 512.0, "2.5KB/s" to 2560.0, "1.5MB/s" to 1572864.0, "1GB/s" to 1073741824.0,
            "" to 0.0, "fast" to 0.0)
        speeds.forEach { (text, bytes) -> assertEquals(text, bytes, rule("parseSpeedToBytes", text)) }
    }

    @Test
    fun taskKeyDefaultsAndMetadataFallbackByCcId() {
        val events = host.listen("$ch/events")
        // No quality: the key ends in ":0", and pause finds the task by the same default.
        assertEquals("k1:0", (call("startDownload", """{"ccId":"k1"}""").value as Map<*, *>)["taskKey"])
        assertEquals("k1:0", (call("pauseDownload", """{"ccId":"k1"}""").value as Map<*, *>)["taskKey"])
        // A quality that is no number is queued as 0; the metadata found by ccId keeps the key and the names.
        val hd = call("startDownload", """{"ccId":"k2","quality":"hd","lessonName":"H","classId":5}""").value as Map<*, *>
        assertEquals(listOf("k2:hd", "H", 5), listOf(hd["taskKey"], hd["lessonName"], hd["classId"]))
        // The key keeps the text hd, and fetchTasks finds the task under it with its lesson name.
        assertEquals("H", tasks()["k2:hd"]!!["lessonName"])
        // A second one of the same video is refused by the SDK: an error and a taskCreateFailed event.
        assertEquals("vod_download_create_failed", call("startDownload", """{"ccId":"k2","quality":"sd"}""").code)
        assertTrue(events.any { it is Map<*, *> && it["event"] == "taskCreateFailed" && it["taskKey"] == "k2:sd" })
    }
}
