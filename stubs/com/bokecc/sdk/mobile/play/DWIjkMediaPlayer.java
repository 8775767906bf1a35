// Stand-in for DWIjkMediaPlayer (the VOD player): plays through android.media.MediaPlayer, either a local file or,
// online, the file of a video at one of its definitions on the loopback VOD server (paths in
// com.bokecc.sdk.mobile.download.VodServer).
package com.bokecc.sdk.mobile.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bokecc.sdk.mobile.download.DownloadInfo;
import com.bokecc.sdk.mobile.download.VodServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Offline: setOfflineVideoPath, then prepareAsync. Online: setVideoPlayInfo, optionally setDefinition, then
 * prepareAsync; the player asks the server for the video's definitions on a background thread and plays
 * &lt;server&gt;/vod/&lt;videoId&gt;/&lt;definition&gt; (the server's default definition unless one was set, else the
 * first). When the server cannot be asked or does not know the video, OnErrorListener gets
 * (MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO). Listeners run on the thread that created the player (its looper).
 */
public class DWIjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "DWIjkMediaPlayer";

    private enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, RELEASED }

    private final Handler handler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean flag;
    private State state = State.IDLE;
    /** Raised when the source is dropped, so an online lookup still running is ignored when it answers. */
    private int sourceGeneration;

    private boolean audioPlay;
    private Surface surface;
    private SurfaceHolder holder;
    private float speed = 1f;
    private long seekAfterPrepareMs = -1L;
    private long lastDurationMs;
    private long lastPositionMs;

    private String offlinePath;
    private String videoId;
    /** Description to definition, in the server's order. */
    private final Map<String, Integer> definitions = new LinkedHashMap<>();
    private int definition = -1;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    public DWIjkMediaPlayer() {
        this(false);
    }

    /** flag is kept as given; MediaPlayer chooses its decoder itself. */
    public DWIjkMediaPlayer(boolean flag) {
        this.flag = flag;
        mediaPlayer.setOnPreparedListener(mp -> {
            state = State.PREPARED;
            if (seekAfterPrepareMs >= 0L) {
                mediaPlayer.seekTo((int) seekAfterPrepareMs);
                seekAfterPrepareMs = -1L;
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            state = State.COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(this);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            state = State.ERROR;
            Log.w(TAG, "error what=" + what + " extra=" + extra);
            return onErrorListener != null && onErrorListener.onError(this, what, extra);
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) ->
                onInfoListener != null && onInfoListener.onInfo(this, what, extra));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(this, percent);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(this);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (onVideoSizeChangedListener != null) {
                onVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
            }
        });
    }

    /** true: play sound only; no picture is drawn and, online, the audio definitions (mediatype 2) are offered. */
    public void setAudioPlay(boolean audioPlay) {
        this.audioPlay = audioPlay;
        if (state != State.RELEASED) {
            attachOutput();
        }
    }

    /** Plays a local file. Throws when the file does not exist. */
    public void setOfflineVideoPath(String path, Context context) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("no video file at " + path);
        }
        Log.d(TAG, "setOfflineVideoPath " + path);
        mediaPlayer.setDataSource(path);
        offlinePath = path;
        videoId = null;
    }

    /** Plays a video of the VOD server online; userId, apiKey and verificationCode are kept for the log only. */
    public void setVideoPlayInfo(String videoId, String userId, String apiKey, String verificationCode,
                                 Context context) {
        Log.d(TAG, "setVideoPlayInfo videoId=" + videoId + " userId=" + userId);
        this.videoId = videoId;
        offlinePath = null;
        definitions.clear();
    }

    @Override
    public void prepareAsync() {
        if (state != State.IDLE) {
            Log.w(TAG, "prepareAsync ignored in state " + state);
            return;
        }
        if (offlinePath != null) {
            state = State.PREPARING;
            mediaPlayer.prepareAsync();
            return;
        }
        if (videoId == null) {
            throw new IllegalStateException("no source: call setOfflineVideoPath or setVideoPlayInfo first");
        }
        state = State.PREPARING;
        final int gen = ++sourceGeneration;
        final String id = videoId;
        Thread thread = new Thread(() -> {
            DownloadInfo info;
            String failure = null;
            try {
                info = VodServer.fetchInfo(id);
                if (info == null) {
                    failure = "unknown video " + id;
                }
            } catch (IOException e) {
                info = null;
                failure = e.getMessage();
            }
            final DownloadInfo answer = info;
            final String reason = failure;
            handler.post(() -> {
                if (gen != sourceGeneration || state != State.PREPARING) {
                    return;
                }
                if (answer == null) {
                    fail(reason);
                } else {
                    playDefinitionsOf(answer);
                }
            });
        }, "vod-player-info");
        thread.setDaemon(true);
        thread.start();
    }

    private void playDefinitionsOf(DownloadInfo info) {
        int mediatype = audioPlay ? 2 : 1;
        boolean hasDefault = false;
        boolean hasChosen = false;
        definitions.clear();
        for (DownloadInfo.Quality q : info.getQualities()) {
            if (q.getMediatype() != mediatype) {
                continue;
            }
            definitions.put(q.getDesp(), q.getQuality());
            hasDefault |= q.getQuality() == info.getDefaultquality();
            hasChosen |= q.getQuality() == definition;
        }
        if (definitions.isEmpty()) {
            fail("video " + videoId + " has no definition of mediatype " + mediatype);
            return;
        }
        if (!hasChosen) {
            definition = hasDefault ? info.getDefaultquality() : definitions.values().iterator().next();
        }
        playDefinition();
    }

    private void playDefinition() {
        try {
            String url = VodServer.fileUrl(videoId, definition);
            Log.d(TAG, "playing " + url);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void fail(String reason) {
        Log.w(TAG, "online playback of " + videoId + " failed: " + reason);
        state = State.ERROR;
        if (onErrorListener != null) {
            onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        }
    }

    /** Online: description to definition, once the player has asked the server; empty before and offline. */
    public Map<String, Integer> getDefinitions() {
        return new LinkedHashMap<>(definitions);
    }

    /** The definition playing (or chosen for the next prepareAsync); -1 when none. */
    public int getDefinition() {
        return definition;
    }

    /**
     * Before prepareAsync: the definition to play. Once prepared: switches to it; the player prepares again at the
     * same position and OnPreparedListener fires again. Definitions the video does not have are ignored.
     */
    public void setDefinition(Context context, int definition) {
        if (state == State.IDLE || state == State.PREPARING) {
            this.definition = definition;
            return;
        }
        if (videoId == null || definition == this.definition || !definitions.containsValue(definition)
                || state == State.RELEASED) {
            Log.w(TAG, "setDefinition " + definition + " ignored");
            return;
        }
        long position = getCurrentPosition();
        ++sourceGeneration;
        mediaPlayer.reset();
        attachOutput();
        this.definition = definition;
        seekAfterPrepareMs = position;
        state = State.PREPARING;
        playDefinition();
    }

    /** Playback speed, e.g. 1.5f; applied while playing and on every start. */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (state == State.STARTED) {
            applySpeed();
        }
    }

    public float getSpeed() {
        return speed;
    }

    private void applySpeed() {
        try {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "speed " + speed + " not applied: " + e.getMessage());
        }
    }

    private void attachOutput() {
        if (audioPlay) {
            mediaPlayer.setSurface(null);
        } else if (holder != null) {
            mediaPlayer.setDisplay(holder);
        } else {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        this.holder = null;
        if (state != State.RELEASED) {
            attachOutput();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
        this.surface = null;
        if (state != State.RELEASED) {
            attachOutput();
        }
    }

    private boolean isInPlaybackState() {
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.COMPLETED;
    }

    @Override
    public void start() {
        if (!isInPlaybackState()) {
            Log.w(TAG, "start ignored in state " + state);
            return;
        }
        mediaPlayer.start();
        state = State.STARTED;
        if (speed != 1f) {
            applySpeed();
        }
    }

    @Override
    public void pause() {
        if (state == State.STARTED || state == State.PAUSED) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    @Override
    public void stop() {
        if (state == State.RELEASED) {
            return;
        }
        ++sourceGeneration;
        if (isInPlaybackState() || state == State.STOPPED) {
            mediaPlayer.stop();
        } else {
            mediaPlayer.reset();
        }
        state = State.STOPPED;
    }

    @Override
    public void release() {
        if (state == State.RELEASED) {
            return;
        }
        ++sourceGeneration;
        mediaPlayer.release();
        state = State.RELEASED;
    }

    @Override
    public void seekTo(long positionMs) {
        int target = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, positionMs));
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(target);
            lastPositionMs = target;
        } else if (state == State.IDLE || state == State.PREPARING) {
            seekAfterPrepareMs = target;
        }
    }

    /** After an error: the duration and position last read (or sought), as the callers' error handlers read them then. */
    @Override
    public long getDuration() {
        if (state == State.ERROR) {
            return lastDurationMs;
        }
        if (!isInPlaybackState() && state != State.STOPPED) {
            return 0L;
        }
        return lastDurationMs = Math.max(0, mediaPlayer.getDuration());
    }

    @Override
    public long getCurrentPosition() {
        if (state == State.ERROR) {
            return lastPositionMs;
        }
        if (!isInPlaybackState() && state != State.STOPPED) {
            return 0L;
        }
        return lastPositionMs = Math.max(0, mediaPlayer.getCurrentPosition());
    }

    @Override
    public boolean isPlaying() {
        return state == State.STARTED && mediaPlayer.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        return state == State.RELEASED ? 0 : mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return state == State.RELEASED ? 0 : mediaPlayer.getVideoHeight();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }
}
