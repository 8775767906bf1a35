/*
 * Tests the vod_player_view platform view: online playback from a local FileServer, loadLesson
 * request parsing, saved progress, definition order, the playlist and gestures. The host's line
 * callback fills lines, which waitFor polls and the first test filters for native-to-Dart calls.
 * player reads the CCVodEmbeddedPlayerView of view 0, so view 0 must exist before it is read.
 * loadOffline registers a temp file as a 60 s medium and loads lesson 3 of class c1 with a mixed
 * playlist and that file as the offline task.
 */
package com.zenvitix.phone.vod

import com.zenvitix.phone.example.FileServer
import com.zenvitix.phone.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CCVodEmbeddedPlayerViewTest {
    /**
     * Only the first created view is used, so the channel ends in 0.
     */
    private val channel = "microcoursenf/vod_player_view/0"
    private val lines = mutableListOf<String>()
    private val host by lazy { Host { lines += it } }
    private val player get() = host.views[0]!!.view as CCVodEmbeddedPlayerView

    private fun waitFor(what: String, count: Int = 1) {
        // Returns as soon as count lines contain the text, checking up to 100 times 50 ms apart,
        // and otherwise fails, listing every line.
        repeat(100) { if (lines.count { what in it } >= count) return; host.advance(50) }
        error("no $what in $lines")
    }

    private fun loadOffline(scene: String) {
        val file = File.createTempFile("lesson", ".mp4")
        host.media(file.path, 60_000)
        // The view is created only once, so a second loadOffline in the same test reloads the same
        // player.
        if (host.views.isEmpty()) host.createView("microcoursenf/vod_player_view")
        // Playlist entries carry canPlay true, the string "1", false, and one bare string that is
        // no map; the playlist test shows only L4 can be picked.
        host.call(channel, "loadLesson", Host.json("""{"classId":"c1","lessonId":3,"scene":"$scene",
            "playlist":[{"lessonId":3,"lessonName":"L3","canPlay":true},{"lessonId":4,"lessonName":"L4","canPlay":"1"},
            {"lessonId":5,"lessonName":"L5","canPlay":false},"junk"],"offlineTask":{"filePath":"${file.path}"}}"""))
        host.advance(100)
    }

    @Test
    fun playsOnlineWithControlsAndResumesAfterSuspend() {
        val root = Files.createTempDirectory("vod").toFile()
        File(root, "vod/abc").mkdirs()
        File(root, "vod/abc/qualities").writeText(
            """{"defaultQuality":20,"qualities":[{"quality":20,"desc":"HD"},{"quality":10,"desc":"SD"}]}""")
        File(root, "vod/abc/20").writeText("x")
        File(root, "vod/abc/10").writeText("x")
        val server = FileServer(root) {}
        System.setProperty("cc.vod.server", server.url)
        // Both quality URLs are registered at 600 s.
        host.media("${server.url}/vod/abc/20", 600_000)
        host.media("${server.url}/vod/abc/10", 600_000)
        host.createView("microcoursenf/vod_player_view")
        val lesson = Host.json("""{"classId":"c1","lessonId":7,"lessonName":"Seven","ccId":"abc"}""")
        assertTrue(host.call(channel, "loadLesson", lesson)!!.ok)
        waitFor("playerPlaybackStarted")
        host.advance(600)
        assertEquals(PlaybackActivitySignal.Level.THROTTLE, PlaybackActivitySignal.level())

        // Speed 1.5 is reported to Dart as playerSpeedChanged 1.5, and choosing SD sets the
        // player's definition to 10 within 300 ms.
        host.tap("1.0x"); host.tap("1.5x")
        host.tap("HD"); host.tap("SD")
        host.advance(300)
        assertEquals(10, player.player!!.definition)
        // The tap only requests fullscreen; the state change follows once Dart calls
        // setFullscreen.
        host.tap("全屏")
        host.call(channel, "setFullscreen", Host.json("""{"fullscreen":true}"""))
        host.advance(2000)
        // suspendPlayback releases the player, so it reads null; reloading the same lesson then
        // resumes at 2 s or later after the 2 s advanced above.
        host.call(channel, "suspendPlayback")
        assertEquals(null, player.player)
        host.call(channel, "loadLesson", lesson)
        waitFor("playerPlaybackStarted", 2)
        host.advance(100)
        assertTrue(player.player!!.currentPosition >= 2000)
        host.call(channel, "dispose")
        host.disposeView(0)

        // Every native-to-Dart call on this channel in order, with the channel name cut off: one
        // start sequence per load and a last stop on dispose.
        val calls = lines.filter { it.startsWith("native->dart $channel") }.map { it.substringAfter("$channel ") }
        assertEquals(listOf("playerPlaybackStateChanged true", "playerPlaybackStarted null", "playerSpeedChanged 1.5",
            "playerFullscreenRequested true", "playerFullscreenStateChanged true", "playerPlaybackStateChanged false",
            "playerPlaybackStateChanged true", "playerPlaybackStarted null", "playerPlaybackStateChanged false"), calls)
        // The second word of each trace message is its step; two releases are expected, one from
        // suspend and one from dispose.
        val trace = ShadowLog.getLogsForTag(CCVodPlaybackTrace.TAG).map { it.msg.split(' ')[1] }
        assertTrue(trace.containsAll(listOf("embeddedPrepare", "embeddedPrepared", "embeddedDefinition", "embeddedRelease")))
        assertEquals(2, trace.count { it == "embeddedRelease" })
        server.stop()
    }

    @Test
    fun requestParsingAndErrors() {
        host.createView("microcoursenf/vod_player_view")
        // null, a non-map and a blank ccId are each rejected with vod_player_invalid_arguments,
        // and none of them sends anything to Dart.
        for (args in listOf(null, "x", Host.json("""{"classId":"c1","lessonId":7,"ccId":"  "}"""))) {
            assertEquals("vod_player_invalid_arguments", host.call(channel, "loadLesson", args)!!.code)
        }
        assertTrue(lines.none { it.startsWith("native->dart") })
        val request = CCVodEmbeddedPlayerRequest.fromArguments(
            Host.json("""{"lessonId":"12","scene":"nope","offlineTask":{"orderId":"x"},"playlist":"no"}""") as Map<*, *>)
        // lessonId "12" parses to 12; the offline task exists but reads orderId "x" as null, an
        // unknown scene is not standalone, and a playlist that is no list is empty.
        assertEquals(12, request.lessonId)
        assertEquals(null, request.offlineTask!!.orderId)
        assertFalse(request.isStandaloneEmbeddedScene)
        assertTrue(request.playlist.isEmpty())
        // productPreview counts as a standalone embedded scene.
        assertTrue(CCVodEmbeddedPlayerRequest.fromArguments(mapOf("ccId" to "a", "scene" to "productPreview"))
            .isStandaloneEmbeddedScene)
    }

    @Test
    fun progressResumesUntilNearTheEnd() {
        val context = RuntimeEnvironment.getApplication()
        val store = CCVodPlayerProgressStore
        // 42 of 600 is kept, 0.5 is under a second and does not replace it, and an empty class id
        // is not stored; lesson 4 was never saved and reads 0.0, and 597 of 600 clears lesson 3.
        store.saveProgress(context, "c1", 3, 42.0, 600.0)
        store.saveProgress(context, "c1", 3, 0.5, 600.0)
        store.saveProgress(context, "", 3, 50.0, 600.0)
        assertEquals(42.0, store.loadProgress(context, "c1", 3), 0.01)
        assertEquals(0.0, store.loadProgress(context, "c1", 4), 0.0)
        store.saveProgress(context, "c1", 3, 597.0, 600.0)
        assertEquals(0.0, store.loadProgress(context, "c1", 3), 0.0)

        // With 20 of 60 saved, the offline load resumes at 20 s or later, and loading another
        // lesson saves lesson 3 again at about 20 s.
        store.saveProgress(context, "c1", 3, 20.0, 60.0)
        loadOffline("course")
        assertTrue(player.player!!.currentPosition >= 20_000)
        host.call(channel, "loadLesson", Host.json("""{"classId":"c1","lessonId":9,"ccId":"z"}"""))
        assertEquals(20.0, store.loadProgress(context, "c1", 3), 1.0)
        // 58 s saved with duration 0.0 is stored, but on the 60 s file the next load starts under
        // 1 s and clears it.
        store.saveProgress(context, "c1", 3, 58.0, 0.0)
        loadOffline("course")
        assertTrue(player.player!!.currentPosition < 1000)
        assertEquals(0.0, store.loadProgress(context, "c1", 3), 0.0)
    }

    @Test
    fun definitionsSortLowestFirst() {
        // Inserted as HD, FHD, SD; sorting by value gives SD 10, HD 20, FHD 30.
        val entries = linkedMapOf("HD" to 20, "FHD" to 30, "SD" to 10).entries
        assertEquals(listOf("SD", "HD", "FHD"),
            entries.sortedWith(CCVodEmbeddedPlayerViewDefinitionComparator()).map { it.key })
    }

    @Test
    fun playlistOffersOnlyPlayableOtherLessons() {
        loadOffline("course")
        // L5 cannot play and L3 is the current lesson, so neither tap sends playerSelectLesson;
        // L4, with canPlay "1", does, with id 4.
        host.tap("选集"); host.tap("L5"); host.tap("L3")
        host.tap("选集"); host.tap("L4")
        assertEquals(listOf("4"), lines.filter { "playerSelectLesson" in it }.map { it.substringAfterLast(' ') })
    }

    @Test
    fun gesturesOnlyWhenPreparedAndNotInEmbeddedPreview() {
        // A gesture host over a fresh view with no lesson has gestures off.
        val gestures = CCVodEmbeddedPlayerGestureHost(CCVodEmbeddedPlayerView(RuntimeEnvironment.getApplication()))
        assertFalse(gestures.gestureEnabled)
        loadOffline("productPreview")
        // In productPreview a double tap leaves the player playing; after setFullscreen true it
        // pauses, and once locked another double tap does not start it again.
        host.touch("", "double", 150f, 250f)
        assertTrue(player.isPlaying)
        host.call(channel, "setFullscreen", Host.json("""{"fullscreen":true}"""))
        host.touch("", "double", 150f, 250f)
        assertFalse(player.isPlaying)
        host.tap("锁开")
        host.touch("", "double", 150f, 250f)
        assertFalse(player.isPlaying)
    }
}
