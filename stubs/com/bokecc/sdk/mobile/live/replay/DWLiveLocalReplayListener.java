// Stand-in for DWLiveLocalReplayListener (downloaded replay events): every method the project implements.
package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView;

import java.util.ArrayList;
import java.util.TreeSet;

public interface DWLiveLocalReplayListener {
    void onPageInfoList(ArrayList<ReplayPageInfo> result);

    void onPageChange(String pageId, String fromPageId, int source, int event);

    void onChatMessage(TreeSet<ReplayChatMsg> chatsLinkedTreeSet);

    void onInfo(TemplateInfo info, RoomInfo roomInfo);

    void onException(DWLiveException e);

    void onInitFinished();

    void onBroadCastMessage(ArrayList<ReplayBroadCastMsg> roomMessages);

    void onQuestionAnswer(TreeSet<ReplayQAMsg> questionMsgs);

    void onPlayBackStreamViewPrepared(HDMediaView hdMediaView);
}
