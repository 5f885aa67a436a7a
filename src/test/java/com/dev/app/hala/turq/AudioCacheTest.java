/*
 * Runs AudioCacheService under Robolectric against a loopback HTTP server. For the main song, the
 * server sends half of the body and then blocks on a latch, so a test can see the download
 * notification while the transfer is still going. Each test starts from a registry with no
 * audio_cache.dat registered. The tests cover three things: a completed download and its reload
 * after a restart, two refused downloads, and the single merge of an old per-screen cache file.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download service's rules: AudioCacheService's notification, audio_cache.dat, and the old per-screen cache files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * This is the same cache name that the app's own code looks up with
     * AudioCacheService.getCache.
     */
    private static final String CACHE = "audio_cache.dat";

    /**
     * Every byte of the song is 7, set in setUp; the notification's progress maximum is checked
     * against its length of 40000.
     */
    private final byte[] song = new byte[40000];
    /**
     * The latch has a count of one; counting it down lets the song handler send its second half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(song, (byte) 7);
        // A new process starts with no cache registered.
        AudioCacheService.registerCache(CACHE, null);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A 404 with a length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/page.mp3")) {
                // This answer is a 200 with an HTML body instead of audio; the refusal test
                // expects it to end in ERROR, the same as the 404.
                byte[] page = "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                // The song comes in two halves; the second waits until the test lets it go.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length of 40000 is announced before any byte is sent, so the client
                // knows the total from the start.
                exchange.sendResponseHeaders(200, song.length);
                OutputStream out = exchange.getResponseBody();
                // The first 20000 bytes are flushed; the handler then waits up to 10 seconds for
                // the latch.
                out.write(song, 0, song.length / 2);
                out.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Subtracting the first half also covers odd lengths; for 40000 both halves are
                // 20000.
                out.write(song, song.length / 2, song.length - song.length / 2);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // This frees a handler that is still waiting when a test ends before it released the latch
        // itself, so stop does not hang on it.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void aDownloadShowsItsProgressAndAudioCacheDatKeepsItAcrossARestart() throws Exception {
        Host host = new Host();
        AudioCacheService service = host.service(AudioCacheService.class);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        service.switchFile(CACHE);
        String url = url("song.mp3");
        service.downloadFile(url);

        // The notification text shows the local file's name, which is how the wait below knows
        // this download has begun.
        String fileName = new File(service.getLocalPath(url)).getName();
        // Waits until the notification names this file; the body is stalled at its halfway point
        // at this moment.
        host.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && fileName.equals(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getString(Notification.EXTRA_TEXT)));
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(host.app.getString(R.string.status_downloading), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(song.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Releases the second half so that the download can finish.
        release.countDown();
        // Both conditions are needed: the item is cached, and audio_cache.dat has been written to
        // the app's private files.
        host.until(() -> service.getItem(url).cached && host.app.getFileStreamPath(CACHE).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the download is done, foreground mode ends and the notification is removed.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        String path = service.getLocalPath(url);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));

        // Destroying the service and registering null stands for a new process; the restarted
        // service must read the same local path back from audio_cache.dat.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.switchFile(CACHE);
        host.until(() -> restarted.getItem(url).cached);
        assertEquals(path, restarted.getLocalPath(url));
    }

    @Test
    public void aRefusedDownloadLeavesNoFileAndEndsTheNotification() {
        Host host = new Host();
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchFile(CACHE);
        String missing = url("missing.mp3");
        String page = url("page.mp3");
        // The 404 and the HTML page are queued one after the other on the same service.
        service.downloadFile(missing);
        service.downloadFile(page);

        host.until(() -> service.getItem(missing).state == CacheItem.CacheState.ERROR
                && service.getItem(page).state == CacheItem.CacheState.ERROR);
        for (String url : new String[] {missing, page}) {
            assertFalse(service.getItem(url).cached);
            assertFalse(new File(service.getLocalPath(url)).exists());
            // Neither the final file nor its .part file may be left behind.
            assertFalse(new File(service.getLocalPath(url) + ".part").exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theOldPerScreenCacheIsMergedOnceAndDeleted() throws Exception {
        Host host = new Host();
        File music = host.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        String old = url("old.mp3");
        // The old cache lists one downloaded file under the app's external music directory.
        writeCache(host, "Audio467070_cache.dat", old, new File(music, "old.mp3").getPath());
        AudioCacheService service = host.service(AudioCacheService.class);

        // What a screen does when it connects.
        service.switchFile(CACHE);
        // The call order is the one a screen uses: switch to audio_cache.dat first, then queue the
        // merge.
        service.queueMergeAndDelete("Audio467070_cache.dat");
        // The merge is done when the entry is cached in the service and the old file is gone.
        host.until(() -> service.getItem(old).cached && !host.app.getFileStreamPath("Audio467070_cache.dat").exists());
        assertEquals(new File(music, "old.mp3").getPath(), service.getLocalPath(old));

        String later = url("later.mp3");
        // The old file is written again, now holding a different URL.
        writeCache(host, "Audio467070_cache.dat", later, new File(music, "later.mp3").getPath());
        host.settle();
        // A second merge request on the same service starts no service and merges nothing, and the
        // old file stays where it is.
        service.queueMergeAndDelete("Audio467070_cache.dat");
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertFalse(service.hasItem(later));
        assertTrue(host.app.getFileStreamPath("Audio467070_cache.dat").exists());
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Writes a cache file of the app's format that lists one downloaded file. */
    private static void writeCache(Host host, String name, String url, String path) throws Exception {
        // Builds one entry with a path, a flag set to true and the DOWNLOADED state, then writes
        // it with the same writer the app uses; mode 0 is Context.MODE_PRIVATE.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, path);
        map.setFlag(url, true);
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput(name, 0)) {
            AudioCacheMap.write(map, out);
        }
    }
}
