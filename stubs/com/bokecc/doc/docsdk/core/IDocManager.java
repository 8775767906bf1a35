// Stand-in for IDocManager (the document shown beside the video): prepare, its view, release.
package com.bokecc.doc.docsdk.core;

public interface IDocManager {
    void prepare();

    DocView getDocView();

    void release();
}
