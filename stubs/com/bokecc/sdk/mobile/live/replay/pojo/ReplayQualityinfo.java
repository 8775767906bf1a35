// Stand-in for ReplayQualityinfo (one replay video quality the server offers).
package com.bokecc.sdk.mobile.live.replay.pojo;

public class ReplayQualityinfo {
    private final int quality;

    public ReplayQualityinfo(int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }
}
