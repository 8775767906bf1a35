// Stand-in for Tools (SDK log output): writes each line through android.util.Log at the level asked.
package com.bokecc.common.utils;

import android.util.Log;

public class Tools {

    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, msg);
    }
}
