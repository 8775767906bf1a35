// Stand-in for ReplayChangeSourceListener (answer to a replay quality or line change): code 0 is success.
package com.bokecc.sdk.mobile.live.replay;

public interface ReplayChangeSourceListener {
    void onChange(int code);
}
