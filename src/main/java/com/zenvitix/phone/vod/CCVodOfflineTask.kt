/*
 * An immutable record of one offline lesson download. It holds class and lesson ids, display
 * names, source ids, download and file paths, duration, progress, source, media type and state.
 * toMap flattens it into a string-keyed map whose keys match the property names.
 */
package com.zenvitix.phone.vod

data class CCVodOfflineTask(
    val classId: Int,
    val lessonId: Int,
    val orderId: Int?,
    val className: String,
    val lessonName: String,
    val teacherName: String,
    val chapterName: String,
    val tencentFileId: String,
    val ccId: String,
    val downloadUrl: String,
    val filePath: String,
    val playPath: String,
    val durationSeconds: Int,
    val progress: Double,
    val source: Int,
    val mediaType: String,
    val state: Int
) {
    /**
     * All 17 properties are always present as keys. A missing orderId appears as a null value
     * rather than an absent key.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "classId" to classId,
            "lessonId" to lessonId,
            "orderId" to orderId,
            "className" to className,
            "lessonName" to lessonName,
            "teacherName" to teacherName,
            "chapterName" to chapterName,
            "tencentFileId" to tencentFileId,
            "ccId" to ccId,
            "downloadUrl" to downloadUrl,
            "filePath" to filePath,
            "playPath" to playPath,
            "durationSeconds" to durationSeconds,
            "progress" to progress,
            "source" to source,
            "mediaType" to mediaType,
            "state" to state
        )
    }

}
