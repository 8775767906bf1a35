/*
 * Drives the live room platform view through a Robolectric test host. Each test creates the view
 * with a room id, viewer name, title and template type, then pushes values through CloudPush, taps
 * labels and calls methods on the view's per-id channel. It then checks the views under the
 * activity's content frame, the log, toasts and the messages sent back to Dart. The host's line
 * callback fills out, which events() narrows to native-to-Dart events. freshSession destroys the
 * shared CCLiveRoomSession before each test, and the first test also follows
 * PlaybackActivitySignal through the room's whole life.
 */
package com.zenvitix.phone.live

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView
import com.zenvitix.phone.example.CloudPush
import com.zenvitix.phone.example.Host
import com.zenvitix.phone.vod.PlaybackActivitySignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The live room view (microcoursenf/live_room_view) from the start, and the rules under it. */
@RunWith(RobolectricTestRunner::class)
class CCLiveMediaViewTest {
    /**
     * Every line the host reports is appended here in order, so events() sees everything sent
     * since the host was first used in the test.
     */
    private val out = mutableListOf<String>()
    /**
     * Lazy, so the host and its activity are built only when a test first touches them, which is
     * after freshSession has run.
     */
    private val host by lazy { Host { out += it } }
    /**
     * The floating video or document is added straight to this frame beside the platform view, so
     * floating() and the final childCount check look here rather than inside the room view.
     */
    private val content get() = host.activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * The session is one shared instance, so without this a room logged in by one test would still
     * be there in the next.
     */
    @Before
    fun freshSession() = CCLiveRoomSession.getInstance().destroy()

    /**
     * Returns the view id that forms the channel name microcoursenf/live_room_view/<id>; the last
     * swap test passes templateType 0 and expects neither swap nor close control.
     */
    private fun room(roomId: String = "R1", templateType: Int = 5) = host.createView(
        CCLiveMediaView.VIEW_TYPE, hashMapOf("roomId" to roomId, "viewerName" to "Ann", "title" to "Math", "templateType" to templateType)
    )

    /** back, the viewer-count icon, fullscreen */
    private fun buttons(id: Int) = host.all(host.views[id]!!.view).filterIsInstance<ImageButton>()
    /**
     * Keeps only native-to-Dart lines and cuts everything up to "onEvent ", so what remains is the
     * map text, such as {payload={}, type=backRequested}, that the tests compare.
     */
    private fun events() = out.filter { it.startsWith("native->dart") }.map { it.substringAfter("onEvent ") }
    /**
     * single() fails unless exactly one direct child of content other than the room view exists,
     * so this both asserts there is one float and returns it.
     */
    private fun floating(id: Int) = host.all(content).single { it.parent === content && it !== host.views[id]!!.view } as FrameLayout

    @Test
    fun roomLogsInPlaysWithFloatingVideoAndAnswersDart() {
        val id = room()
        // The logged id must be followed by a space, so a longer user id that starts with the same
        // text does not match.
        assertTrue(ShadowLog.getLogsForTag("DWLive").any { it.msg.contains("userId=${CCLiveUserId.ACCOUNT_USER_ID} ") })
        assertTrue("the video floats over the document", floating(id).getChildAt(0) is HDMediaView)
        // A pushed viewer count of 42 must show up as the text 42 once the host has settled.
        CloudPush.push("count", 42); host.settle()
        assertNotNull(host.find("42"))
        CloudPush.push("lines", 2)
        // With two lines pushed, opening the line panel and picking the second leaves the second
        // line's label on screen.
        host.tap("线路"); host.tap("线路二")
        assertNotNull(host.find("线路二"))
        // Audio mode shows a notice text, and going back to video removes it again.
        host.tap("音频")
        assertNotNull(host.find("当前为音频模式"))
        host.tap("视频")
        assertNull(host.find("当前为音频模式"))
        // The fullscreen click only sends fullscreenRequested with enabled=true to Dart; Dart then
        // confirms through setFullscreenState, and both calls below reply success with null.
        buttons(id).last().performClick()
        assertEquals(listOf("{payload={enabled=true}, type=fullscreenRequested}"), events())
        val channel = "microcoursenf/live_room_view/$id"
        assertEquals("success null", host.call(channel, "setFullscreenState", hashMapOf("enabled" to true)).toString())
        assertEquals("success null", host.call(channel, "updateProducts", ArrayList<Any>()).toString())
        // The main looper is moved 1.1 s on before the activity signal must read LIVE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(PlaybackActivitySignal.Level.LIVE, PlaybackActivitySignal.level())
        // retry must still leave exactly one HDMediaView under content, so the video is replaced
        // rather than a second one added.
        assertEquals("success null", host.call(channel, "retry").toString())
        assertEquals(1, host.all(content).count { it is HDMediaView })
        // Both the channel dispose and the host's disposeView are run; after 2.5 s of looper time
        // the signal must be NONE and content must have no children at all.
        host.call(channel, "dispose")
        host.disposeView(id)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(PlaybackActivitySignal.Level.NONE, PlaybackActivitySignal.level())
        assertEquals("nothing of the room stays on screen", 0, content.childCount)
    }

    @Test
    fun blankRoomLogsTheLoginErrorAndShowsNoVideo() {
        room(roomId = " ")
        // A room id of a single space fails login with code -1, logged under CCLiveMediaView, and
        // no video view is created.
        assertTrue(ShadowLog.getLogsForTag("CCLiveMediaView").any { it.msg.startsWith("进房失败 code=-1") })
        assertTrue(host.all(content).none { it is HDMediaView })
    }

    @Test
    fun linePanelNamesLinesInChineseAndAFailedSwitchKeepsTheLine() {
        room()
        // Twelve lines make the panel show the numerals for ten and above, such as eleven and
        // twelve, as well as one.
        CloudPush.push("lines", 12)
        host.tap("线路")
        listOf("线路一", "线路十", "线路十一", "线路十二").forEach { assertNotNull(it, host.find(it)) }
        // The line count drops to one while the panel is still open, so picking line twelve must
        // fail with a toast and leave the line label in place.
        CloudPush.push("lines", 1)
        host.tap("线路十二")
        assertEquals("线路切换失败", ShadowToast.getTextOfLatestToast())
        assertNotNull(host.find("线路"))
    }

    @Test
    fun swapCloseAndDragTheFloatAndNoneWithoutDocument() {
        val id = room()
        // After the swap the float holds the document and the room view holds the video.
        host.tap("切换视频")
        assertTrue("the document floats", floating(id).getChildAt(0) !is HDMediaView)
        assertTrue(host.all(host.views[id]!!.view).any { it is HDMediaView })
        // Closing the float removes its close control, and the show-video control brings the float
        // back with its swap control.
        host.tap("×")
        assertNull(host.find("×"))
        host.tap("显示视频")
        assertNotNull(host.find("切换视频"))
        val float = floating(id)
        // The float's place before a drag that starts on the close control; afterwards it must
        // have moved left and down yet stay inside content, with left at least 0 and bottom at
        // most the content height.
        val (left, top) = float.left to float.top
        host.touch("×", "drag", -40f, 20f, -200f, 300f)
        assertTrue(float.left < left && float.top > top)
        assertTrue(float.left >= 0 && float.bottom <= content.height)

        host.disposeView(id)
        // A second room with template type 0 is opened after the first is disposed; it shows
        // neither swap nor close control.
        room(templateType = 0)
        assertNull(host.find("切换视频"))
        assertNull(host.find("×"))
    }

    @Test
    fun backLeavesFullscreenFirstThenAsksDart() {
        val id = room()
        val back = buttons(id).first()
        // In fullscreen, back asks Dart to leave fullscreen (enabled=false) instead of going back;
        // once Dart reports fullscreen off, back sends backRequested with an empty payload, and
        // the two events must come in that order.
        host.call("microcoursenf/live_room_view/$id", "setFullscreenState", hashMapOf("enabled" to true))
        back.performClick()
        host.call("microcoursenf/live_room_view/$id", "setFullscreenState", hashMapOf("enabled" to false))
        back.performClick()
        assertEquals(listOf("{payload={enabled=false}, type=fullscreenRequested}", "{payload={}, type=backRequested}"), events())
    }
}
