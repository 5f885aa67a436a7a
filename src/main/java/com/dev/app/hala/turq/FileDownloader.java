/*
 * Runs HTTP downloads queued by start intents one after another on a single worker thread, and
 * cancels them by URL. A start with no action is counted in pendingCount and handed to the worker;
 * the worker that brings the count to zero stops the service with the latest start id. download()
 * checks for a cancel before connecting and before writing each block read, streams into a .part
 * file, renames it over the target once complete, and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR by local broadcast, each carrying the request's extras.
 */
package com.dev.app.hala.turq;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP, one at a time on a worker thread. A start intent with no action
 * queues a download of FROM_URI to TO_PATH; the CANCEL action stops the download of FROM_URI,
 * queued or under way. Every broadcast carries the request's extras.
 */
public class FileDownloader extends Service {

    /**
     * Least time between two progress broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * A single thread, so at most one download runs at a time and queued ones keep their order.
     */
    private ExecutorService worker;

    private LocalBroadcastManager broadcaster;

    /**
     * Downloads queued or running.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();

    /**
     * stopSelf with this id stops the service only when no later start has arrived, so a request
     * that comes in while the last download finishes keeps it alive.
     */
    private volatile int lastStartId;

    /**
     * Cancel requests: URL to the time of the request. A download requested after the cancel is
     * not affected by it.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    @Override
    public IBinder onBind(Intent intent) {
        return (null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (null == intent.getAction()) {
            // Counted before it is queued, so the check below never sees zero while this download
            // waits.
            pendingCount.incrementAndGet();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    if (pendingCount.decrementAndGet() == 0) {
                        stopSelf(lastStartId);
                    }
                }
            });
        } else if ("com.dev.app.hala.turq.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
            if (null != url) {
                // A cancel without TIMESTAMP is stamped now, so it catches every download of that
                // URL requested up to this moment.
                cancels.put(url, intent.getLongExtra("com.dev.app.hala.turq.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Stops only when nothing is queued or running, as after a lone cancel; a new download has
        // already raised the count above zero.
        if (pendingCount.get() == 0) {
            stopSelf(startId);
        }
        return (START_NOT_STICKY);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancels.get(url);
        // A cancel counts for requests stamped at or before it: a cancel at 1200 stops a request
        // stamped 1000 but not one stamped 1500. A request without TIMESTAMP has 0, so any stored
        // cancel for its URL matches. The entry is removed on the first match.
        if ((null != cancelTime) && (cancelTime >= timestamp)) {
            cancels.remove(url);
            return (true);
        }
        return (false);
    }

    /**
     * A broadcast of the given kind carrying the request's extras.
     */
    private Intent response(String action, Bundle request) {
        Intent response = new Intent("com.dev.app.hala.turq.FileDownloader.broadcast." + action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != request) {
            response.putExtras(request);
        }
        return (response);
    }

    private void download(Intent request) {
        Bundle extras = request.getExtras();
        String url = request.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
        String toPath = request.getStringExtra("com.dev.app.hala.turq.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.dev.app.hala.turq.extra.TIMESTAMP", 0);
        if (isCancelled(url, timestamp)) {
            broadcaster.sendBroadcast(response("CANCELLED", extras));
            return;
        }
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra("com.dev.app.hala.turq.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx answers are accepted; anything else, such as 404, becomes an ERROR
            // broadcast through the catch below.
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dev.app.hala.turq.extra.UNACCEPTABLE_MIME_TYPES");
            if ((null != type) && (null != unacceptable)) {
                for (String mimeType : unacceptable) {
                    // Only the server's type is lowercased, so listed types must be lowercase to
                    // match: "Text/HTML; charset=UTF-8" becomes "text/html; charset=utf-8" and
                    // matches "text/html".
                    if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type + ": " + url);
                    }
                }
            }
            // getContentLength gives -1 when the size is unknown, so listeners then see 0 total
            // bytes.
            long totalBytes = Math.max(0, connection.getContentLength());
            broadcaster.sendBroadcast(response("DOWNLOADING", extras));

            File dir = target.getParentFile();
            if (null != dir) {
                // Creates the target's folders, so the .part file beside it can be opened.
                dir.mkdirs();
            }
            long progressBytes = 0;
            // The first block read is reported at once, later ones at most every interval.
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // After a report at time t, blocks read at t+300 and t+520 ms give one more
                    // report, at t+520.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        Intent progress = response("PROGRESS", extras);
                        progress.putExtra("com.dev.app.hala.turq.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.dev.app.hala.turq.extra.TOTAL_BYTES", totalBytes);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                part.delete();
                broadcaster.sendBroadcast(response("CANCELLED", extras));
                return;
            }
            // The finished file takes its name only now, so a partial file never looks cached.
            target.delete();
            // Deleting the old target first lets the rename put the new file in its place; if the
            // rename still fails, the catch below deletes the .part file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part.getPath());
            }
            broadcaster.sendBroadcast(response("DOWNLOADED", extras));
        } catch (IOException ex) {
            // Any failure, from connecting to renaming, drops the partial file, so a retry starts
            // from nothing.
            part.delete();
            Intent error = response("ERROR", extras);
            error.putExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE", ex.getMessage());
            broadcaster.sendBroadcast(error);
        } finally {
            if (null != connection) {
                // Released on every path, including cancel and error.
                connection.disconnect();
            }
        }
    }
}
