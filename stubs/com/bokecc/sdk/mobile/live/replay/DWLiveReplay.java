// Stand-in for DWLiveReplay (online replay SDK; its server is a stand-in).
// - startLogin: succeeds (onLogin, no marquee) for a non-blank room id and record id, else onException with a
//   DWLiveException (code -1). The answer comes on the main looper.
// - start hands the replay listener a new HDMediaView, then plays <server>/replay/<roomId>/<recordId>.mp4 through
//   CCBasePlayer (android.media.MediaPlayer) from the last position set. <server> is the system property cc.replay.server
//   (e.g. http://127.0.0.1:PORT); without it the player listener gets onError(SOURCE_ERROR).
// - changeQuality answers 0 for a quality value in the last pushed quality list, changeLine 0 for an index into the last
//   pushed line list, -1 otherwise; both on the main looper. The media source does not change.
// - reloadPageChange answers onError: the stand-in server has no document pages.
// - getDocUrlInfo is null until pushDocUrlInfo.
// - The static push* methods play what the server pushes; they call the replay listener at once, on the calling thread.
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bokecc.doc.docsdk.core.IDocManagerListener;
import com.bokecc.sdk.mobile.live.BaseCallback;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.ReplayPlayerListener;
import com.bokecc.sdk.mobile.live.doc.IDocClient;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLineInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQualityinfo;
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView;
import com.bokecc.stream.ali.CCBasePlayer;

import java.util.ArrayList;
import java.util.List;

public class DWLiveReplay implements IDocClient {
    private static final String TAG = "DWLiveReplay";
    public static final String SERVER_PROPERTY = "cc.replay.server";

    private static final DWLiveReplay INSTANCE = new DWLiveReplay();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CCBasePlayer player = new CCBasePlayer(TAG);
    private DWLiveReplayLoginListener loginListener;
    private DWLiveReplayListener listener;
    private ReplayPlayerListener playerListener;
    private IDocManagerListener docListener;
    private String roomId;
    private String recordId;
    private long lastPositionMs;
    private String docUrlInfo;
    private final List<ReplayQualityinfo> qualities = new ArrayList<>();
    private final List<ReplayLineInfo> lines = new ArrayList<>();

    public static DWLiveReplay getInstance() {
        return INSTANCE;
    }

    /** The listener given to the last startLogin, null before. */
    public static DWLiveReplayLoginListener getLoginListener() {
        return INSTANCE.loginListener;
    }

    /** The listener given to setReplayListener, null before. */
    public static DWLiveReplayListener getReplayListener() {
        return INSTANCE.listener;
    }

    /** The listener given to setReplayPlayerListener, null before. */
    public static ReplayPlayerListener getReplayPlayerListener() {
        return INSTANCE.playerListener;
    }

    /** The document listener last set, null when none. */
    public static IDocManagerListener getDocListener() {
        return INSTANCE.docListener;
    }

    public void startLogin(ReplayLoginInfo loginInfo, final DWLiveReplayLoginListener loginListener) {
        final String room = loginInfo.getRoomId();
        final String record = loginInfo.getRecordId();
        Log.i(TAG, "startLogin roomId=" + room + " recordId=" + record + " userId=" + loginInfo.getUserId()
                + " viewerName=" + loginInfo.getViewerName());
        this.loginListener = loginListener;
        roomId = null;
        recordId = null;
        docUrlInfo = null;
        mainHandler.post(() -> {
            if (room == null || room.trim().isEmpty()) {
                Log.i(TAG, "login failed: blank room id");
                loginListener.onException(new DWLiveException(-1, "room id is blank"));
                return;
            }
            if (record == null || record.trim().isEmpty()) {
                Log.i(TAG, "login failed: blank record id");
                loginListener.onException(new DWLiveException(-1, "record id is blank"));
                return;
            }
            roomId = room;
            recordId = record;
            Log.i(TAG, "login done roomId=" + room + " recordId=" + record);
            loginListener.onLogin(new TemplateInfo(), null);
        });
    }

    public void setLastPosition(long positionMs) {
        Log.i(TAG, "setLastPosition " + positionMs);
        lastPositionMs = positionMs;
    }

    public void setReplayListener(DWLiveReplayListener listener) {
        Log.i(TAG, "setReplayListener");
        this.listener = listener;
    }

    public void setReplayPlayerListener(ReplayPlayerListener playerListener) {
        Log.i(TAG, "setReplayPlayerListener");
        this.playerListener = playerListener;
        player.setListener(playerListener);
    }

    public void start(Context context) {
        Log.i(TAG, "start");
        if (recordId == null) {
            if (listener != null) listener.onException(new DWLiveException(-1, "not logged in"));
            return;
        }
        if (listener != null) {
            listener.onPlayBackStreamViewPrepared(new HDMediaView(context));
        }
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            player.reportError(CCBasePlayer.CCPlayerError.SOURCE_ERROR,
                    new DWLiveException(-1, "no replay server set (" + SERVER_PROPERTY + ")"));
            return;
        }
        String url = server.trim().replaceAll("/+$", "") + "/replay/" + roomId + "/" + recordId + ".mp4";
        player.play(url, lastPositionMs);
    }

    public void reloadPageChange(final BaseCallback<String> callback) {
        Log.i(TAG, "reloadPageChange");
        mainHandler.post(() -> callback.onError("no document pages on the server"));
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    public void seekTo(int positionMs) {
        player.seekTo(positionMs);
    }

    public void setSpeed(float rate) {
        player.setSpeed(rate);
    }

    public void changeQuality(int quality, final ReplayChangeSourceListener changeListener) {
        Log.i(TAG, "changeQuality " + quality);
        int found = -1;
        for (ReplayQualityinfo info : qualities) {
            if (info.getQuality() == quality) {
                found = 0;
                break;
            }
        }
        final int code = found;
        mainHandler.post(() -> changeListener.onChange(code));
    }

    public void changeLine(int index, final ReplayChangeSourceListener changeListener) {
        Log.i(TAG, "changeLine " + index);
        final int code = index >= 0 && index < lines.size() ? 0 : -1;
        mainHandler.post(() -> changeListener.onChange(code));
    }

    @Override
    public String getDocUrlInfo() {
        return docUrlInfo;
    }

    @Override
    public void setDocListener(IDocManagerListener listener) {
        Log.i(TAG, "setDocListener " + (listener != null));
        docListener = listener;
    }

    // ---- What the server pushes (for examples and tests): each calls the listener given to setReplayListener. ----

    /** The video qualities and the current one; changeQuality checks against this list. */
    public static void pushVideoQualities(List<ReplayQualityinfo> qualities, ReplayQualityinfo current) {
        Log.i(TAG, "push qualities size=" + (qualities == null ? 0 : qualities.size())
                + " current=" + (current == null ? null : current.getQuality()));
        INSTANCE.qualities.clear();
        if (qualities != null) INSTANCE.qualities.addAll(qualities);
        DWLiveReplayListener l = INSTANCE.listener;
        if (l != null) l.onHDReceivedVideoQuality(qualities, current);
    }

    /** The playback lines and the current one; changeLine checks against this list. */
    public static void pushVideoAudioLines(List<ReplayLineInfo> lines, int currentLine) {
        Log.i(TAG, "push lines size=" + (lines == null ? 0 : lines.size()) + " current=" + currentLine);
        INSTANCE.lines.clear();
        if (lines != null) INSTANCE.lines.addAll(lines);
        DWLiveReplayListener l = INSTANCE.listener;
        if (l != null) l.onHDReceivedVideoAudioLines(lines, currentLine);
    }

    /** The document info of the record; until it comes, getDocUrlInfo is null. */
    public static void pushDocUrlInfo(String docUrlInfo) {
        Log.i(TAG, "push docUrlInfo " + docUrlInfo);
        INSTANCE.docUrlInfo = docUrlInfo;
    }
}
