// Stand-in for IDocManagerListener (document manager events): every method the project implements.
package com.bokecc.doc.docsdk.core;

import com.bokecc.doc.docsdk.bean.ReplayPageInfo;

import java.util.ArrayList;

public interface IDocManagerListener {
    void onPrepared();

    void onError(DocErrorCode code, String msg);

    void onMetaDataLoadSuccess();

    void onPageInfoList(ArrayList<ReplayPageInfo> infoList);
}
