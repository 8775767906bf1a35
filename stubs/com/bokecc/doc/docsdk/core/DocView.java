// Stand-in for the document view holder: a plain View the project adds to its layout; no pages are drawn in it.
package com.bokecc.doc.docsdk.core;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class DocView {
    private static final String TAG = "DocView";

    private final View view;

    public DocView(Context context) {
        view = new View(context);
    }

    public void setScrollable(boolean scrollable) {
        Log.i(TAG, "setScrollable " + scrollable);
    }

    public View getView() {
        return view;
    }
}
