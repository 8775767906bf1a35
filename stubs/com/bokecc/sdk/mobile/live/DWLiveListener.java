// Stand-in for DWLiveListener (live room events the server pushes): every method the project implements.
package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastAction;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.LiveLineInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeRankInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.SettingInfo;
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public interface DWLiveListener {
    /**
     * DWLive.PlayStatus declares no constants in this stub, so a status passed here can only be
     * null, whereas the SDK's enum has live states such as playing and preparing; nothing in the
     * shown DWLive calls this method.
     */
    void onLiveStatus(DWLive.PlayStatus status);

    void onStreamStart();

    void onStreamEnd(boolean isNormal);

    void onHistoryChatMessage(ArrayList<ChatMessage> messages);

    void onPublicChatMessage(ChatMessage message);

    void onSilenceUserChatMessage(ChatMessage message);

    void onBanChat(int uid);

    void onUnBanChat(int uid);

    void onBanDeleteChat(String uid);

    void onPrivateChat(PrivateChatInfo chat);

    void onPrivateChatSelf(PrivateChatInfo chat);

    void onAnnouncement(boolean hasMore, String content);

    void onException(DWLiveException e);

    void onLiveStreamViewPrepared(HDMediaView hdMediaView);

    void onHDReceivedVideoAudioLines(List<LiveLineInfo> lineInfos, int currentLine);

    void onUserCountMessage(int count);

    void onNotification(String msg);

    void onKickOut(int code);

    void onBanStream(String reason);

    void onUnbanStream();

    void onQuestion(Question question);

    void onAnswer(Answer answer);

    void onHistoryQuestionAnswer(List<Question> questions, List<Answer> answers);

    void onHistoryBroadcastMsg(ArrayList<BroadCastMsg> messages);

    void onBroadcastMsg(BroadCastMsg msg);

    void onBroadcastMsgAction(BroadCastAction action);

    void onChatMessageStatus(String status);

    void onVoteStart(int poolId, int poolCount);

    void onVoteStop();

    void onVoteResult(JSONObject result);

    void onPracticePublish(PracticeInfo info);

    void onPracticeStop(String practiceId);

    void onPracticeClose(String practiceId);

    void onPracticRanking(PracticeRankInfo info);

    void onPracticeSubmitResult(PracticeSubmitResultInfo result);

    void onPracticStatis(PracticeStatisInfo info);

    void onQuestionnairePublish(QuestionnaireInfo info);

    void onExeternalQuestionnairePublish(String questionnaireId, String url);

    void onQuestionnaireStop(String questionnaireId);

    void onPublishQuestion(String questionId);

    void onQuestionnaireStatis(QuestionnaireStatisInfo info);

    void onStartLottery(String lotteryId);

    void onStopLottery(String lotteryId);

    void onLotteryResult(boolean isJoin, String lotteryId, String receiverName, String receiverAvatar);

    void onRollCall(int rollCallTime);

    void onRoomSettingInfo(SettingInfo info);

    void onPrizeSend(int prize, String name, String avatar);

    void onInitFinished();

    void onInformation(String info);

    void onCustomMessage(String message);
}
