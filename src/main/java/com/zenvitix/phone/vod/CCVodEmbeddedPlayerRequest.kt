/*
 * Converts the loosely typed argument map from Dart into a typed playback request. The private
 * coercion helpers never throw: absent or malformed values become "", 0, 0.0, false or null. The
 * only check that throws needs a non-blank ccId unless an offline task is present. When an offline
 * task is present the request counts as offline playback. The scene defaults to COURSE when it is
 * unknown.
 */
package com.zenvitix.phone.vod

data class CCVodEmbeddedPlayerRequest(
    val classId: String,
    val className: String,
    val teacherName: String,
    val lessonId: Int,
    val lessonName: String,
    val ccId: String,
    val classMode: Int,
    val scene: CCVodEmbeddedPlayerScene,
    val playlist: List<CCVodEmbeddedPlayerPlaylistItem>,
    val offlineTask: CCVodOfflineTask?,
) {
    val isOfflinePlayback: Boolean
        get() = offlineTask != null

    /**
     * True for PRODUCT_PREVIEW and QUESTION_ANALYSIS, including when an unknown scene string fell
     * back to... no, an unknown string yields COURSE, so this is false then.
     */
    val isStandaloneEmbeddedScene: Boolean
        get() = scene != CCVodEmbeddedPlayerScene.COURSE

    companion object {
        fun fromArguments(arguments: Map<*, *>): CCVodEmbeddedPlayerRequest {
            val request = CCVodEmbeddedPlayerRequest(
                classId = arguments["classId"].asStringValue(),
                className = arguments["className"].asStringValue(),
                teacherName = arguments["teacherName"].asStringValue(),
                lessonId = arguments["lessonId"].asIntValue(),
                lessonName = arguments["lessonName"].asStringValue(),
                ccId = arguments["ccId"].asStringValue(),
                classMode = arguments["classMode"].asIntValue(),
                scene = CCVodEmbeddedPlayerScene.fromValue(arguments["scene"]?.toString()),
                playlist = arguments["playlist"].asPlaylistValue(),
                offlineTask = arguments["offlineTask"].asOfflineTaskValue(),
            )

            // Offline requests may omit ccId. For online playback, a ccId of "   " trims to empty
            // and is rejected.
            if (!request.isOfflinePlayback && request.ccId.isBlank()) {
                throw CCVodEmbeddedPlayerException("vod_player_invalid_arguments", "缺少录播课时 ccId，无法加载 Android 原生播放器。")
            }

            return request
        }

        /**
         * Trims and stringifies any value: " abc " becomes "abc", 12 becomes "12", and null
         * becomes "".
         */
        private fun Any?.asStringValue(): String = this?.toString()?.trim().orEmpty()

        /**
         * Numbers truncate, so 3.9 gives 3. "12" gives 12, but "12.5" and null give 0.
         */
        private fun Any?.asIntValue(): Int = when (this) {
            is Int -> this
            is Number -> toInt()
            is String -> toIntOrNull() ?: 0
            else -> 0
        }

        /**
         * Keeps "missing" distinct from zero. An absent orderId stays null, whereas asIntValue
         * would give 0.
         */
        private fun Any?.asNullableIntValue(): Int? = when (this) {
            null -> null
            is Int -> this
            is Number -> toInt()
            is String -> toIntOrNull()
            else -> null
        }

        /**
         * Parses "0.5" to 0.5; anything unparsable gives 0.0.
         */
        private fun Any?.asDoubleValue(): Double = when (this) {
            is Double -> this
            is Float -> toDouble()
            is Number -> toDouble()
            is String -> toDoubleOrNull() ?: 0.0
            else -> 0.0
        }

        /**
         * Numbers are truncated before the test, so 0.5 is false and 2 is true. Strings are
         * matched case-insensitively after trimming: " Yes " is true and "on" is false.
         */
        private fun Any?.asBoolValue(): Boolean = when (this) {
            is Boolean -> this
            is Number -> toInt() != 0
            is String -> trim().lowercase() in listOf("true", "1", "yes")
            else -> false
        }

        private fun Any?.asPlaylistValue(): List<CCVodEmbeddedPlayerPlaylistItem> {
            // A non-list value yields an empty playlist, and entries that are not maps are dropped
            // silently.
            val values = this as? List<*> ?: return emptyList()
            return values.mapNotNull { raw ->
                val item = raw as? Map<*, *> ?: return@mapNotNull null
                CCVodEmbeddedPlayerPlaylistItem(
                    lessonId = item["lessonId"].asIntValue(),
                    lessonName = item["lessonName"].asStringValue(),
                    canPlay = item["canPlay"].asBoolValue(),
                )
            }
        }

        /**
         * A non-map value means no offline task, which makes the request online.
         */
        private fun Any?.asOfflineTaskValue(): CCVodOfflineTask? {
            val map = this as? Map<*, *> ?: return null
            return CCVodOfflineTask(
                classId = map["classId"].asIntValue(),
                lessonId = map["lessonId"].asIntValue(),
                orderId = map["orderId"].asNullableIntValue(),
                className = map["className"].asStringValue(),
                lessonName = map["lessonName"].asStringValue(),
                teacherName = map["teacherName"].asStringValue(),
                chapterName = map["chapterName"].asStringValue(),
                tencentFileId = map["tencentFileId"].asStringValue(),
                ccId = map["ccId"].asStringValue(),
                downloadUrl = map["downloadUrl"].asStringValue(),
                filePath = map["filePath"].asStringValue(),
                playPath = map["playPath"].asStringValue(),
                durationSeconds = map["durationSeconds"].asIntValue(),
                progress = map["progress"].asDoubleValue(),
                source = map["source"].asIntValue(),
                mediaType = map["mediaType"].asStringValue(),
                state = map["state"].asIntValue(),
            )
        }
    }
}
