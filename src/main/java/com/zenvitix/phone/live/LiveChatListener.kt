/*
 * Receives chat history, realtime messages, per-user deletions, mute state changes and
 * announcements.
 */
package com.zenvitix.phone.live

interface LiveChatListener {
    fun onHistory(messages: List<LiveChatMessage>)
    fun onRealtime(message: LiveChatMessage)
    fun onDeleteUserMessages(userId: String)
    fun onMuted(muted: Boolean, message: String?)
    fun onAnnouncement(content: String, hasMore: Boolean)
}
