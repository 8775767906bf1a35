// Stand-in for VodDownloadManager (the VOD download queue): runs DownloadOperator transfers on plain Java threads,
// at most setMaxDownloadingNum at once, and keeps the task list in <files>/vod_download/index.json.
package com.bokecc.sdk.mobile.download;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files go to &lt;dir&gt;/&lt;videoId&gt;_&lt;quality&gt;.mp4, dir being DownloadConfig's downloadPath or else
 * &lt;files&gt;/vod_download of the context given to {@link #init}. insertDownload fails until init has run.
 * Listeners are called on whatever thread changed the task (a transfer thread or the caller's).
 * After a restart, tasks that were waiting or downloading come back paused.
 */
public class VodDownloadManager {
    static final int WAIT = 100;
    static final int DOWNLOADING = 200;
    static final int PAUSE = 300;
    static final int FINISH = 400;
    static final int ERROR = 500;

    private static final String TAG = "VodDownloadManager";
    private static final String DIR_NAME = "vod_download";
    private static final String INDEX_NAME = "index.json";

    private static final VodDownloadManager INSTANCE = new VodDownloadManager();

    private final List<DownloadOperator> downloading = new ArrayList<>();
    private final List<DownloadOperator> downloaded = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "vod-download");
        thread.setDaemon(true);
        return thread;
    });
    private File dir;
    private int maxDownloadingNum = 1;
    private volatile OnUpdateDownloadListener onUpdateDownload;
    private volatile OnDownloadFinishListener onDownloadFinishListener;

    public interface OnUpdateDownloadListener {
        void onUpdateDownload();
    }

    public interface OnDownloadFinishListener {
        void onDownloadFinish(DownloadOperator op);

        void onDownloadFinish(VodDownloadBean bean);
    }

    private VodDownloadManager() {
    }

    public static VodDownloadManager getInstance() {
        return INSTANCE;
    }

    /** Chooses the download directory and reads back the task list kept there. Later calls do nothing. */
    public synchronized void init(Context context) {
        if (dir != null) {
            return;
        }
        dir = new File(context.getApplicationContext().getFilesDir(), DIR_NAME);
        loadIndex();
    }

    public synchronized void setMaxDownloadingNum(int max) {
        maxDownloadingNum = Math.max(1, max);
        schedule();
    }

    public void setOnUpdateDownload(OnUpdateDownloadListener listener) {
        onUpdateDownload = listener;
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener listener) {
        onDownloadFinishListener = listener;
    }

    /** Queues a task (status 100). Throws when init has not run or the same video and quality is listed. */
    public void insertDownload(DownloadConfig config) {
        synchronized (this) {
            if (dir == null) {
                throw new IllegalStateException("VodDownloadManager.init has not run");
            }
            if (config.videoId == null || config.videoId.trim().isEmpty()) {
                throw new IllegalArgumentException("videoId is empty");
            }
            if (find(config.videoId, config.quality) != null) {
                throw new IllegalStateException("already listed: " + config.videoId + ":" + config.quality);
            }
            File target = config.downloadPath == null || config.downloadPath.isEmpty()
                    ? dir : new File(config.downloadPath);
            String name = config.videoId.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + config.quality + ".mp4";
            VodDownloadBean bean = new VodDownloadBean(config.videoId, config.quality, config.fileName,
                    new File(target, name).getAbsolutePath(), null);
            downloading.add(new DownloadOperator(this, bean, WAIT));
            Log.d(TAG, "insertDownload " + config.videoId + ":" + config.quality + " -> " + bean.getVideoPath());
            saveIndex();
            schedule();
        }
        notifyUpdate();
    }

    /** The tasks not finished yet (waiting, downloading, paused, failed), in the order they were queued. */
    public synchronized List<DownloadOperator> getDownloadOperators() {
        return new ArrayList<>(downloading);
    }

    /** The finished tasks, in the order they finished. */
    public synchronized List<DownloadOperator> getDownloadedOperators() {
        return new ArrayList<>(downloaded);
    }

    public void pauseAllDownload() {
        for (DownloadOperator op : getDownloadOperators()) {
            if (op.status == WAIT || op.status == DOWNLOADING) {
                pause(op);
            }
        }
    }

    /** Forgets the task and stops its transfer. The file stays unless the transfer was still writing it. */
    public void deleteDownloadInfo(DownloadOperator op) {
        synchronized (this) {
            if (!downloading.remove(op) && !downloaded.remove(op)) {
                return;
            }
            op.deleted = true;
            op.generation++;
            op.abortTransfer();
            saveIndex();
            schedule();
        }
        notifyUpdate();
    }

    /** Starts waiting tasks while fewer than the maximum are downloading. */
    public void update() {
        boolean started;
        synchronized (this) {
            started = schedule();
        }
        if (started) {
            notifyUpdate();
        }
    }

    void pause(DownloadOperator op) {
        synchronized (this) {
            if (op.deleted || (op.status != WAIT && op.status != DOWNLOADING)) {
                return;
            }
            op.status = PAUSE;
            op.generation++;
            op.speedBytesPerSecond = 0L;
            op.abortTransfer();
            saveIndex();
            schedule();
        }
        notifyUpdate();
    }

    void resume(DownloadOperator op) {
        synchronized (this) {
            if (op.deleted || (op.status != PAUSE && op.status != ERROR)) {
                return;
            }
            op.status = WAIT;
            saveIndex();
            schedule();
        }
        notifyUpdate();
    }

    void transferFinished(DownloadOperator op, int gen) {
        synchronized (this) {
            if (op.generation != gen || op.deleted || op.status != DOWNLOADING) {
                return;
            }
            op.status = FINISH;
            op.speedBytesPerSecond = 0L;
            downloading.remove(op);
            downloaded.add(op);
            Log.d(TAG, "finished " + op.getVodDownloadBean().getVideoId() + ":" + op.getVodDownloadBean().getQuality()
                    + " bytes=" + op.downloadedBytes);
            saveIndex();
            schedule();
        }
        OnDownloadFinishListener listener = onDownloadFinishListener;
        if (listener != null) {
            listener.onDownloadFinish(op);
            listener.onDownloadFinish(op.getVodDownloadBean());
        }
        notifyUpdate();
    }

    void transferFailed(DownloadOperator op, int gen) {
        synchronized (this) {
            if (op.generation != gen || op.deleted || op.status != DOWNLOADING) {
                return;
            }
            op.status = ERROR;
            op.speedBytesPerSecond = 0L;
            saveIndex();
            schedule();
        }
        notifyUpdate();
    }

    void notifyUpdate() {
        OnUpdateDownloadListener listener = onUpdateDownload;
        if (listener != null) {
            listener.onUpdateDownload();
        }
    }

    /** Call with the lock held. Returns true when a task was started. */
    private boolean schedule() {
        int running = 0;
        for (DownloadOperator op : downloading) {
            if (op.status == DOWNLOADING) {
                running++;
            }
        }
        boolean started = false;
        for (DownloadOperator op : downloading) {
            if (running >= maxDownloadingNum) {
                break;
            }
            if (op.status != WAIT) {
                continue;
            }
            op.status = DOWNLOADING;
            op.speedBytesPerSecond = 0L;
            final int gen = ++op.generation;
            executor.execute(() -> op.transfer(gen));
            running++;
            started = true;
        }
        if (started) {
            saveIndex();
        }
        return started;
    }

    private DownloadOperator find(String videoId, int quality) {
        for (List<DownloadOperator> list : List.of(downloading, downloaded)) {
            for (DownloadOperator op : list) {
                VodDownloadBean bean = op.getVodDownloadBean();
                if (bean.getVideoId().equals(videoId) && bean.getQuality() == quality) {
                    return op;
                }
            }
        }
        return null;
    }

    /** Call with the lock held. */
    private void saveIndex() {
        if (dir == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (List<DownloadOperator> list : List.of(downloading, downloaded)) {
                for (DownloadOperator op : list) {
                    VodDownloadBean bean = op.getVodDownloadBean();
                    JSONObject item = new JSONObject();
                    item.put("videoId", bean.getVideoId());
                    item.put("quality", bean.getQuality());
                    item.put("fileName", bean.getFileName());
                    item.put("videoPath", bean.getVideoPath());
                    item.put("desp", bean.getDesp());
                    item.put("status", op.status);
                    item.put("totalBytes", op.totalBytes);
                    array.put(item);
                }
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File tmp = new File(dir, INDEX_NAME + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(new File(dir, INDEX_NAME))) {
                throw new IOException("cannot replace " + INDEX_NAME);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "saving the task list failed: " + e.getMessage());
        }
    }

    /** Call with the lock held. */
    private void loadIndex() {
        File index = new File(dir, INDEX_NAME);
        if (!index.isFile()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(index)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                VodDownloadBean bean = new VodDownloadBean(item.getString("videoId"), item.getInt("quality"),
                        item.optString("fileName", null), item.getString("videoPath"), item.optString("desp", null));
                int status = item.getInt("status");
                if (status == WAIT || status == DOWNLOADING) {
                    status = PAUSE;
                }
                DownloadOperator op = new DownloadOperator(this, bean, status);
                File file = new File(bean.getVideoPath());
                op.downloadedBytes = file.isFile() ? file.length() : 0L;
                op.totalBytes = item.optLong("totalBytes", -1L);
                (status == FINISH ? downloaded : downloading).add(op);
            }
            Log.d(TAG, "read " + array.length() + " tasks from " + index);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "reading the task list failed: " + e.getMessage());
        }
    }
}
