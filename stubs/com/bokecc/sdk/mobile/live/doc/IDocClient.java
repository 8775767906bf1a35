// Stand-in for IDocClient (an SDK object that serves a document): its document info and the document listener it tells.
package com.bokecc.sdk.mobile.live.doc;

import com.bokecc.doc.docsdk.core.IDocManagerListener;

public interface IDocClient {
    /** The document info the server gave, null while there is none. */
    String getDocUrlInfo();

    void setDocListener(IDocManagerListener listener);
}
