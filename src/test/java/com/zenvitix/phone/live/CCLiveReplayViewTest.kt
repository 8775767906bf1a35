/*
 * Tests the replay platform view for online and downloaded recordings, in a landscape 800 by 400
 * dp configuration. serveReplay writes a small file into a local FileServer, points DWLiveReplay
 * at it through a system property and registers the file's duration with the host. open creates
 * the view, calls openReplay, expects success with null and advances 600 ms. The tests then work
 * the online DWLiveReplay or DWLiveLocalReplay instance through taps and pushes. They check
 * playback state, positions, panels, toasts, and the progress that CCLiveReplayProgressStore keeps
 * per class and lesson.
 */
package com.zenvitix.phone.live

import com.bokecc.sdk.mobile.live.replay.DWLiveLocalReplay
import com.bokecc.sdk.mobile.live.replay.DWLiveReplay
import com.zenvitix.phone.example.CloudPush
import com.zenvitix.phone.example.FileServer
import com.zenvitix.phone.example.Host
import com.zenvitix.phone.vod.PlaybackActivitySignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The replay view (microcoursenf/live_playback_view) online and from a downloaded folder, and the rules under it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class CCLiveReplayViewTest {
    /**
     * Read from Robolectric on each use; it is the context for the progress store and the base of
     * every file path.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val host by lazy { Host {} }
    /**
     * A getter, so each read returns what getInstance gives at that moment.
     */
    private val online get() = DWLiveReplay.getInstance()

    /** Serves /replay/r1/c1.mp4 as cc.replay.server and registers its duration. */
    private fun serveReplay(durationMs: Int = 600_000) {
        // The served path replay/r1/c1.mp4 matches room r1 and record c1 used by openOnline.
        val root = File(app.filesDir, "server")
        File(root, "replay/r1").mkdirs()
        // Only the file's existence matters here; the duration the player reports is the one given
        // to host.media below.
        File(root, "replay/r1/c1.mp4").writeBytes(ByteArray(64))
        val url = FileServer(root) {}.url
        // The URL is handed over by system property, so it has to be set before the view opens the
        // replay.
        System.setProperty(DWLiveReplay.SERVER_PROPERTY, url)
        host.media("$url/replay/r1/c1.mp4", durationMs)
    }

    private fun open(vararg args: Pair<String, Any>): String {
        // createView returns the view id, and the channel is the view type followed by that id.
        val channel = "microcoursenf/live_playback_view/" + host.createView("microcoursenf/live_playback_view")
        // The pairs are copied into a HashMap, so openReplay gets a mutable map.
        assertEquals("success null", host.call(channel, "openReplay", HashMap(mapOf(*args))).toString())
        host.advance(600)
        return channel
    }

    /**
     * Class 3 and lesson 4 are the keys that progress is saved and loaded under.
     */
    private fun openOnline() = open("roomId" to "r1", "recordId" to "c1", "classId" to 3, "lessonId" to 4, "title" to "T")

    @Test
    fun onlineReplayPlaysSwitchesAndResumesAtTheSavedSecond() {
        serveReplay()
        val channel = openOnline()
        assertTrue(online.isPlaying)
        // While the online replay plays, the activity signal reads THROTTLE.
        assertEquals(PlaybackActivitySignal.Level.THROTTLE, PlaybackActivitySignal.level())
        CloudPush.push("replayQualities", listOf(10, 20))
        CloudPush.push("replayLines", 2)
        // Once a document URL is pushed, the switch control appears beside the video.
        CloudPush.push("docUrl", "doc")
        host.advance(600)
        assertNotNull("the document shows beside the video", host.find("切换"))
        // Picking the second quality and the second line leaves both labels showing; a failed
        // switch would show a toast instead, as the switch panel test checks.
        host.tap("画质"); host.tap("画质二")
        host.tap("线路"); host.tap("线路二")
        assertNotNull(host.find("画质二")); assertNotNull(host.find("线路二"))
        host.tap("播放/暂停")
        assertFalse(online.isPlaying)
        // Two 15 s forward skips while paused put the position at 30 s or more.
        host.tap("快进15秒"); host.tap("快进15秒")
        val saved = online.currentPosition
        assertTrue(saved >= 30_000)
        // dispose saves the position in seconds, so 30 250 ms reads back as 30.25.
        host.call(channel, "dispose")
        assertEquals(saved / 1000.0, CCLiveReplayProgressStore.loadProgress(app, 3, 4), 0.01)

        // The second open must resume at the saved second or later; saved / 1000 * 1000 drops the
        // milliseconds, so 30 250 is checked as at least 30 000.
        openOnline()
        assertTrue(online.isPlaying)
        assertTrue(online.currentPosition >= saved / 1000 * 1000)
        CCLiveReplaySession.instance.seekToPage(90) // a document page shown at 90 s
        host.advance(100)
        // Within 100 ms the page seek must land at 90 s, give or take half a second.
        assertEquals(90.0, online.currentPosition / 1000.0, 0.5)
    }

    @Test
    fun progressStoreKeepsOnlyMeaningfulPositions() {
        val store = CCLiveReplayProgressStore
        // Class 0 is not stored, so its load gives 0.0 while the same save for class 3 gives 50.0.
        store.saveProgress(app, 0, 4, 50.0, 600.0)
        store.saveProgress(app, 3, 4, 50.0, 600.0)
        assertEquals(0.0, store.loadProgress(app, 0, 4), 0.0)
        assertEquals(50.0, store.loadProgress(app, 3, 4), 0.01)
        store.saveProgress(app, 3, 4, 0.5, 600.0)
        assertEquals("under a second keeps the earlier one", 50.0, store.loadProgress(app, 3, 4), 0.01)
        // 598 of 600 is 2 s from the end and clears the entry; the same 598 saved with duration
        // 0.0 is then kept.
        store.saveProgress(app, 3, 4, 598.0, 600.0)
        assertEquals("near the end clears it", 0.0, store.loadProgress(app, 3, 4), 0.0)
        store.saveProgress(app, 3, 4, 598.0, 0.0)
        assertEquals("an unknown duration never counts as the end", 598.0, store.loadProgress(app, 3, 4), 0.01)
    }

    @Test
    fun loginErrorsLeaveTheViewUnprepared() {
        serveReplay()
        // A blank record id goes to the login, which fails; the reply is still success and the error only logged.
        val channel = open("roomId" to "r1", "recordId" to "", "classId" to 3, "lessonId" to 4)
        assertFalse(online.isPlaying)
        assertNull("no lock or quick seek before playback", host.find("锁开"))
        // The session reports a local replay ready even when its start failed.
        host.call(channel, "openReplay", hashMapOf("playPath" to File(app.filesDir, "missing").path))
        host.advance(600)
        assertNull(host.find("锁开"))
        // Even with the view reporting ready, tapping play/pause leaves the local replay stopped.
        host.tap("播放/暂停")
        assertFalse(DWLiveLocalReplay.getInstance().isPlaying)
    }

    @Test
    fun switchPanelsShowOnlyWhenSwitchingIsAvailableAndFailuresAreShown() {
        serveReplay()
        openOnline()
        CloudPush.push("replayQualities", listOf(10, 20))
        CloudPush.push("replayLines", 2)
        // Each label shows only while there is more than one option: two qualities and two lines
        // show both labels, and one of each hides both.
        host.settle()
        assertNotNull(host.find("画质")); assertNotNull(host.find("线路"))
        CloudPush.push("replayQualities", listOf(10))
        CloudPush.push("replayLines", 1)
        host.settle()
        assertNull(host.find("画质")); assertNull(host.find("线路"))
        CloudPush.push("replayQualities", listOf(10, 20))
        host.settle()
        host.tap("画质")
        // The qualities change to 30 and 40 while the panel still lists 10 and 20, so picking the
        // second entry fails with a toast.
        CloudPush.push("replayQualities", listOf(30, 40))
        host.tap("画质二")
        assertEquals("画质切换失败", ShadowToast.getTextOfLatestToast())
        assertNotNull("the label stays", host.find("画质"))
    }

    @Test
    fun downloadedReplayPlaysItsFolderAndResumesBySeeking() {
        // The play path handed to openReplay is this folder; the video inside is registered at 60
        // s.
        val folder = File(app.getExternalFilesDir(null), "cc_replay/1/4_c1").apply { mkdirs() }
        File(folder, "c1.mp4").writeBytes(ByteArray(64))
        host.media(File(folder, "c1.mp4").absolutePath, 60_000)
        // 20 s of a 60 s lesson is saved for class 3, lesson 4, so playback must resume at 20 s or
        // later.
        CCLiveReplayProgressStore.saveProgress(app, 3, 4, 20.0, 60.0)
        open("playPath" to folder.path, "roomId" to "r1", "recordId" to "c1", "classId" to 3, "lessonId" to 4)
        host.advance(600)
        val local = DWLiveLocalReplay.getInstance()
        assertTrue(local.isPlaying)
        // A play path takes the local route with no startLogin under DWLiveReplay, even though
        // room and record ids are given too.
        assertTrue("no online login", ShadowLog.getLogsForTag("DWLiveReplay").none { it.msg.startsWith("startLogin") })
        assertTrue(local.currentPosition >= 20_000)
        assertNull("no quality switch offline", host.find("画质"))
        assertNotNull("the document of the download shows", host.find("切换"))
    }
}
