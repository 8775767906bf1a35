// Stand-in for DocManagerFactory (makes the document manager): the manager logs what it is asked, hands out a plain
// document view, registers its listener with the SDK object that serves the document, and tells the listener onPrepared
// once prepare has made the view ready. No pages are loaded, so no other listener call is made.
package com.bokecc.doc.docsdk.core.impl;

import android.content.Context;
import android.util.Log;

import com.bokecc.doc.docsdk.core.DocView;
import com.bokecc.doc.docsdk.core.IDocManager;
import com.bokecc.doc.docsdk.core.IDocManagerListener;
import com.bokecc.sdk.mobile.live.doc.IDocClient;

public class DocManagerFactory {
    private static final String TAG = "DocManager";

    public IDocManager create(Context context, IDocManagerListener listener, IDocClient docClient) {
        Log.i(TAG, "create client=" + docClient.getClass().getSimpleName() + " docUrlInfo=" + docClient.getDocUrlInfo());
        docClient.setDocListener(listener);
        return new Manager(context, listener);
    }

    private static final class Manager implements IDocManager {
        private final Context context;
        private final IDocManagerListener listener;
        private DocView docView;

        Manager(Context context, IDocManagerListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void prepare() {
            Log.i(TAG, "prepare");
            if (docView == null) {
                docView = new DocView(context);
            }
            if (listener != null) {
                listener.onPrepared();
            }
        }

        @Override
        public DocView getDocView() {
            return docView;
        }

        @Override
        public void release() {
            Log.i(TAG, "release");
            docView = null;
        }
    }
}
