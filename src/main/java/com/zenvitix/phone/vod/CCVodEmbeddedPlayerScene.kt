/*
 * Maps the scene string from Dart to a playback scene, with COURSE as the default.
 */
package com.zenvitix.phone.vod

enum class CCVodEmbeddedPlayerScene(
    val value: String,
) {
    COURSE("course"),
    PRODUCT_PREVIEW("productPreview"),
    QUESTION_ANALYSIS("questionAnalysis");

    companion object {
        fun fromValue(value: String?): CCVodEmbeddedPlayerScene {
            // The match is exact and case-sensitive, so null, "Course" or "productpreview" all
            // yield COURSE.
            return values().firstOrNull { it.value == value } ?: COURSE
        }
    }
}
