// Stand-in for DownloadOperator (one download task): fetches the file from the loopback VOD server (see VodServer)
// with HttpURLConnection, resuming from the bytes already on disk.
package com.bokecc.sdk.mobile.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Status: 100 waiting, 200 downloading, 300 paused, 400 finished, 500 failed (resume retries it).
 */
public class DownloadOperator {
    private static final String TAG = "DownloadOperator";
    private static final long SPEED_WINDOW_MS = 1000L;
    private static final long NOTIFY_INTERVAL_MS = 500L;

    private final VodDownloadManager manager;
    private final VodDownloadBean bean;
    /** One transfer at a time touches the file, even while an old one is still closing. */
    private final Object fileLock = new Object();

    volatile int status;
    /** Raised on every start, pause and delete, so a transfer that is no longer current stops. */
    volatile int generation;
    volatile boolean deleted;
    volatile long downloadedBytes;
    /** -1 while unknown. */
    volatile long totalBytes = -1L;
    volatile long speedBytesPerSecond;
    private volatile HttpURLConnection connection;

    DownloadOperator(VodDownloadManager manager, VodDownloadBean bean, int status) {
        this.manager = manager;
        this.bean = bean;
        this.status = status;
    }

    public VodDownloadBean getVodDownloadBean() {
        return bean;
    }

    public int getStatus() {
        return status;
    }

    /** Percent of the file on disk, 0..100; 0 while the size is unknown. */
    public long getDownloadProgressBarValue() {
        if (status == VodDownloadManager.FINISH) {
            return 100L;
        }
        long total = totalBytes;
        if (total <= 0L) {
            return 0L;
        }
        return Math.min(100L, downloadedBytes * 100L / total);
    }

    /** The transfer speed over the last second, e.g. "512B/s", "1.5MB/s"; "0B/s" when not downloading. */
    public String getSpeed(Context context) {
        long speed = status == VodDownloadManager.DOWNLOADING ? speedBytesPerSecond : 0L;
        if (speed < 1024L) {
            return speed + "B/s";
        }
        if (speed < 1024L * 1024L) {
            return String.format(Locale.US, "%.1fKB/s", speed / 1024.0);
        }
        if (speed < 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.1fMB/s", speed / (1024.0 * 1024.0));
        }
        return String.format(Locale.US, "%.1fGB/s", speed / (1024.0 * 1024.0 * 1024.0));
    }

    public void pause() {
        manager.pause(this);
    }

    public void resume() {
        manager.resume(this);
    }

    /**
     * Cuts a running transfer short; its thread then sees it is no longer current. The connection is
     * closed on a thread of its own, since closing waits while the rest of a kept-alive body drains.
     */
    void abortTransfer() {
        HttpURLConnection c = connection;
        if (c != null) {
            Thread closer = new Thread(c::disconnect, "vod-download-abort");
            closer.setDaemon(true);
            closer.start();
        }
    }

    private boolean isCurrent(int gen) {
        return generation == gen && status == VodDownloadManager.DOWNLOADING && !deleted;
    }

    /** Runs on a transfer thread of the manager. */
    void transfer(int gen) {
        synchronized (fileLock) {
            if (!isCurrent(gen)) {
                return;
            }
            File file = new File(bean.getVideoPath());
            HttpURLConnection c = null;
            try {
                if (bean.getDesp() == null) {
                    DownloadInfo info = VodServer.fetchInfo(bean.getVideoId());
                    if (info == null) {
                        throw new IOException("unknown video " + bean.getVideoId());
                    }
                    for (DownloadInfo.Quality q : info.getQualities()) {
                        if (q.getQuality() == bean.getQuality()) {
                            bean.setDesp(q.getDesp());
                        }
                    }
                    if (bean.getDesp() == null) {
                        throw new IOException("video " + bean.getVideoId() + " has no quality " + bean.getQuality());
                    }
                }
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                long have = file.isFile() ? file.length() : 0L;
                c = VodServer.open(VodServer.fileUrl(bean.getVideoId(), bean.getQuality()));
                if (have > 0L) {
                    c.setRequestProperty("Range", "bytes=" + have + "-");
                }
                connection = c;
                if (!isCurrent(gen)) {
                    return;
                }
                int code = c.getResponseCode();
                boolean append;
                long total;
                if (code == 416 && have > 0L) {
                    long serverTotal = totalOfContentRange(c.getHeaderField("Content-Range"));
                    if (serverTotal != have) {
                        throw new IOException("file on disk (" + have + " bytes) does not fit the server's ("
                                + serverTotal + ")");
                    }
                    downloadedBytes = have;
                    totalBytes = have;
                    manager.transferFinished(this, gen);
                    return;
                } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                    append = true;
                    total = totalOfContentRange(c.getHeaderField("Content-Range"));
                    if (total < 0L && c.getContentLengthLong() >= 0L) {
                        total = have + c.getContentLengthLong();
                    }
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    have = 0L;
                    total = c.getContentLengthLong();
                } else {
                    throw new IOException("HTTP " + code + " for " + c.getURL());
                }
                downloadedBytes = have;
                totalBytes = total;
                manager.notifyUpdate();

                long windowStart = System.currentTimeMillis();
                long windowBytes = 0L;
                long lastNotify = windowStart;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(file, append)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (!isCurrent(gen)) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        downloadedBytes += n;
                        windowBytes += n;
                        long now = System.currentTimeMillis();
                        if (now - windowStart >= SPEED_WINDOW_MS) {
                            speedBytesPerSecond = windowBytes * 1000L / (now - windowStart);
                            windowStart = now;
                            windowBytes = 0L;
                        }
                        if (now - lastNotify >= NOTIFY_INTERVAL_MS) {
                            lastNotify = now;
                            manager.notifyUpdate();
                        }
                    }
                }
                if (!isCurrent(gen)) {
                    return;
                }
                if (total >= 0L && downloadedBytes < total) {
                    throw new IOException("connection closed after " + downloadedBytes + " of " + total + " bytes");
                }
                totalBytes = downloadedBytes;
                manager.transferFinished(this, gen);
            } catch (IOException | RuntimeException e) {
                if (isCurrent(gen)) {
                    Log.w(TAG, "download " + bean.getVideoId() + ":" + bean.getQuality() + " failed: " + e.getMessage());
                    manager.transferFailed(this, gen);
                }
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
                if (deleted) {
                    file.delete();
                }
            }
        }
    }

    // "bytes 0-99/1000" and "bytes */1000" give 1000; anything else -1.
    private static long totalOfContentRange(String header) {
        if (header == null) {
            return -1L;
        }
        int slash = header.lastIndexOf('/');
        if (slash < 0) {
            return -1L;
        }
        try {
            return Long.parseLong(header.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
