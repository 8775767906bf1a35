// Stand-in for ReplayLineInfo (one replay playback line the server offers).
package com.bokecc.sdk.mobile.live.replay.pojo;

public class ReplayLineInfo {
    private final int line;

    public ReplayLineInfo(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
