// Stand-in for DWLiveLocalReplay (plays a downloaded replay from a folder).
// - start: playPath must be an existing folder holding a .mp4 file (the first by name in the folder, else the first found in its sub-folders
//   in name order; the suffix is matched case-insensitively). Then the replay listener gets onInfo (the login succeeded), then a new HDMediaView, and the file
//   plays through CCBasePlayer (android.media.MediaPlayer, data source = the file's absolute path). Otherwise it gets
//   onException with a DWLiveException (code -1). All of this happens inside start, on the calling thread.
// - getDocUrlInfo is the played folder while one is open (the document data of a download sits in it), null otherwise.
// - retryReplay plays the file again from the given position; onDestroy releases the player.
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.util.Log;

import com.bokecc.doc.docsdk.core.IDocManagerListener;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.ReplayPlayerListener;
import com.bokecc.sdk.mobile.live.doc.IDocClient;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.stream.live.rtc.HDMediaView;
import com.bokecc.stream.ali.CCBasePlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class DWLiveLocalReplay implements IDocClient {
    private static final String TAG = "DWLiveLocalReplay";

    private static final DWLiveLocalReplay INSTANCE = new DWLiveLocalReplay();

    private final CCBasePlayer player = new CCBasePlayer(TAG);
    private DWLiveLocalReplayListener listener;
    private ReplayPlayerListener playerListener;
    private IDocManagerListener docListener;
    private String playPath;
    private String mediaPath;
    private String docUrlInfo;

    public static DWLiveLocalReplay getInstance() {
        return INSTANCE;
    }

    /** The listener given to setReplayParams, null before. */
    public static DWLiveLocalReplayListener getReplayListener() {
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

    public void setReplayParams(DWLiveLocalReplayListener listener, String playPath) {
        Log.i(TAG, "setReplayParams playPath=" + playPath);
        this.listener = listener;
        this.playPath = playPath;
    }

    public void setReplayPlayerListener(ReplayPlayerListener playerListener) {
        Log.i(TAG, "setReplayPlayerListener");
        this.playerListener = playerListener;
        player.setListener(playerListener);
    }

    public void start(Context context) {
        Log.i(TAG, "start playPath=" + playPath);
        player.release();
        mediaPath = null;
        docUrlInfo = null;
        File dir = playPath == null ? null : new File(playPath);
        if (dir == null || !dir.isDirectory()) {
            fail("play path is not a folder: " + playPath);
            return;
        }
        File media = findMedia(dir);
        if (media == null) {
            fail("no .mp4 file in " + playPath);
            return;
        }
        mediaPath = media.getAbsolutePath();
        docUrlInfo = dir.getAbsolutePath();
        Log.i(TAG, "media " + mediaPath);
        if (listener != null) {
            listener.onInfo(new TemplateInfo(), new RoomInfo());
            listener.onPlayBackStreamViewPrepared(new HDMediaView(context));
        }
        player.play(mediaPath, 0L);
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

    public void retryReplay(long positionMs) {
        Log.i(TAG, "retryReplay " + positionMs);
        if (mediaPath == null) {
            return;
        }
        player.play(mediaPath, positionMs);
    }

    public void seekTo(int positionMs) {
        player.seekTo(positionMs);
    }

    public void setSpeed(float rate) {
        player.setSpeed(rate);
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        player.release();
        mediaPath = null;
        docUrlInfo = null;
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

    private void fail(String message) {
        Log.i(TAG, "start failed: " + message);
        if (listener != null) {
            listener.onException(new DWLiveException(-1, message));
        }
    }

    private static File findMedia(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isFile() && child.getName().toLowerCase(Locale.ROOT).endsWith(".mp4")) {
                return child;
            }
        }
        for (File child : children) {
            if (child.isDirectory()) {
                File found = findMedia(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
