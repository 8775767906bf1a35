/*
 * Keeps one resume position per lesson in private SharedPreferences, stored as a float of seconds.
 * A blank classId or a non-positive lessonId makes loads return 0.0 and makes saves and clears do
 * nothing. Saving within the last three seconds deletes the entry instead, so a finished lesson
 * restarts from the beginning.
 */
package com.zenvitix.phone.vod

import android.content.Context
import android.content.SharedPreferences

object CCVodPlayerProgressStore {
    private const val PREF_NAME = "vod_player_progress"
    private const val END_THRESHOLD_SECONDS = 3.0
    private const val MIN_SAVE_SECONDS = 1.0

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * classId "abc" with lessonId 7 gives the key "abc_7".
     */
    private fun key(classId: String, lessonId: Int) = "${classId}_$lessonId"

    fun loadProgress(context: Context, classId: String, lessonId: Int): Double {
        if (classId.isBlank() || lessonId <= 0) return 0.0
        // A missing entry reads as 0.0; positions round-trip through Float precision.
        return prefs(context).getFloat(key(classId, lessonId), 0f).toDouble()
    }

    fun saveProgress(
        context: Context,
        classId: String,
        lessonId: Int,
        seconds: Double,
        durationSeconds: Double
    ) {
        if (classId.isBlank() || lessonId <= 0) return
        // The near-end check runs before the minimum check. With a duration of 600 and seconds of
        // 597.5, 597.5 >= 597, so the entry is cleared.
        if (isNearEnd(seconds, durationSeconds)) {
            clearProgress(context, classId, lessonId)
            return
        }
        // Positions under one second are skipped and leave any earlier saved value untouched.
        if (seconds < MIN_SAVE_SECONDS) return
        prefs(context)
            .edit()
            .putFloat(key(classId, lessonId), seconds.toFloat())
            .apply()
    }

    fun clearProgress(context: Context, classId: String, lessonId: Int) {
        if (classId.isBlank() || lessonId <= 0) return
        prefs(context)
            .edit()
            .remove(key(classId, lessonId))
            .apply()
    }

    fun isNearEnd(seconds: Double, durationSeconds: Double): Boolean {
        // A zero or negative duration is never near the end, so progress is kept when the length
        // is unknown.
        return durationSeconds > 0 && seconds >= durationSeconds - END_THRESHOLD_SECONDS
    }
}
