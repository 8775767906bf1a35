// Stand-in for LiveChangeSourceListener (answer to a live line change): code 0 is success.
package com.bokecc.sdk.mobile.live.listener;

public interface LiveChangeSourceListener {
    void onChange(int code);
}
