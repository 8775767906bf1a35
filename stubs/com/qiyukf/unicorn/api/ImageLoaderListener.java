// Stand-in for ImageLoaderListener (customer-service SDK): receives the outcome of an asynchronous image load.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface ImageLoaderListener {
    void onLoadComplete(Bitmap bitmap);

    void onLoadFailed(Throwable throwable);
}
