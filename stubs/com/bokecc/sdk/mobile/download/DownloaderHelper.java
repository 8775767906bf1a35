// Stand-in for DownloaderHelper (quality lookup): asks the loopback VOD server (see VodServer) for each video's qualities.
package com.bokecc.sdk.mobile.download;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloaderHelper {
    private static final String TAG = "DownloaderHelper";

    private final String userId;
    private final String apiKey;

    public DownloaderHelper(String userId, String apiKey) {
        this.userId = userId;
        this.apiKey = apiKey;
    }

    /** Looks the videos up one after another on a new thread and answers once on that thread. */
    public void getDownloadInfos(List<DownloadModel> models, OnDownloadInfoListener listener) {
        final List<DownloadModel> request = new ArrayList<>(models);
        Log.d(TAG, "getDownloadInfos userId=" + userId + " videos=" + request.size());
        Thread thread = new Thread(() -> {
            List<DownloadInfo> infos = new ArrayList<>();
            try {
                for (DownloadModel model : request) {
                    DownloadInfo info = VodServer.fetchInfo(model.getVideoId());
                    if (info == null) {
                        Log.w(TAG, "unknown video " + model.getVideoId());
                    } else {
                        infos.add(info);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "quality lookup failed: " + e.getMessage());
                infos = null;
            }
            listener.onDownloadInfo(infos);
        }, "vod-download-info");
        thread.setDaemon(true);
        thread.start();
    }
}
