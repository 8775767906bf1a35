package com.zenvitix.phone.live

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvitix.phone.example.CloudPush
import com.zenvitix.phone.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The live chat view (microcoursenf/live_room_chat_view) beside a live room, and the rules under it. */
@RunWith(RobolectricTestRunner::class)
class CCLiveChatViewTest {
    private val host by lazy { Host {} }
    private var chat = -1

    @Before
    fun freshSession() = CCLiveRoomSession.getInstance().destroy()

    private fun room(name: String = "Ann") =
        host.createView(CCLiveMediaView.VIEW_TYPE, hashMapOf("roomId" to "R1", "viewerName" to name))

    private fun chatView() = host.createView("microcoursenf/live_room_chat_view", HashMap<String, Any>()).also { chat = it }

    private fun msg(id: String, user: String, text: String) =
        hashMapOf("chatId" to id, "userId" to user, "userName" to user, "message" to text)

    private fun rows() = host.all(host.views[chat]!!.view).filterIsInstance<RecyclerView>().single()
        .let { r -> (0 until r.childCount).map { r.getChildAt(it) as ViewGroup } }

    /** "name|text" per row; own rows (avatar last) start with ">". */
    private fun shown() = rows().map { row ->
        (if (row.getChildAt(0) is LinearLayout) ">" else "") +
            host.all(row).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.joinToString("|") { it.text }
    }

    private fun sends() = ShadowLog.getLogsForTag("DWLive").count { it.msg.startsWith("sendPublicChatMsg") }

    @Test
    fun chatShowsHistoryAndNewMessagesSendsWithEmojiOpensImagesAndCopies() {
        room(); chatView()
        CloudPush.push("history", arrayListOf(msg("h1", "Bob", "hi [em2_12]"), msg("h2", "Tea", "welcome").apply { put("role", "publisher") }))
        CloudPush.push("history", arrayListOf(msg("h1", "Bob", "hi [em2_12]")))
        host.type("nice")
        host.tap("😁"); host.tap("😍")
        host.tap("发送")
        host.type(""); host.tap("发送")
        assertEquals(1, sends())
        assertEquals(listOf("Bob|hi 👍", "Tea|讲师|welcome", ">Ann（我）|😍nice"), shown())
        CloudPush.push("announcement", hashMapOf("hasMore" to true, "content" to "notes"))
        CloudPush.push("delete", "Bob")
        host.settle()
        assertTrue(host.find("notes")!!.isShown)
        assertEquals(listOf("Tea|讲师|welcome", ">Ann（我）|😍nice"), shown())
        rows().last().performLongClick()
        val clipboard = host.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("😍nice", clipboard.primaryClip!!.getItemAt(0).text)
        CloudPush.push("chat", msg("c1", "Cat", "[img_http://127.0.0.1:9/x.png]"))
        host.settle()
        host.touch("Cat", "tap", 5f, 5f)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aMessageShowsOnceWhateverWayItComesBack() {
        room()
        CloudPush.push("history", arrayListOf(msg("h1", "Bob", "one"), msg("h2", "Bob", "two")))
        chatView()
        CloudPush.push("history", arrayListOf(msg("h1", "Bob", "one"), msg("h2", "Bob", "two"), msg("h3", "Bob", "three")))
        CloudPush.push("chat", msg("h2", "Bob", "two"))
        host.settle()
        assertEquals(listOf("Bob|one", "Bob|two", "Bob|three"), shown())
    }

    @Test
    fun ownMessagesFollowTheViewerNameGivenAfterTheChatOpened() {
        room("Ann")
        chatView()
        room("Zed")
        CloudPush.push("chat", msg("c1", "Zed", "mine"))
        CloudPush.push("chat", msg("c2", "Ann", "theirs"))
        host.settle()
        assertEquals(listOf(">Zed（我）|mine", "Ann|theirs"), shown())
    }

    @Test
    fun muteBlocksSendingUntilUnbanned() {
        room(); chatView()
        CloudPush.push("ban", 1)
        host.settle()
        val input = host.all(host.views[chat]!!.view).filterIsInstance<EditText>().single()
        assertFalse(input.isEnabled)
        input.setText("hello")
        host.tap("发送")
        assertEquals(0, sends())
        assertTrue(host.all(host.views[chat]!!.view).any { it.isShown && (it as? TextView)?.text == "您已被禁言" })
        CloudPush.push("unban", 1)
        host.settle()
        host.tap("发送")
        assertEquals(listOf(">Ann（我）|hello"), shown())
    }

    @Test
    fun emojiTokensGoInAtTheSelectionAndShowAsEmoji() {
        room(); chatView()
        val input = host.all(host.views[chat]!!.view).filterIsInstance<EditText>().single()
        input.setText("a-b")
        input.setSelection(1, 2)
        host.tap("😁"); host.tap("😎")
        assertEquals("a[em2_02]b", input.text.toString())
        assertEquals("😁x[em2_21]👍", LiveEmojiCatalog.replaceTokens("[em2_01]x[em2_21][em2_12]"))
    }
}
