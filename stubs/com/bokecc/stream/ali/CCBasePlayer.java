// Stand-in for CCBasePlayer (the replay player): a working replacement that hands playback on to android.media.MediaPlayer.
// The data source is the string given to play (a URL or a file's absolute path); under Robolectric, ShadowMediaPlayer plays
// it once its duration is registered with ShadowMediaPlayer.addMediaInfo. Play state changes and errors go to the
// ReplayPlayerListener set on it; MediaPlayer's callbacks come on the looper of the thread that called play.
package com.bokecc.stream.ali;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.ReplayPlayerListener;

import java.io.IOException;

public class CCBasePlayer {

    public enum CCPlayerStatus {
        PLAYING,
        PAUSED,
        COMPLETED
    }

    public enum CCPlayerError {
        /** The source could not be handed to the player (none known, or the player refused it). */
        SOURCE_ERROR,
        /** The player reported an error while preparing or playing. */
        PLAYBACK_ERROR
    }

    private final String tag;
    private ReplayPlayerListener listener;
    private MediaPlayer player;
    private boolean prepared;
    private int startPositionMs;
    private float speed = 1f;

    public CCBasePlayer(String tag) {
        this.tag = tag;
    }

    public void setListener(ReplayPlayerListener listener) {
        this.listener = listener;
    }

    /** Plays source from startPositionMs (0 or less: from the start), dropping any earlier source. */
    public void play(String source, long startPositionMs) {
        Log.i(tag, "play source=" + source + " startMs=" + startPositionMs);
        release();
        this.startPositionMs = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, startPositionMs));
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            if (mp != player) return;
            prepared = true;
            Log.i(tag, "prepared durationMs=" + mp.getDuration());
            if (this.startPositionMs > 0) {
                mp.seekTo(this.startPositionMs);
            }
            applySpeed();
            mp.start();
            notifyState(CCPlayerStatus.PLAYING);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mp != player) return;
            Log.i(tag, "completed");
            notifyState(CCPlayerStatus.COMPLETED);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp != player) return true;
            prepared = false;
            reportError(CCPlayerError.PLAYBACK_ERROR, new DWLiveException(what, "player error what=" + what + " extra=" + extra));
            return true;
        });
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            reportError(CCPlayerError.SOURCE_ERROR, new DWLiveException(-1, "cannot play " + source + ": " + e));
        }
    }

    public void pause() {
        Log.i(tag, "pause");
        if (prepared && player.isPlaying()) {
            player.pause();
            notifyState(CCPlayerStatus.PAUSED);
        }
    }

    public void resume() {
        Log.i(tag, "resume");
        if (prepared && !player.isPlaying()) {
            player.start();
            notifyState(CCPlayerStatus.PLAYING);
        }
    }

    public void seekTo(int positionMs) {
        Log.i(tag, "seekTo " + positionMs);
        if (prepared) {
            player.seekTo(positionMs);
        } else {
            startPositionMs = Math.max(0, positionMs);
        }
    }

    public void setSpeed(float rate) {
        Log.i(tag, "setSpeed " + rate);
        speed = rate;
        if (prepared) {
            applySpeed();
        }
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0L;
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0L;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void release() {
        if (player != null) {
            Log.i(tag, "release");
            MediaPlayer old = player;
            player = null;
            prepared = false;
            old.release();
        }
    }

    /** Tells the listener of an error found before or outside the player. */
    public void reportError(CCPlayerError error, DWLiveException e) {
        Log.e(tag, "error " + error + ": " + e.getMessage());
        if (listener != null) {
            listener.onError(error, e);
        }
    }

    private void applySpeed() {
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.w(tag, "speed " + speed + " not applied: " + e);
        }
    }

    private void notifyState(CCPlayerStatus status) {
        Log.i(tag, "state " + status);
        if (listener != null) {
            listener.onPlayStateChange(status);
        }
    }
}
