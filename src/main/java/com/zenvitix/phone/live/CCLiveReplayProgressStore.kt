/*
 * Keeps a resume position in seconds for each class and lesson in app-private SharedPreferences.
 * Saving a position within three seconds of the end removes the entry instead, so loadProgress
 * then returns 0.0. Any call with a class or lesson id of zero or below does nothing, and loading
 * returns 0.0.
 */
package com.zenvitix.phone.live

import android.content.Context
import android.content.SharedPreferences

object CCLiveReplayProgressStore {
    private const val PREF_NAME = "live_replay_progress"
    private const val MIN_SAVE_SECONDS = 1.0
    private const val END_THRESHOLD_SECONDS = 3.0

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * For example, class 12 and lesson 34 give the key "12_34".
     */
    private fun key(classId: Int, lessonId: Int): String = "${classId}_${lessonId}"

    fun loadProgress(context: Context, classId: Int, lessonId: Int): Double {
        if (classId <= 0 || lessonId <= 0) return 0.0
        // The value is stored as a Float, so it comes back with float precision, and a missing key
        // yields 0.0.
        return prefs(context).getFloat(key(classId, lessonId), 0f).toDouble()
    }

    fun saveProgress(context: Context, classId: Int, lessonId: Int, seconds: Double, durationSeconds: Double) {
        if (classId <= 0 || lessonId <= 0) return
        if (isNearEnd(seconds, durationSeconds)) {
            clearProgress(context, classId, lessonId)
            return
        }
        // Positions under one second are not written, and any earlier saved value stays as it was.
        if (seconds < MIN_SAVE_SECONDS) return
        prefs(context).edit().putFloat(key(classId, lessonId), seconds.toFloat()).apply()
    }

    fun clearProgress(context: Context, classId: Int, lessonId: Int) {
        if (classId <= 0 || lessonId <= 0) return
        prefs(context).edit().remove(key(classId, lessonId)).apply()
    }

    fun isNearEnd(seconds: Double, durationSeconds: Double): Boolean {
        if (durationSeconds <= 0.0) return false
        // With a duration of 600 s, any position of 597 s or more counts as the end. A duration of
        // zero or less never does.
        return seconds >= durationSeconds - END_THRESHOLD_SECONDS
    }
}
