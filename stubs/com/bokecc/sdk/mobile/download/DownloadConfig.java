// Stand-in for DownloadConfig (what VodDownloadManager.insertDownload queues): the values of one download task.
package com.bokecc.sdk.mobile.download;

public class DownloadConfig {
    final String userId;
    final String apiKey;
    final String videoId;
    final String verificationCode;
    final String fileName;
    final int mode;
    final int quality;
    final String coverUrl;
    final int option;
    final String downloadPath;
    final boolean flag;

    /**
     * mode, option and flag are kept as given; this stand-in does not use them. downloadPath names the directory
     * for the file; null means the directory VodDownloadManager.init chose.
     */
    public DownloadConfig(String userId, String apiKey, String videoId, String verificationCode, String fileName,
                          int mode, int quality, String coverUrl, int option, String downloadPath, boolean flag) {
        this.userId = userId;
        this.apiKey = apiKey;
        this.videoId = videoId;
        this.verificationCode = verificationCode;
        this.fileName = fileName;
        this.mode = mode;
        this.quality = quality;
        this.coverUrl = coverUrl;
        this.option = option;
        this.downloadPath = downloadPath;
        this.flag = flag;
    }
}
