// Stand-in helper for the VOD download and player stand-ins (no SDK class): the loopback VOD server they talk to.
package com.bokecc.sdk.mobile.download;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server is named by the system property {@value #SERVER_PROPERTY}, e.g. http://127.0.0.1:8123.
 * Paths (videoId is the ccId, URL-encoded as one path segment):
 * <pre>
 * GET &lt;server&gt;/vod/&lt;videoId&gt;/qualities
 *     200 {"defaultQuality":20,"qualities":[{"quality":10,"desc":"...","mediatype":1}, ...]}
 *         mediatype 1 = video, 2 = audio; missing mediatype counts as 1.
 *     404 unknown videoId
 * GET &lt;server&gt;/vod/&lt;videoId&gt;/&lt;quality&gt;
 *     200 the file bytes (Content-Length), or 206 for a "Range: bytes=N-" request
 *     (Content-Range: bytes N-M/total); 416 when N is at or past the end; 404 unknown id or quality.
 * </pre>
 * The player plays the file URL itself, so a Robolectric run registers that URL with
 * ShadowMediaPlayer.addMediaInfo.
 */
public final class VodServer {
    public static final String SERVER_PROPERTY = "cc.vod.server";

    private static final int TIMEOUT_MS = 15000;

    private VodServer() {
    }

    public static String baseUrl() throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            throw new IOException("system property " + SERVER_PROPERTY + " is not set");
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    public static String fileUrl(String videoId, int quality) throws IOException {
        return baseUrl() + "/vod/" + segment(videoId) + "/" + quality;
    }

    public static String qualitiesUrl(String videoId) throws IOException {
        return baseUrl() + "/vod/" + segment(videoId) + "/qualities";
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /** The qualities of a video, or null when the server does not know the id (404). */
    public static DownloadInfo fetchInfo(String videoId) throws IOException {
        HttpURLConnection connection = open(qualitiesUrl(videoId));
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + connection.getURL());
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in);
            }
            JSONObject json = new JSONObject(body);
            JSONArray array = json.getJSONArray("qualities");
            List<DownloadInfo.Quality> qualities = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                qualities.add(new DownloadInfo.Quality(
                        item.getInt("quality"), item.optString("desc", ""), item.optInt("mediatype", 1)));
            }
            return new DownloadInfo(videoId, qualities, json.getInt("defaultQuality"));
        } catch (JSONException e) {
            throw new IOException("bad qualities answer for " + videoId + ": " + e.getMessage(), e);
        } finally {
            connection.disconnect();
        }
    }

    private static String segment(String videoId) throws IOException {
        if (videoId == null || videoId.isEmpty()) {
            throw new FileNotFoundException("empty videoId");
        }
        return URLEncoder.encode(videoId, "UTF-8").replace("+", "%20");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
