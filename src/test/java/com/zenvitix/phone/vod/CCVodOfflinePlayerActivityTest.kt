/*
 * Tests CCVodOfflinePlayerActivity on Robolectric's ShadowMediaPlayer, with time moved on the main
 * looper. open builds the activity for a file, with class 7 and lesson 3 in the intent, and hands
 * it a surface as a window would. It records every media player shadow the activity creates, so
 * players.size counts rebuilds and players.last() is the current one. saved() reads progress for
 * class 7, lesson 3, fail() fires the error listener on the newest player, and dialog() returns
 * the latest AlertDialog only while it shows.
 */
package com.zenvitix.phone.vod

import android.app.AlertDialog
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import com.zenvitix.phone.example.FileServer
import com.zenvitix.phone.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The offline player (job 7): a downloaded lesson plays, seeks, locks, pauses in the background and resumes; its rules. */
@RunWith(RobolectricTestRunner::class)
class CCVodOfflinePlayerActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<ShadowMediaPlayer>()

    /**
     * Runs the main looper tasks due within ms, so posted delays and periodic saves happen as if
     * that much time had passed.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun saved() = CCVodPlayerProgressStore.loadProgress(ctx, "7", 3)
    /**
     * Gives null when there is no dialog or the latest one is no longer showing.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    private fun fail(what: Int = -10000) = players.last().invokeErrorListener(what, 0)

    /** Opens the player on a file of [durationMs] as the window would: created, then given its surface. */
    private fun open(durationMs: Int, prepareDelayMs: Int = 0): CCVodOfflinePlayerActivity {
        val file = File(ctx.filesDir, "lesson.mp4").apply { writeBytes(ByteArray(8)) }
        // The duration and prepare delay are registered for this path before the activity creates
        // its player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(durationMs, prepareDelayMs))
        // The listener records every player the activity makes, rebuilds included.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val intent = Intent(ctx, CCVodOfflinePlayerActivity::class.java)
            .putExtra("video_path", file.path).putExtra("class_id", "7").putExtra("lesson_id", 3)
        return Robolectric.buildActivity(CCVodOfflinePlayerActivity::class.java, intent).setup().get().also {
            // The surface is handed over after setup, then 100 ms of looper time follows before
            // the activity is returned.
            it.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
            idle(100)
        }
    }

    @Test
    fun downloadedLessonPlaysSeeksLocksPausesInBackgroundAndReopensWhereItStopped() {
        // Clears the trace's static initialized flag by reflection so this test sets the trace up
        // again; the end reads its log file for offlineApplyResume.
        CCVodPlaybackTrace::class.java.getDeclaredField("initialized").run { isAccessible = true; setBoolean(null, false) }
        val root = Files.createTempDirectory("vod").toFile()
        File(root, "vod/offline7").mkdirs()
        File(root, "vod/offline7/qualities").writeText("""{"defaultQuality":20,"qualities":[{"quality":20,"desc":"HD"}]}""")
        File(root, "vod/offline7/20").writeBytes(ByteArray(40000))
        System.setProperty("cc.vod.server", FileServer(root) {}.url)
        val host = Host {}
        val ch = "microcoursenf/vod_download"
        val lesson = Host.json("""{"ccId":"offline7","quality":"20"}""")
        // Class 7 and lesson 3 are the keys saved() reads; the loop below waits up to 10 s of host
        // time for state 4.
        host.call(ch, "startDownload", Host.json("""{"ccId":"offline7","quality":"20","classId":7,"lessonId":3}"""))
        fun task() = (host.call(ch, "fetchTasks")!!.value as List<*>).map { it as Map<*, *> }.first { it["ccId"] == "offline7" }
        repeat(100) { if (task()["state"] != 4) host.advance(100) }
        // The downloaded file is registered at 120 s.
        host.media(task()["filePath"] as String, 120_000)

        assertTrue(host.call(ch, "openOfflinePlayer", lesson)!!.ok)
        host.openStarted()
        // The activity is found through the context of its forward button.
        var a = host.find("快进15秒")!!.context as CCVodOfflinePlayerActivity
        fun pos() = a.player!!.currentPosition
        idle(6_000)
        // After 6 s the position is about 6 s and the save about 5 s, the last 5 s mark.
        assertEquals(6.0, pos() / 1000.0, 0.5)
        assertEquals(5.0, saved(), 0.6)

        host.touch("", "drag", 110f, 439f, 160f, 439f) // along the seek bar (x 96..224 on this screen)
        val dragged = pos()
        // A drag from x 110 to 160 across the 96 to 224 bar of a 120 s video must land between 40
        // and 100 s.
        assertTrue("seek bar drag went to $dragged", dragged in 40_000..100_000)
        // Forward and back each move exactly 15 000 ms.
        host.tap("快进15秒")
        assertEquals(dragged + 15_000, pos())
        host.tap("快退15秒")
        assertEquals(dragged, pos())

        // Locking hides the skip and play controls, and unlocking brings them back.
        host.tap("锁开")
        assertNull(host.find("快进15秒"))
        assertNull(host.find("播放/暂停"))
        host.tap("锁闭")
        assertNotNull(host.find("快进15秒"))

        idle(2_000)
        // stop pauses, leaves foreground and saves the exact current position; start plays again.
        host.lifecycle("stop")
        assertFalse(a.player!!.isPlaying)
        assertFalse(CCVodPlaybackTrace.isForeground)
        assertEquals(pos() / 1000.0, saved(), 0.01)
        host.lifecycle("start")
        assertTrue(a.player!!.isPlaying && CCVodPlaybackTrace.isForeground)

        idle(1_000)
        host.lifecycle("finish")
        val left = saved()
        // About 3 s of play after the drag, 2 s before stop and 1 s after start, so finishing
        // saves about dragged + 3 s; reopening resumes within 0.2 s of it.
        assertEquals(dragged / 1000.0 + 3, left, 0.6)
        host.call(ch, "openOfflinePlayer", lesson)
        host.openStarted()
        a = host.find("快进15秒")!!.context as CCVodOfflinePlayerActivity
        assertEquals(left, pos() / 1000.0, 0.2)
        host.advance(300)
        assertTrue(File(ctx.filesDir, "vod_trace.log").readText().contains("offlineApplyResume"))
    }

    @Test
    fun progressIsSavedEveryFiveSecondsClearedNearTheEndAndNotResumedThere() {
        // On a 20 s file nothing is saved at 3 s, 5 s is saved at 5.5 s, still 5 at 8.5 s, and 10
        // at 10.5 s.
        val a = open(20_000)
        idle(3_000)
        assertEquals(0.0, saved(), 0.0)
        idle(2_500)
        assertEquals(5.0, saved(), 0.6)
        idle(3_000)
        assertEquals(5.0, saved(), 0.6)
        idle(2_000)
        assertEquals(10.0, saved(), 0.6)
        // 17.5 of 20 s is near the end, and within 600 ms the saved entry is cleared.
        a.player!!.seekTo(17_500)
        idle(600)
        assertEquals(0.0, saved(), 0.0)

        // 18 s saved with duration 0.0: the next open starts under 1 s and clears it.
        CCVodPlayerProgressStore.saveProgress(ctx, "7", 3, 18.0, 0.0)
        val b = open(20_000)
        assertTrue(b.player!!.currentPosition < 1_000)
        assertEquals(0.0, saved(), 0.0)
    }

    @Test
    fun startupErrorsAreRetriedThriceThenRecoveredOnceThenTheDialogShows() {
        open(60_000, prepareDelayMs = -1)
        // Four failures, each followed by 600 ms, show no dialog and leave five players, the first
        // and four rebuilds; the fifth failure shows the dialog without a new player.
        repeat(4) {
            fail()
            idle(600)
            assertNull(dialog())
        }
        assertEquals(5, players.size)
        fail()
        assertNotNull(dialog())
        assertEquals(5, players.size)
    }

    @Test
    fun aStallAtOnePointIsRebuiltTwiceThenTheDialogShows() {
        val a = open(60_000)
        // The stall times run on the wall clock: move them back instead of waiting.
        fun back(field: String, ms: Long) = CCVodOfflinePlayerActivity::class.java.getDeclaredField(field)
            .run { isAccessible = true; setLong(a, getLong(a) - ms) }
        // The first two stalls are rebuilt without a dialog and the third shows it, so only two
        // rebuilds happen and three players exist in all.
        repeat(3) { stall ->
            players.last().doStop() // still "playing", but the position stands
            idle(4_000)
            back("lastRecoverAtMs", 8_500) // 8 s after the last rebuild, still stalled: not stable playback
            idle(2_000)
            back("watchdogStalledSinceMs", 10_000)
            idle(2_500)
            assertEquals("stall ${stall + 1}", stall == 2, dialog() != null)
        }
        assertEquals(3, players.size)
    }

    @Test
    fun recoveryResumesWhereItFailedAtMostTwiceNotWithinThreeSecondsNorNearTheEndAndTheDialogRetries() {
        val a = open(60_000)
        // The recovery windows run on the wall clock: move the last recovery 3.5 s back instead of waiting.
        fun threeSecondsLater() = CCVodOfflinePlayerActivity::class.java.getDeclaredField("lastRecoverAtMs")
            .run { isAccessible = true; setLong(a, getLong(a) - 3_500) }
        // 4 s in, a failure rebuilds and resumes at 4 s within 0.3; a second failure 1 s later,
        // inside 3 s of that recovery, shows the dialog.
        idle(4_000)
        fail()
        idle(400)
        assertEquals(4.0, a.player!!.currentPosition / 1000.0, 0.3)
        idle(1_000)
        fail()
        assertNotNull("a second failure within 3 s", dialog())

        // The positive button retries at the 5 s where playback failed.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertEquals(5.0, a.player!!.currentPosition / 1000.0, 0.3)
        // Two failures, each 3.5 s after the last recovery, recover without a dialog; the third in
        // a row shows it.
        repeat(2) {
            threeSecondsLater()
            fail()
            idle(400)
            assertNull(dialog())
        }
        threeSecondsLater()
        fail()
        assertNotNull("a third recovery in a row", dialog())

        val b = open(60_000)
        // A failure at 58 of 60 s shows the dialog at once.
        b.player!!.seekTo(58_000)
        idle(100)
        fail()
        assertNotNull("near the end", dialog())
    }
}
