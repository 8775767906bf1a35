/*
 * One playlist entry; canPlay decides whether the lesson is selectable.
 */
package com.zenvitix.phone.vod

data class CCVodEmbeddedPlayerPlaylistItem(
    val lessonId: Int,
    val lessonName: String,
    val canPlay: Boolean,
)
