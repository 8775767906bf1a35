// Stand-in for Unicorn (customer-service SDK): init keeps the options and image loader; opening a session logs what is asked.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

public class Unicorn {
    private static final String TAG = "Unicorn";

    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;

    public static void init(Context context, String appKey, YSFOptions ysfOptions, UnicornImageLoader loader) {
        Log.d(TAG, "init appKey=" + appKey);
        options = ysfOptions;
        imageLoader = loader;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Log.d(TAG, "openServiceActivity title=" + title + " source.uri=" + source.uri + " source.title=" + source.title
                + " source.custom=" + source.custom + " source.vipLevel=" + source.vipLevel);
    }

    /** The options given to init, null before init. */
    public static YSFOptions getOptions() {
        return options;
    }

    /** The image loader given to init, null before init. */
    public static UnicornImageLoader getImageLoader() {
        return imageLoader;
    }
}
