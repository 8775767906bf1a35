package com.zenvitix.phone.example

import com.bokecc.sdk.mobile.live.DWLive
import com.bokecc.sdk.mobile.live.pojo.ChatMessage
import com.bokecc.sdk.mobile.live.pojo.LiveLineInfo
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo
import com.bokecc.sdk.mobile.live.replay.DWLiveReplay
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLineInfo
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQualityinfo

/** Plays what the CC cloud pushes to the live and replay SDK stand-ins' listeners. */
object CloudPush {
    fun chat(m: Map<*, *>) = ChatMessage().apply {
        m["chatId"]?.let { chatId = "$it" }
        userId = "${m["userId"] ?: ""}"
        userName = "${m["userName"] ?: ""}"
        userRole = "${m["role"] ?: ""}"
        avatar = "${m["avatar"] ?: ""}"
        groupId = "${m["groupId"] ?: ""}"
        message = "${m["message"] ?: ""}"
        time = "${m["time"] ?: ""}"
        status = "${m["status"] ?: "0"}"
    }

    /** [what]: chat, history, private, announcement, ban, unban, delete, count, lines, replayQualities, replayLines, docUrl. */
    fun push(what: String, a: Any?) {
        val m = a as? Map<*, *> ?: emptyMap<Any, Any>()
        when (what) {
            "chat" -> DWLive.pushPublicChatMessage(chat(m))
            "history" -> DWLive.pushHistoryChatMessages(ArrayList((a as List<*>).map { chat(it as Map<*, *>) }))
            "private" -> DWLive.pushPrivateChat(PrivateChatInfo().apply {
                fromUserId = "${m["userId"] ?: ""}"
                fromUserName = "${m["userName"] ?: ""}"
                fromUserRole = "${m["role"] ?: ""}"
                msg = "${m["message"] ?: ""}"
                time = "${m["time"] ?: ""}"
            })
            "announcement" -> DWLive.pushAnnouncement(m["hasMore"] == true, "${m["content"] ?: ""}")
            "ban" -> DWLive.pushBanChat((a as? Int) ?: 1)
            "unban" -> DWLive.pushUnBanChat((a as? Int) ?: 1)
            "delete" -> DWLive.pushBanDeleteChat("$a")
            "count" -> DWLive.pushUserCount(a as Int)
            "lines" -> DWLive.pushVideoAudioLines((0 until a as Int).map { LiveLineInfo(it) }, 0)
            "replayQualities" -> (a as List<*>).map { ReplayQualityinfo(it as Int) }
                .let { DWLiveReplay.pushVideoQualities(it, it.firstOrNull()) }
            "replayLines" -> DWLiveReplay.pushVideoAudioLines((0 until a as Int).map { ReplayLineInfo(it) }, 0)
            "docUrl" -> DWLiveReplay.pushDocUrlInfo("$a")
            else -> println("push: unknown $what")
        }
    }
}
