/*
 * Runs once for each screen from Screens.all() and drives that screen's row context menu against a
 * loopback HTTP server that serves one fixed 40000-byte body, then checks AudioCacheService state,
 * the files on disk, the row text and AudioService playback. Each test builds a Host and fills the
 * screen's track arrays with server URLs through remoteScreen. choose and menu then long-press a
 * row and click or read the AlertDialog's list. host.until polls while the download runs off the
 * main looper. The server can hold its reply halfway until release is counted down, which lets the
 * cancel test catch a download still under way.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads on each screen: the row's download entries work through AudioCacheService, and the cache sync keeps the rows in step. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class DownloadTest {

    /**
     * The name pattern labels each run with the Screen's string form, so a failure shows which
     * screen it came from.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    /**
     * 40000 bytes split evenly, so the handler sends 20000 bytes, may hold, then sends the other
     * 20000.
     */
    private static final byte[] SONG = new byte[40000];

    private final Screens.Screen screen;
    /**
     * One-shot gate the handler waits on when holdHalfway is set; the cancel test and tearDown
     * count it down so a held handler thread does not sit out its 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean holdHalfway;

    public DownloadTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // A new process starts with no cache registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared first, so the client expects 40000 bytes even while the
            // second half is held back.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                // The flush pushes the first 20000 bytes out, so the client can reach DOWNLOADING
                // before the rest arrives.
                out.flush();
                if (holdHalfway) {
                    // The handler waits at most 10 s and then sends the rest whether or not it was
                    // released.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            } catch (InterruptedException e) {
                // The HttpHandler lambda may only throw IOException, so the interrupt is wrapped
                // in an unchecked exception.
                throw new IllegalStateException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The held handler is released before stop(0), which does not wait for exchanges that are
        // still running.
        release.countDown();
        server.stop(0);
        TestArrays.reset();
    }

    @Test
    public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        Host host = new Host();
        Activity activity = remoteScreen(host, "song.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("song.mp3");

        choose(host, activity, 0, R.string.audio_context_menu_download);
        // The download runs in the background, so the test polls until the item is flagged cached
        // before it looks for the file.
        host.until(() -> cache.getItem(url).cached);
        File file = new File(cache.getLocalPath(url));
        // The file must land in the app's external music directory; Host marks external storage as
        // mounted so this directory exists.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(activity.getString(R.string.row_downloaded), rowState(activity));
        // Once the track is cached, the menu offers delete in place of download.
        assertTrue(menu(host, activity, 0).contains(activity.getString(R.string.audio_context_menu_delete_download)));
        assertFalse(menu(host, activity, 0).contains(activity.getString(R.string.audio_context_menu_download)));

        choose(host, activity, 0, R.string.audio_context_menu_delete_download);
        // Deletion is also polled, because the file disappears only after the service handles the
        // request.
        host.until(() -> !file.exists());
        assertFalse(cache.getItem(url).cached);
        assertEquals("", rowState(activity));
        assertTrue(menu(host, activity, 0).contains(activity.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenTheDownloadEnds() {
        Host host = new Host();
        Activity activity = remoteScreen(host, "song.mp3");
        AudioService player = host.service(AudioService.class);

        choose(host, activity, 0, R.string.audio_context_menu_download_and_play);
        // With download-and-play, playback starts only after the download ends. isStreaming false
        // shows that the local file plays, while the current item's source still reports the URL.
        host.until(player::isPlaying);
        assertTrue(host.service(AudioCacheService.class).getItem(url("song.mp3")).cached);
        assertEquals(url("song.mp3"), player.getCurrentItem().source);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        // This is set before the download starts, so the handler stops after 20000 bytes.
        holdHalfway = true;
        Host host = new Host();
        Activity activity = remoteScreen(host, "song.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("song.mp3");

        choose(host, activity, 0, R.string.audio_context_menu_download);
        // DOWNLOADING can only be seen here because the server is holding the second half.
        host.until(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        choose(host, activity, 0, R.string.audio_context_menu_cancel_download);
        // The release comes after the cancel, so the cancel hits a download still under way and
        // the handler thread can then finish.
        release.countDown();
        host.until(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.getItem(url).cached);
        assertFalse(new File(cache.getLocalPath(url)).exists());
        // Neither the finished file nor its ".part" file may remain after a cancel.
        assertFalse(new File(cache.getLocalPath(url) + ".part").exists());
    }

    @Test
    public void playPauseRestartAndStopFromTheRow() {
        Host host = new Host();
        Activity activity = remoteScreen(host, "song.mp3");
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("song.mp3");
        // Progress is set to 1500 first, so Restart's reset to 0 can be observed.
        cache.updateProgress(url, 1500);

        choose(host, activity, 0, R.string.audio_context_menu_play);
        host.until(player::isPlaying);
        choose(host, activity, 0, R.string.audio_context_menu_pause);
        // No polling is needed here, because choose already settled the looper and services after
        // the click.
        assertTrue(player.isPaused());
        choose(host, activity, 0, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(url).progress);
        choose(host, activity, 0, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void cacheSyncBringsTheRowsInStepWithTheFiles() throws Exception {
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // This makes audio_cache.dat the service's cache, so getCache on the next line returns the
        // map that the sync reads.
        cache.switchFile("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File dir = host.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // gone.mp3 is marked cached but its file is missing; kept.mp3 was downloaded and its file
        // is there, but the flag was not saved; queued.mp3 waits to be downloaded; stale.mp3 still
        // says playing although nothing plays it.
        String gone = url("gone.mp3");
        String kept = url("kept.mp3");
        String queued = url("queued.mp3");
        String stale = url("stale.mp3");
        // Only the path is recorded for gone.mp3; no file is written, so the sync finds it
        // missing.
        map.setPath(gone, new File(dir, "gone.mp3").getPath());
        cache.setItemFlag(gone, true);
        File keptFile = new File(dir, "kept.mp3");
        Files.write(keptFile.toPath(), SONG);
        map.setPath(kept, keptFile.getPath());
        cache.setItemState(kept, CacheItem.CacheState.DOWNLOADED);
        cache.setItemState(queued, CacheItem.CacheState.QUEUED);
        cache.setItemState(stale, CacheItem.CacheState.PLAYING);

        // Starting the screen is what triggers the sync with these four rows.
        Activity activity = remoteScreen(host, "gone.mp3", "kept.mp3", "queued.mp3", "stale.mp3");
        // The test waits for both background outcomes: queued.mp3 downloaded, and stale.mp3 moved
        // off PLAYING.
        host.until(() -> cache.getItem(queued).cached && cache.getItem(stale).state != CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(stale).state);
        assertFalse(cache.getItem(gone).cached);
        assertTrue(cache.getItem(kept).cached);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getLocalPath(queued)).toPath()));
        // Row 1 is kept.mp3, whose cached flag the sync restored; row 0 is gone.mp3, which lost
        // it.
        assertTrue(menu(host, activity, 1).contains(activity.getString(R.string.audio_context_menu_delete_download)));
        assertFalse(menu(host, activity, 0).contains(activity.getString(R.string.audio_context_menu_delete_download)));
    }

    private String url(String name) {
        // The port comes from the running server, so url works only after setUp.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the screen with these remote files of the test server in its arrays. */
    private Activity remoteScreen(Host host, String... names) {
        // Every row is typed "remote"; the titles and descriptions reuse the bare names.
        String[] files = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = url(names[i]);
            types[i] = "remote";
        }
        TestArrays.put(screen, "_track_files", files);
        TestArrays.put(screen, "_track_titles", names);
        TestArrays.put(screen, "_track_descriptions", names);
        TestArrays.put(screen, "_track_types", types);
        // The arrays must be put before the screen starts, since host.start creates the screen and
        // settles it.
        return host.start(screen.type).get();
    }


    /** The entries of the row's context menu, as a long press shows them. */
    static List<String> menu(Host host, Activity activity, int position) {
        ListView items = openMenu(host, activity, position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItemAtPosition(i).toString());
        }
        // The dialog is dismissed so that the next openMenu's getLatestDialog returns the new
        // menu, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        return labels;
    }

    /** Long-presses the row and picks the entry with this label from its context menu. */
    static void choose(Host host, Activity activity, int position, int label) {
        ListView items = openMenu(host, activity, position);
        String text = activity.getString(label);
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by label text from each adapter item's toString.
            if (text.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                host.settle();
                return;
            }
        }
        // Picking an entry the menu lacks, such as delete before a download, fails the test here.
        throw new AssertionError("no " + text + " in the menu");
    }

    private static ListView openMenu(Host host, Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling and settling first lay the row out; findViewByPosition returns null for a row
        // that has no view.
        list.scrollToPosition(position);
        host.settle();
        list.getLayoutManager().findViewByPosition(position).performLongClick();
        host.settle();
        // The long press must open an AlertDialog whose entries sit in its ListView.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static String rowState(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only row 0 is read, since every test that calls this has one track.
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.row_state)).getText().toString();
    }
}
