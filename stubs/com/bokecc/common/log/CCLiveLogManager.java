// Stand-in for CCLiveLogManager (log upload to a log server).
// The server is named by the system property cc.log.server (e.g. http://127.0.0.1:PORT). Without it there is no server to
// reach and every upload fails (error -1). With it, reportLogInfo POSTs an empty body to <server>/log?fileName=<name> on a
// background thread: a 2xx answer is a success (the response body is the result), any other answer a failure with the
// HTTP code, an I/O error a failure with -1. The callback runs on the main looper.
package com.bokecc.common.log;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CCLiveLogManager {
    private static final String TAG = "CCLiveLogManager";
    public static final String SERVER_PROPERTY = "cc.log.server";

    private static final CCLiveLogManager INSTANCE = new CCLiveLogManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static CCLiveLogManager getInstance() {
        return INSTANCE;
    }

    public void reportLogInfo(final String fileName, final CCLogRequestCallback<String> callback) {
        final String server = System.getProperty(SERVER_PROPERTY);
        Log.i(TAG, "reportLogInfo fileName=" + fileName + " server=" + server);
        if (server == null || server.trim().isEmpty()) {
            mainHandler.post(() -> callback.onFailure(-1, "no log server set (" + SERVER_PROPERTY + ")"));
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String base = server.trim().replaceAll("/+$", "");
                URL url = new URL(base + "/log?fileName=" + URLEncoder.encode(String.valueOf(fileName), "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
                final int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    final String body = readAll(connection.getInputStream());
                    Log.i(TAG, "reportLogInfo done code=" + code);
                    mainHandler.post(() -> callback.onSuccess(body));
                } else {
                    final String message = connection.getResponseMessage();
                    Log.w(TAG, "reportLogInfo refused code=" + code + " message=" + message);
                    mainHandler.post(() -> callback.onFailure(code, message));
                }
            } catch (IOException e) {
                Log.w(TAG, "reportLogInfo failed", e);
                final String message = e.getMessage();
                mainHandler.post(() -> callback.onFailure(-1, message));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "CCLiveLogManager-upload").start();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
