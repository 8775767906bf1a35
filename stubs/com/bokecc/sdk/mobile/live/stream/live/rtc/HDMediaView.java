// Stand-in for HDMediaView (the view the SDK shows its stream in): a plain FrameLayout; no video frames are drawn in it.
package com.bokecc.sdk.mobile.live.stream.live.rtc;

import android.content.Context;
import android.widget.FrameLayout;

public class HDMediaView extends FrameLayout {
    public HDMediaView(Context context) {
        super(context);
    }
}
