/*
 * Maps numbered emoji tokens of the form [em2_NN], counted from 1, to entries of symbols and
 * rewrites them inside message text.
 */
package com.zenvitix.phone.live

object LiveEmojiCatalog {
    val symbols: List<String> = listOf(
        "😁", "😎", "😂", "😘", "😳", "😍", "😈", "🎁", "🆒", "🆙",
        "💯", "👍", "👏", "🎉", "🌹", "💎", "🚀", "💕", "🎂", "☕️"
    )

    /**
     * Index 0 gives "[em2_01]" and index 19 gives "[em2_20]".
     */
    fun token(index: Int): String = String.format(java.util.Locale.US, "[em2_%02d]", index + 1)

    fun emojiOf(token: String): String {
        val match = Regex("""\[em2_(\d{2})\]""").find(token) ?: return token
        val index = match.groupValues[1].toIntOrNull() ?: return token
        // Numbers outside 1..20, such as 00 or 21, leave the token as written.
        return symbols.getOrNull(index - 1) ?: token
    }

    fun replaceTokens(content: String): String {
        var result = content
        // Replace from the end so the ranges of earlier matches stay valid.
        Regex("""\[em2_(\d{2})\]""").findAll(content).toList().reversed().forEach { match ->
            result = result.replaceRange(match.range, emojiOf(match.value))
        }
        return result
    }
}
