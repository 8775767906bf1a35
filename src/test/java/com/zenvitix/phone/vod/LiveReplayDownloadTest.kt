/*
 * Drives the live replay download channel through a Host: methods are called by name with maps
 * built by key, and task lists are read back per owner account. Each test builds its own Host and
 * sets the network itself. Downloads come from a FileServer serving zip archives out of a temp
 * folder, or from loopback sockets that never answer or refuse, so no outside server is involved.
 * Waiting is done by polling with until, which settles the host between checks. The last test
 * calls the rate limiter directly and moves the Robolectric clock to end playback marks.
 */
package com.zenvitix.phone.vod

import android.os.Looper
import com.zenvitix.phone.example.FileServer
import com.zenvitix.phone.example.Host
import com.zenvitix.phone.vod.PlaybackActivitySignal.Level
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LiveReplayDownloadTest {
    /**
     * Method calls go to this channel; task events arrive on the same name plus "/events".
     */
    private val ch = "microcoursenf/live_replay_download"
    /**
     * Synchronized because the Host and FileServer callbacks add to it while the test thread reads
     * and clears it.
     */
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var host: Host

    /**
     * classId is always 7; url stays null for calls that only name an existing task, and owner is
     * Any? so tests can pass null or non-numeric ids.
     */
    private fun key(owner: Any?, lesson: Int, url: String? = null) =
        hashMapOf("ownerAccountId" to owner, "classId" to 7, "lessonId" to lesson, "downloadUrl" to url)

    /**
     * Returns the whole call result, so callers read either value (the task) or code (a
     * rejection).
     */
    private fun start(owner: Any?, lesson: Int, url: String) = host.call(ch, "startDownload", key(owner, lesson, url))!!

    @Suppress("UNCHECKED_CAST")
    private fun list(owner: String) = host.call(ch, "fetchTasks", key(owner, 0))!!.value as List<Map<String, Any?>>
    /**
     * associateBy keeps only the last task per lesson, so two qualities of one lesson fold into
     * one entry.
     */
    private fun tasks(owner: String) = list(owner).associateBy { it["lessonId"] as Int }

    /**
     * Fails with what as its message once ten seconds of wall time pass; each round sleeps 20 ms
     * and calls host.settle before checking again.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { what }
            Thread.sleep(20)
            host.settle()
        }
    }

    /**
     * Events without a task map give null, so the predicates below skip them.
     */
    private fun task(event: Any?) = (event as Map<*, *>)["task"] as? Map<*, *>

    /**
     * One entry, r/replay.mp4, of size bytes from a seeded Random, so the archive has the same
     * content on every run.
     */
    private fun zip(dir: File, name: String, size: Int) = File(dir, name).also { f ->
        ZipOutputStream(f.outputStream()).use { it.putNextEntry(ZipEntry("r/replay.mp4")); it.write(Random(1).nextBytes(size)) }
    }

    @Test
    fun downloadsPerAccountPausesResumesUnpacksAndDeletes() {
        host = Host { log += it }
        host.network("wifi")
        val dir = Files.createTempDirectory("replay").toFile()
        val server = FileServer(dir) { log += it }.url
        val url = server + "/" + zip(dir, "a.zip", 256 * 1024).name
        // The empty b.zip.whole file sits beside the archive; per the assertion message below,
        // b.zip is then sent whole on resume.
        val whole = server + "/" + zip(dir, "b.zip", 256 * 1024).name.also { File(dir, "$it.whole").writeText("") }
        val events = host.listen("$ch/events", key("101", 0))
        PlaybackActivitySignal.markLive() // 56 KB/s while the main clock stands still
        // Lesson 3 uses the same URL as lesson 1 but belongs to owner 202, so its task must stay
        // apart.
        start("101", 1, url); start("101", 2, whole); start("202", 3, url)
        assertEquals("live_replay_download_owner_required", start(null, 4, url).code)
        // At 56 KB/s a 256 KB archive needs about 4.6 s, so both lessons are still mid-transfer
        // when paused.
        until("progress of lessons 1 and 2") { listOf(1, 2).all { l -> events.any { task(it)?.get("lessonId") == l && task(it)?.get("progress") != 0.0 } } }
        val paused = host.call(ch, "pauseDownload", key("101", 1))!!.value as Map<*, *>
        // The pause call returns the updated task: state 3 with the reason manual.
        assertEquals(listOf("paused", 3, "manual"), listOf(paused["statusCode"], paused["state"], paused["pauseReason"]))
        host.call(ch, "pauseDownload", key("101", 2))
        host.call(ch, "resumeDownload", key("101", 1)); host.call(ch, "resumeDownload", key("101", 2))
        Thread.sleep(300); host.settle() // the paused threads' late reports change nothing
        assertEquals(listOf("downloading", "downloading"), listOf(1, 2).map { tasks("101")[it]!!["statusCode"] })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the mark runs out: full speed
        // Waits until all three tasks of both owners can be opened offline.
        until("unpacked") { (tasks("101") + tasks("202")).values.all { it["canOpenOffline"] == true } }
        // Resuming a.zip asked the server only for the rest of the file.
        assertTrue(log.any { it.startsWith("server GET /a.zip Range: bytes=") })
        val done = tasks("101")
        assertEquals(setOf(1, 2), done.keys)
        assertEquals(listOf("completed", 4), listOf(done[1]!!["statusCode"], done[1]!!["state"]))
        // Although b.zip was fetched again from its start, the count ends at the archive's full
        // length rather than counting the first part twice.
        assertEquals("b.zip sent whole on resume", File(dir, "b.zip").length(), done[2]!!["downloadedBytes"])
        assertEquals(setOf(3), tasks("202").keys)
        assertTrue(events.none { task(it)?.get("ownerAccountId") == "202" })
        val play = File(done[1]!!["playPath"] as String)
        assertTrue(File(play, "r/replay.mp4").isFile)
        // The index in the owner's folder holds two records, lessons 1 and 2; owner 202's task is
        // not in it.
        assertEquals(2, JSONArray(File(play.parentFile, "index.json").readText()).length())
        host.call(ch, "deleteDownload", key("101", 1)) // its archive, folder and resume offset go
        // What stays belongs to lesson 2: the index, its unpacked folder named
        // class_lesson_replay_quality, and its resume file keyed owner|class|lesson.
        assertEquals(setOf("index.json", "7_2_replay_original", "101|7|2||original.resume"), play.parentFile.list()!!.toSet())
        assertEquals(setOf(2), tasks("101").keys)
        log.clear()
        start("101", 1, url)
        until("downloaded again") { tasks("101")[1]!!["canOpenOffline"] == true }
        // With its resume offset deleted, lesson 1 is fetched from the start: no request carries a
        // Range header.
        assertTrue(log.none { "Range" in it })
        val hd = key("101", 1, url).apply { put("quality", "hd") } // the same lesson in a second quality
        host.call(ch, "startDownload", hd)
        // Uses list rather than tasks so that both quality records of lesson 1 are seen.
        fun lesson1() = list("101").filter { it["lessonId"] == 1 }
        until("both qualities unpacked") { lesson1().size == 2 && lesson1().all { it["canOpenOffline"] == true } }
        // Each quality unpacks to its own play folder.
        assertEquals(2, lesson1().map { it["playPath"] }.toSet().size)
        host.call(ch, "deleteDownload", hd)
        // Deleting the hd copy leaves the original quality's files in place.
        assertTrue(File(lesson1().single()["playPath"] as String, "r/replay.mp4").isFile)
    }

    @Test
    fun freshSetupReloadsRecordsFromIndexJsonAndFinishesUnpacking() {
        // Records are written to disk before the Host exists, so they can only reach it through
        // the index.json the setup reads.
        val dir = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cc_replay/505").apply { mkdirs() }
        val archive = zip(dir, "5_replay.zip", 1024).path
        fun record(lesson: Int, status: String) = JSONObject().put("taskKey", "505|7|$lesson").put("ownerAccountId", "505")
            .put("classId", 7).put("lessonId", lesson).put("archivePath", archive).put("filePath", archive)
            .put("networkSpeedBytesPerSecond", 0).put("status", status).put("decompressionState", 0)
        // Lesson 5 is completed but not yet unpacked (decompressionState 0); lesson 6 is expired.
        File(dir, "index.json").writeText(JSONArray().put(record(5, "completed")).put(record(6, "expired")).toString())
        // No network is set: the archive is already on disk, so unpacking alone must finish lesson
        // 5.
        host = Host { }
        until("unpacked") { tasks("505")[5]?.get("canOpenOffline") == true }
        assertTrue(File(tasks("505")[5]!!["playPath"] as String, "r/replay.mp4").isFile)
        assertEquals(listOf("expired", 5, true), tasks("505")[6]!!.let { listOf(it["statusCode"], it["state"], it["isCourseExpired"]) })
    }

    @Test
    fun atMostThreeRunTheRestQueueAndCellularPolicyPausesThem() {
        host = Host { }
        host.network("wifi")
        // The socket is never accepted, so connections sit unanswered and the tasks stay
        // downloading.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            val url = "http://127.0.0.1:${silent.localPort}/x.zip"
            val started = (1..4).map { (start("707", it, url).value as Map<*, *>).let { t -> t["statusCode"] to t["state"] } }
            // Three tasks run (state 2); the fourth is queued (state 1).
            assertEquals(List(3) { "downloading" to 2 } + ("queued" to 1), started)
            host.call(ch, "pauseDownload", key("707", 1))
            // Pausing one frees a slot, and the queued lesson 4 starts.
            assertEquals("downloading", tasks("707")[4]!!["statusCode"])
            // Resuming lesson 1 only queues it, since three are running again.
            assertEquals("queued", (host.call(ch, "resumeDownload", key("707", 1))!!.value as Map<*, *>)["statusCode"])
            host.call(ch, "setAllowsCellular", hashMapOf("allowCellularDownload" to false))
            host.network("cellular")
            val onCellular = tasks("707")
            // With cellular not allowed, the queued task stays queued while the three running ones
            // are paused for cellular.
            assertEquals("queued", onCellular[1]!!["statusCode"])
            for (i in 2..4) assertEquals(listOf("paused_for_cellular", 3, "cellular", true),
                onCellular[i]!!.let { listOf(it["statusCode"], it["state"], it["pauseReason"], it["isCellularPaused"]) })
            host.network("wifi")
            // Back on Wi-Fi, the three paused tasks run again.
            assertEquals(3, tasks("707").values.count { it["statusCode"] == "downloading" })
            host.network("cellular", other = true) // mobile data beside Wi-Fi: traffic stays on Wi-Fi
            assertEquals(3, tasks("707").values.count { it["statusCode"] == "downloading" })
            (1..4).forEach { host.call(ch, "deleteDownload", key("707", it)) }
        }
    }

    @Test
    fun forbiddenOrUnauthorizedExpiresOtherErrorsFail() {
        host = Host { }
        host.network("wifi")
        val dir = Files.createTempDirectory("replay").toFile()
        // The .status files name the code to answer for those archives; 404.zip has no file at
        // all.
        listOf(403, 401, 500).forEach { File(dir, "$it.zip.status").writeText("$it") }
        val url = FileServer(dir) { }.url
        // The socket is closed at once, so connections to its port are refused.
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val urls = listOf("$url/403.zip", "$url/401.zip", "$url/404.zip", "$url/500.zip", "http://127.0.0.1:$refused/x.zip")
        val ended = urls.mapIndexed { i, u ->
            start("808", i, u)
            // Each URL is waited on until its task leaves downloading, then its end state is read.
            until(u) { tasks("808")[i]!!["statusCode"] != "downloading" }
            tasks("808")[i]!!.let { listOf(it["statusCode"], it["state"], it["isCourseExpired"]) }
        }
        // 403 and 401 mark the course expired; 404, 500 and a refused connection fail without
        // expiring it.
        assertEquals(List(2) { listOf("expired", 5, true) } + List(3) { listOf("failed", 5, false) }, ended)
    }

    @Test
    fun ownerAccountIdIsRequiredAndKeepsAccountsApart() {
        host = Host { }
        // With no network, started tasks stay queued.
        host.network("none")
        val events = host.listen("$ch/events", key("911", 0))
        start("911", 1, "http://127.0.0.1:1/a.zip"); start("912", 1, "http://127.0.0.1:1/a.zip")
        host.settle()
        assertEquals(listOf("911" to "queued"), tasks("911").values.map { it["ownerAccountId"] to it["statusCode"] })
        assertEquals(listOf("912"), tasks("912").values.map { it["ownerAccountId"] })
        assertEquals(listOf("911"), events.mapNotNull { task(it)?.get("ownerAccountId") })
        // A null, non-numeric, zero or blank owner is rejected with the same code.
        for (bad in listOf(null, "abc", "0", " ")) {
            assertEquals("live_replay_download_owner_required", host.call(ch, "fetchTasks", key(bad, 0))!!.code)
        }
        // In a batch, a bad task is reported among the failures while the call itself still
        // returns a value.
        val batch = host.call(ch, "startDownloads", hashMapOf("tasks" to arrayListOf(key(null, 2))))!!.value as Map<*, *>
        assertEquals("live_replay_download_owner_required", ((batch["failures"] as List<*>)[0] as Map<*, *>)["code"])
        host.call(ch, "deleteDownload", key("911", 1)); host.call(ch, "deleteDownload", key("912", 1))
    }

    @Test
    fun rateLimiterFollowsThePlaybackSignal() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1)) // marks left by earlier tests run out
        var calls = 0
        // At level NONE, 8 MB is granted on a single call of the callback, with no waiting.
        DownloadRateLimiter.acquire(8 shl 20) { calls++; false }
        assertEquals(Level.NONE to 1, PlaybackActivitySignal.level() to calls)
        PlaybackActivitySignal.markThrottle()
        calls = 0
        DownloadRateLimiter.acquire(56 * 1024) { calls++; false } // 512 KB/s: a few 40 ms slices
        assertEquals(Level.THROTTLE, PlaybackActivitySignal.level())
        // 56 KB at 512 KB/s takes about 110 ms, roughly three 40 ms slices; six leaves slack.
        assertTrue("$calls slices", calls <= 6)
        PlaybackActivitySignal.markLive()
        assertEquals(Level.LIVE, PlaybackActivitySignal.level())
        DownloadRateLimiter.acquire(28 * 1024) { false } // empties the bucket
        val t0 = System.nanoTime()
        DownloadRateLimiter.acquire(28 * 1024) { false } // 56 KB/s: about half a second
        // 28 KB at 56 KB/s needs 0.5 s; the check asks for only half that, 250 ms.
        assertTrue(System.nanoTime() - t0 >= 250_000_000L)
        // Two seconds on, the live mark has run out and the level falls back to NONE.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        assertEquals(Level.NONE, PlaybackActivitySignal.level())
    }
}
