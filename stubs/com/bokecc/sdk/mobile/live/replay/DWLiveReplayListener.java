// Stand-in for DWLiveReplayListener (online replay events): every method the project implements.
package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLineInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQualityinfo;
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView;

import java.util.ArrayList;
import java.util.List;

public interface DWLiveReplayListener {
    void onPlayBackStreamViewPrepared(HDMediaView hdMediaView);

    void onPageInfoList(ArrayList<ReplayPageInfo> result);

    void onPageChange(String docId, String fromDocId, int source, int event, int pageNum, int docTotalPage);

    void onInitFinished();

    void onException(DWLiveException e);

    void onHDReceivedVideoQuality(List<ReplayQualityinfo> videoQualityList, ReplayQualityinfo currentVideoQuality);

    void onHDReceivedVideoAudioLines(List<ReplayLineInfo> lines, int currentVideoOrAudioLine);
}
