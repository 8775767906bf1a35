/*
 * Turns an SDK ChatMessage into an immutable chat row, dropping rejected or blank messages, and
 * derives display text by swapping emoji tokens through LiveEmojiCatalog.
 */
package com.zenvitix.phone.live

import com.bokecc.sdk.mobile.live.pojo.ChatMessage

data class LiveChatMessage(
    val id: String,
    val content: String,
    val userId: String,
    val userName: String,
    val avatarURL: String,
    val role: String,
    val groupId: String,
    val time: String,
    val isSilencedEcho: Boolean = false
) {
    // Image messages look like "[img_<url>]"; only http(s) URLs are accepted.
    val imageURL: String?
        get() {
            if (!content.startsWith("[img_") || !content.endsWith("]")) return null
            val url = content.substring(5, content.length - 1).trim()
            return url.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        }

    val displayContent: String
        get() = LiveEmojiCatalog.replaceTokens(content)

    /**
     * Roles match case-insensitively, and any role not listed gives null.
     */
    val displayRole: String?
        get() = when (role.lowercase()) {
            "publisher" -> "讲师"
            "teacher" -> "助教"
            "host" -> "主持人"
            else -> null
        }

    /**
     * Silenced echoes get a fixed suffix appended after emoji replacement.
     */
    val displayContentWithEcho: String
        get() = if (isSilencedEcho) "$displayContent（仅自己可见）" else displayContent

    val copyableText: String
        get() = displayContent

    companion object {
        fun fromChatMessage(msg: ChatMessage, silencedEcho: Boolean = false): LiveChatMessage? {
            // Messages with status "1" and those empty after trimming yield null, so callers must
            // skip them.
            if (msg.status == "1") return null
            val text = msg.message?.trim().orEmpty()
            if (text.isEmpty()) return null
            val userId = msg.userId.orEmpty()
            val groupId = msg.groupId.orEmpty()
            val time = msg.time.orEmpty()
            // Without a chatId the id becomes "groupId|userId|time|text", e.g. "g1|u7|10:02|hi",
            // so equal texts from one user at one time collide.
            return LiveChatMessage(
                id = msg.chatId?.takeIf { it.isNotEmpty() } ?: "$groupId|$userId|$time|$text",
                content = text,
                userId = userId,
                userName = msg.userName?.takeIf { it.isNotEmpty() } ?: "匿名用户",
                avatarURL = msg.avatar.orEmpty(),
                role = msg.userRole.orEmpty(),
                groupId = groupId,
                time = time,
                isSilencedEcho = silencedEcho
            )
        }
    }
}
