/*
 * Orders replay task records by updatedAtMilliseconds, oldest first. Ties compare equal, so a
 * stable sort keeps their input order.
 */
package com.zenvitix.phone.vod

import java.util.Comparator

internal class CCVodLiveReplayDownloadReplayComparator
    : Comparator<CCVodLiveReplayDownloadBridge.ReplayTaskRecord> {
    override fun compare(
        a: CCVodLiveReplayDownloadBridge.ReplayTaskRecord,
        b: CCVodLiveReplayDownloadBridge.ReplayTaskRecord
    ) = compareValues(a.updatedAtMilliseconds, b.updatedAtMilliseconds)
}
