// Stand-in for DownloadInfo (a video's downloadable qualities): filled from the VOD server's answer (see VodServer).
package com.bokecc.sdk.mobile.download;

import java.util.List;

public class DownloadInfo {
    private final String videoId;
    private final List<Quality> qualities;
    private final int defaultquality;

    public DownloadInfo(String videoId, List<Quality> qualities, int defaultquality) {
        this.videoId = videoId;
        this.qualities = qualities;
        this.defaultquality = defaultquality;
    }

    public String getVideoId() {
        return videoId;
    }

    public List<Quality> getQualities() {
        return qualities;
    }

    public int getDefaultquality() {
        return defaultquality;
    }

    /** One quality of a video: its number, its description and its media type (1 video, 2 audio). */
    public static class Quality {
        private final int quality;
        private final String desp;
        private final int mediatype;

        public Quality(int quality, String desp, int mediatype) {
            this.quality = quality;
            this.desp = desp;
            this.mediatype = mediatype;
        }

        public int getQuality() {
            return quality;
        }

        public String getDesp() {
            return desp;
        }

        public int getMediatype() {
            return mediatype;
        }
    }
}
