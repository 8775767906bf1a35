// Stand-in for LiveLineInfo (one live playback line the server offers).
package com.bokecc.sdk.mobile.live.pojo;

public class LiveLineInfo {
    private final int line;

    public LiveLineInfo(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
