// Stand-in for OnDownloadInfoListener (the answer of DownloaderHelper.getDownloadInfos).
package com.bokecc.sdk.mobile.download;

import java.util.List;

public interface OnDownloadInfoListener {
    /**
     * Called once per request on a background thread. The list holds the videos the server knows, in request
     * order; unknown ids are left out. It is null when the server could not be asked at all.
     */
    void onDownloadInfo(List<DownloadInfo> list);
}
