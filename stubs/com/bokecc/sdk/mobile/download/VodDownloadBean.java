// Stand-in for VodDownloadBean (the description of one download task): video, quality and the local file.
package com.bokecc.sdk.mobile.download;

public class VodDownloadBean {
    private final String videoId;
    private final int quality;
    private final String fileName;
    private final String videoPath;
    private volatile String desp;

    VodDownloadBean(String videoId, int quality, String fileName, String videoPath, String desp) {
        this.videoId = videoId;
        this.quality = quality;
        this.fileName = fileName;
        this.videoPath = videoPath;
        this.desp = desp;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getQuality() {
        return quality;
    }

    /** The quality's description as the server gives it; null until the task has asked the server. */
    public String getDesp() {
        return desp;
    }

    void setDesp(String desp) {
        this.desp = desp;
    }

    public String getFileName() {
        return fileName;
    }

    /** The absolute path of the downloaded file, known from the moment the task is queued. */
    public String getVideoPath() {
        return videoPath;
    }
}
