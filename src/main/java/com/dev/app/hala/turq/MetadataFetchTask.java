package com.dev.app.hala.turq;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's statistics from the /7.html page of its server, built from the stream
 * URL by replacing its path. The page's body is one comma-separated line: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
final class MetadataFetchTask extends TrackInfoTask<String, StreamStats> {

    /**
     * Receives the result on the UI thread. On failure onError comes first, with the stream URL,
     * then onStatsLoaded(null).
     */
    interface Listener {
        void onStatsLoaded(StreamStats stats);

        void onError(String url, int code);
    }

    // Error codes: the server could not be reached or read, it did not answer 200, or its page is
    // not a 7.html statistics line.
    static final int ERROR_IO = -1;
    static final int ERROR_HTTP_STATUS = -2;
    static final int ERROR_NOT_STATS = -3;

    private static final int TIMEOUT_MS = 10000;
    // A server that answers with the audio stream instead of the page is read no further than this.
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String url;
    private int errorCode;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // SHOUTcast gives the page only to browsers; other agents get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StreamStats stats = parse(readPage(connection.getInputStream()));
            if (stats == null) {
                errorCode = ERROR_NOT_STATS;
            }
            return stats;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == null) {
            listener.onError(url, errorCode);
        }
        listener.onStatsLoaded(stats);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Returns null when the page has no body holding the seven fields. The song title is the last
     * field and may itself hold commas, so the body is split into seven fields at most.
     */
    private static StreamStats parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
