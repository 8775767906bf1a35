// Stand-in for DWLive (the live room SDK; its server is a stand-in).
// - startLogin: succeeds for a non-blank room id, else onException with a DWLiveException (code -1). The answer comes on
//   the main looper. The stand-in server knows the viewer by the LoginInfo's userId (id) and viewerName (name).
// - setDWLivePlayParams keeps the listener (getListener); start hands it a new HDMediaView (onLiveStreamViewPrepared).
// - sendPublicChatMsg: the server broadcasts the message back on the main looper with the viewer's own id and name, a
//   chat id it numbers itself and the time HH:mm:ss: onPublicChatMessage, or onSilenceUserChatMessage (seen only by the
//   sender) while the viewer is banned from chat (pushBanChat until pushUnBanChat).
// - changeLine answers on the main looper: 0 for an index into the last pushed line list, -1 otherwise.
// - init (the SDK's one-time initialisation) only logs.
// - The static push* methods play what the server pushes; they call the listener at once, on the calling thread.
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bokecc.doc.docsdk.core.IDocManagerListener;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.doc.IDocClient;
import com.bokecc.sdk.mobile.live.listener.LiveChangeSourceListener;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.LiveLineInfo;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DWLive implements IDocClient {
    private static final String TAG = "DWLive";

    /** Live status kinds; the stand-in server reports no live status. */
    public enum PlayStatus {
    }

    private static final DWLive INSTANCE = new DWLive();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DWLiveLoginListener loginListener;
    private DWLiveListener listener;
    private IDocManagerListener docListener;
    private Viewer viewer;
    private final List<LiveLineInfo> lines = new ArrayList<>();
    private boolean chatBanned;
    private int chatSequence;

    public static DWLive getInstance() {
        return INSTANCE;
    }

    /** SDK initialisation: the stand-in only logs it. */
    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    /** The listener given to the last startLogin, null before. */
    public static DWLiveLoginListener getLoginListener() {
        return INSTANCE.loginListener;
    }

    /** The listener given to setDWLivePlayParams, null before. */
    public static DWLiveListener getListener() {
        return INSTANCE.listener;
    }

    /** The document listener last set, null when none. */
    public static IDocManagerListener getDocListener() {
        return INSTANCE.docListener;
    }

    public void startLogin(LoginInfo loginInfo, final DWLiveLoginListener loginListener) {
        final String roomId = loginInfo.getRoomId();
        final String userId = loginInfo.getUserId();
        final String viewerName = loginInfo.getViewerName();
        Log.i(TAG, "startLogin roomId=" + roomId + " userId=" + userId + " viewerName=" + viewerName);
        this.loginListener = loginListener;
        viewer = null;
        chatBanned = false;
        mainHandler.post(() -> {
            if (roomId == null || roomId.trim().isEmpty()) {
                Log.i(TAG, "login failed: blank room id");
                loginListener.onException(new DWLiveException(-1, "room id is blank"));
                return;
            }
            viewer = new Viewer(userId, viewerName);
            Log.i(TAG, "login done roomId=" + roomId + " viewerId=" + userId);
            loginListener.onLogin(new TemplateInfo(), viewer, new RoomInfo(), new PublishInfo());
        });
    }

    public void setDWLivePlayParams(DWLiveListener listener, Context context) {
        Log.i(TAG, "setDWLivePlayParams");
        this.listener = listener;
    }

    public void start(Context context) {
        Log.i(TAG, "start");
        if (listener == null) {
            return;
        }
        if (viewer == null) {
            listener.onException(new DWLiveException(-1, "not logged in"));
            return;
        }
        listener.onLiveStreamViewPrepared(new HDMediaView(context));
    }

    public void stop() {
        Log.i(TAG, "stop");
    }

    public void setLocalVideoEnable(boolean enable) {
        Log.i(TAG, "setLocalVideoEnable " + enable);
    }

    public void sendPublicChatMsg(String msg) {
        Log.i(TAG, "sendPublicChatMsg " + msg);
        final Viewer sender = viewer;
        if (sender == null) {
            Log.i(TAG, "sendPublicChatMsg dropped: not logged in");
            return;
        }
        final ChatMessage message = new ChatMessage();
        message.setChatId(String.valueOf(++chatSequence));
        message.setUserId(sender.getId());
        message.setUserName(sender.getName());
        message.setMessage(msg);
        message.setTime(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()));
        final boolean silenced = chatBanned;
        mainHandler.post(() -> {
            DWLiveListener current = listener;
            if (current == null) {
                return;
            }
            if (silenced) {
                current.onSilenceUserChatMessage(message);
            } else {
                current.onPublicChatMessage(message);
            }
        });
    }

    public void changeLine(final int index, final LiveChangeSourceListener changeListener) {
        Log.i(TAG, "changeLine " + index);
        final int code = index >= 0 && index < lines.size() ? 0 : -1;
        mainHandler.post(() -> changeListener.onChange(code));
    }

    @Override
    public String getDocUrlInfo() {
        return null;
    }

    @Override
    public void setDocListener(IDocManagerListener listener) {
        Log.i(TAG, "setDocListener " + (listener != null));
        docListener = listener;
    }

    // ---- What the server pushes (for examples and tests): each calls the listener given to setDWLivePlayParams. ----

    /** Another viewer's (or the viewer's own) public chat message. */
    public static void pushPublicChatMessage(ChatMessage message) {
        Log.i(TAG, "push publicChat userId=" + message.getUserId() + " message=" + message.getMessage());
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onPublicChatMessage(message);
    }

    /** The chat history of the room. */
    public static void pushHistoryChatMessages(ArrayList<ChatMessage> messages) {
        Log.i(TAG, "push chatHistory size=" + (messages == null ? 0 : messages.size()));
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onHistoryChatMessage(messages);
    }

    /** A private chat message to the viewer. */
    public static void pushPrivateChat(PrivateChatInfo chat) {
        Log.i(TAG, "push privateChat fromUserId=" + chat.getFromUserId() + " msg=" + chat.getMsg());
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onPrivateChat(chat);
    }

    /** The room's announcement. */
    public static void pushAnnouncement(boolean hasMore, String content) {
        Log.i(TAG, "push announcement hasMore=" + hasMore + " content=" + content);
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onAnnouncement(hasMore, content);
    }

    /** A chat ban for the viewer (or the whole room); the value is passed on as the server sends it. */
    public static void pushBanChat(int mode) {
        Log.i(TAG, "push banChat " + mode);
        INSTANCE.chatBanned = true;
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onBanChat(mode);
    }

    /** The end of a chat ban; the value is passed on as the server sends it. */
    public static void pushUnBanChat(int mode) {
        Log.i(TAG, "push unBanChat " + mode);
        INSTANCE.chatBanned = false;
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onUnBanChat(mode);
    }

    /** A user whose chat messages the room deleted. */
    public static void pushBanDeleteChat(String userId) {
        Log.i(TAG, "push banDeleteChat " + userId);
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onBanDeleteChat(userId);
    }

    /** The number of viewers in the room. */
    public static void pushUserCount(int count) {
        Log.i(TAG, "push userCount " + count);
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onUserCountMessage(count);
    }

    /** The playback lines and the current one; changeLine checks against this list. */
    public static void pushVideoAudioLines(List<LiveLineInfo> lines, int currentLine) {
        Log.i(TAG, "push lines size=" + (lines == null ? 0 : lines.size()) + " current=" + currentLine);
        INSTANCE.lines.clear();
        if (lines != null) INSTANCE.lines.addAll(lines);
        DWLiveListener l = INSTANCE.listener;
        if (l != null) l.onHDReceivedVideoAudioLines(lines, currentLine);
    }
}
