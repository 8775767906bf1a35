/*
 * Download lifecycle callbacks keyed by taskKey: start, progress with byte counts and speed,
 * finish, error and pause.
 */
package com.zenvitix.phone.vod

interface CCVodLiveReplayDownloadBridgeHolder {
    fun onDownloadStart(taskKey: String)
    fun onDownloadProgress(taskKey: String, downloaded: Long, total: Long, speed: Double)
    fun onDownloadFinish(taskKey: String, downloaded: Long, total: Long)
    fun onDownloadError(taskKey: String, message: String)
    fun onDownloadPaused(taskKey: String)
}
