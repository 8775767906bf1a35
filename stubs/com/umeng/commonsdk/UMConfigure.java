// Stand-in for UMConfigure (analytics setup): logs what it is asked, nothing more.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";

    public static void preInit(Context context, String appKey, String channel) {
        Log.d(TAG, "preInit appKey=" + appKey + " channel=" + channel);
    }
}
