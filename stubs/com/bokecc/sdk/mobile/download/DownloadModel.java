// Stand-in for DownloadModel (one video to look up in DownloaderHelper.getDownloadInfos).
package com.bokecc.sdk.mobile.download;

public class DownloadModel {
    private final String videoId;
    private final String verificationCode;

    public DownloadModel(String videoId, String verificationCode) {
        this.videoId = videoId;
        this.verificationCode = verificationCode;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVerificationCode() {
        return verificationCode;
    }
}
