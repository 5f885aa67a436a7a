/*
 * Checks, for each playlist manager, that LOAD, EXPAND with SAVE_AFTER_EXPANDING, SAVE and CANCEL
 * intents give the local broadcasts and statuses the screens rely on. Each manager's actions,
 * broadcasts and file name come from its name, while the extra keys share one prefix across all
 * managers. setUp serves a two-episode RSS feed from a loopback HttpServer, puts one asset track
 * and that feed into the manager's four arrays through TestArrays, and registers a receiver that
 * records every broadcast in arrival order. send starts an intent and waits for a given broadcast,
 * while start only starts it. The holdFeed flag and the requested and release latches let a test
 * hold the feed response, so that a CANCEL arrives while an expansion is under way.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * On each manager: LOAD, EXPAND (with SAVE_AFTER_EXPANDING) and CANCEL, sent as the screens
 * send them, give the statuses and broadcasts the screens act on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class PlaylistManagerTest {

    /** A manager with its static playlist slot, as its screen reaches it. */
    static final class Manager {
        /**
         * Used as the parameterised test's display name and as the stem of the prefix, the file
         * name and the resource names.
         */
        final String name;
        final Class<?> type;
        /**
         * Each manager exposes its static playlist through differently named methods, so the
         * getter and setter are passed in as method references.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * Reads the status the manager last recorded, given the application as context.
         */
        final Function<ContextWrapper, PlaylistStatus> readStatus;

        Manager(String name, Class<?> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                Function<ContextWrapper, PlaylistStatus> readStatus) {
            this.name = name;
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.readStatus = readStatus;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {new Manager("Audio467070", Audio467070_PlaylistManager.class, Audio467070_PlaylistManager::setCurrentPlaylist,
                        Audio467070_PlaylistManager::getCurrentPlaylist, Audio467070_PlaylistManager::readStatus)},
                {new Manager("Audio467071", Audio467071_PlaylistManager.class, Audio467071_PlaylistManager::setSharedPlaylist,
                        Audio467071_PlaylistManager::getSharedPlaylist, Audio467071_PlaylistManager::readStatus)},
                {new Manager("Audio467072", Audio467072_PlaylistManager.class, Audio467072_PlaylistManager::setCurrentPlaylist,
                        Audio467072_PlaylistManager::getCurrentPlaylist, Audio467072_PlaylistManager::readStatus)},
                {new Manager("Audio467074", Audio467074_PlaylistManager.class, Audio467074_PlaylistManager::setCurrentPlaylist,
                        Audio467074_PlaylistManager::getCurrentPlaylist, Audio467074_PlaylistManager::readStatus)},
                {new Manager("Audio467075", Audio467075_PlaylistManager.class, Audio467075_PlaylistManager::setCurrentPlaylist,
                        Audio467075_PlaylistManager::getCurrentPlaylist, Audio467075_PlaylistManager::readStatus)},
                {new Manager("Audio467077", Audio467077_PlaylistManager.class, Audio467077_PlaylistManager::setLoadedPlaylist,
                        Audio467077_PlaylistManager::getLoadedPlaylist, Audio467077_PlaylistManager::readStatus)},
        });
    }

    /**
     * Extra keys have no manager name in them, unlike actions and broadcasts, which use the
     * manager's prefix.
     */
    private static final String EXTRA = "com.dev.app.hala.turq.PlaylistManager.extra.";

    private final Manager manager;
    private final String prefix;
    private final String fileName;
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver in arrival order; the tests assert on the indices and order of this
     * list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Volatile because the server's handler reads it on the server's own thread.
     */
    private volatile boolean holdFeed;
    private Host host;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
        // For Audio467070 this gives "com.dev.app.hala.turq.Audio467070.PlaylistManager.", to
        // which "action." or "broadcast." plus a name is added.
        this.prefix = "com.dev.app.hala.turq." + manager.name + ".PlaylistManager.";
        // For Audio467070 this gives "Audio467070_playlist.json" in the app's files directory.
        this.fileName = manager.name + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            requested.countDown();
            try {
                // Only the cancel test sets holdFeed; the other tests get their answer at once.
                if (holdFeed) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                    + "<title>Test Cast</title><itunes:author>Ann Host</itunes:author>"
                    + "<image><url>" + url("cover.png") + "</url></image>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"" + url("e1.mp3") + "\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description>"
                    + "<enclosure url=\"" + url("e2.mp3") + "\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Each array gets two entries: index 0 is a local asset track, and index 1 is the feed,
        // which expansion replaces with its episodes.
        put("_track_files", "track1.wav", url("feed.xml"));
        put("_track_titles", "Tone A", "Test feed");
        put("_track_descriptions", "A tone", "A feed");
        put("_track_types", "asset", "feed");
        host = new Host();
        // The receiver hears only these five broadcasts of this manager's prefix, so actions() can
        // strip that prefix from every recorded intent.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Opening release lets a feed request still held by the handler finish before the host's
        // work is finished and the server is stopped.
        release.countDown();
        host.finishWork();
        server.stop(0);
        TestArrays.reset();
        // Clears the manager's static playlist so the next test does not start with this one's.
        manager.setPlaylist.accept(null);
    }

    @Test
    public void loadExpandSaveAndStaleGiveTheirStatusesAndBroadcasts() throws Exception {
        // No file has been saved yet, so a LOAD with a 24-hour maximum age (86,400,000 ms) reports
        // NOT_FOUND.
        Intent notLoaded = send(load(86400000L), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // Waiting for PLAYLIST_SAVED also collects PLAYLIST_EXPANDED, which must come before it.
        send(expand(), "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist expanded = manager.getPlaylist.get();
        // The asset stays first, and the feed entry becomes its two episodes: 1 + 2 = 3 sources.
        assertArrayEquals(new String[] {"track1.wav", url("e1.mp3"), url("e2.mp3")}, sources(expanded));
        assertEquals("Episode 1", expanded.getItem(1).title);
        // The episode's artist comes from the channel's itunes:author element.
        assertEquals("Ann Host", expanded.getItem(2).artist);
        assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(host.app));
        File file = host.app.getFileStreamPath(fileName);
        assertTrue(file.exists());

        // The file is younger than 24 hours, so the LOAD succeeds and the status becomes FRESH.
        send(load(86400000L), "PLAYLIST_LOADED");
        Playlist loaded = manager.getPlaylist.get();
        // The loaded playlist is a new object read back from the file, yet it counts as the same
        // list as the expanded one.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertArrayEquals(sources(expanded), sources(loaded));
        assertEquals("Episode 2", loaded.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(host.app));

        // The screen saves its list with the track it is on.
        loaded.setCurrentIndex(2);
        // The manager saves the playlist held in its static slot, so the changed list is put back
        // there before SAVE.
        manager.setPlaylist.accept(loaded);
        Intent save = new Intent(prefix + "action.SAVE", null, host.app, manager.type);
        send(save.putExtra(EXTRA + "FILENAME", fileName), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(host.app));

        // Saved 25 hours ago: older than the screens' 24 hours, but any age is taken with 0.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 × 3600 × 1000 = 90,000,000 ms, which is more than the 86,400,000 allowed, so the next
        // LOAD reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("STALE", send(load(86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, manager.readStatus.apply(host.app));
        send(load(0L), "PLAYLIST_LOADED");
        // The current index saved before the timestamp change, 2, survives the load that accepts
        // any age.
        assertEquals(2, manager.getPlaylist.get().getCurrentIndex());
    }

    @Test
    public void cancelStopsAnExpansionUnderWayAndTheLoadWaitingBehindIt() {
        // Holding the feed keeps the expansion waiting at the server, so the CANCEL arrives while
        // it is under way.
        holdFeed = true;
        start(expand());
        // Waiting for the request proves the expansion has reached the feed before the LOAD and
        // CANCEL are sent.
        host.until(() -> requested.getCount() == 0);
        // The LOAD waits in the manager's queue behind the expansion; the CANCEL reaches both.
        start(load(0L));
        start(new Intent(prefix + "action.CANCEL", null, host.app, manager.type));
        // Released after the CANCEL has been started, so the expansion sees the cancel when its
        // feed answer comes back.
        release.countDown();
        host.until(() -> broadcasts.size() == 2);

        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.readStatus.apply(host.app));
        // Only the empty skeleton set by expand() remains in the slot, since the cancelled
        // expansion left nothing in it.
        assertEquals(0, manager.getPlaylist.get().size());
        // A cancelled expansion never reaches SAVE_AFTER_EXPANDING, so no file is written.
        assertFalse(host.app.getFileStreamPath(fileName).exists());
    }

    @Test
    public void aFileThatIsNoPlaylistEndsTheLoadWithErrorLoading() throws Exception {
        // Written before any LOAD, so the manager finds a file that does not parse as a playlist.
        Files.write(host.app.getFileStreamPath(fileName).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));

        Intent notLoaded = send(load(0L), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.readStatus.apply(host.app));
    }

    @Test
    public void anExpansionAfterACancelReportsTheCancelOnce() {
        // A CANCEL sent before anything is under way must still cancel the next expansion.
        start(new Intent(prefix + "action.CANCEL", null, host.app, manager.type));
        start(expand());
        // A LOAD behind it marks the end of the expansion's broadcasts.
        start(load(0L));
        // Waits for two broadcasts and for the status the trailing LOAD leaves, so a late third
        // broadcast would still show up in actions().
        host.until(() -> broadcasts.size() >= 2 && manager.readStatus.apply(host.app) == PlaylistStatus.CANCELLED_LOADING);

        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(prefix + "action.LOAD", null, host.app, manager.type);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // The maximum age in milliseconds; 0 accepts a saved file of any age.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** The screen's EXPAND: an empty playlist with its key and id goes first, then its four arrays. */
    private Intent expand() {
        // The skeleton's key and id follow the manager's name, and it is set as the playlist
        // before the intent is built, since the manager expands the playlist already in its slot.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(host.app);
        skeleton.key = manager.name + "/playlist";
        skeleton.id = "com.dev.app.hala.turq." + manager.name;
        manager.setPlaylist.accept(skeleton.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, host.app, manager.type);
        // The four extras carry resource ids of the arrays filled in setUp, not their contents.
        intent.putExtra(EXTRA + "FILES_RES_ID", array("_track_files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("_track_titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_track_descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types"));
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void start(Intent intent) {
        // Settling after each start lets the service handle the intent before the next one is
        // sent.
        host.app.startService(intent);
        host.settle();
    }

    /** Sends the intent and returns the broadcast with this action that answers it. */
    private Intent send(Intent intent, String action) {
        // Only broadcasts that arrive after this count are searched, so an earlier broadcast with
        // the same action cannot answer this intent.
        int before = broadcasts.size();
        start(intent);
        host.until(() -> actions().subList(before, broadcasts.size()).contains(action));
        // Returns the first matching broadcast after before; for example, with two earlier
        // broadcasts and new ones [EXPANDED, SAVED], SAVED is found at 2 + 1 = 3.
        return broadcasts.get(before + actions().subList(before, broadcasts.size()).indexOf(action));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix and "broadcast.", so
            // ".../Audio467070.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return actions;
    }

    private IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An intent matches only if all of its categories are in the filter, so adding DEFAULT
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static String[] sources(Playlist playlist) {
        String[] sources = new String[playlist.size()];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = playlist.getItem(i).source;
        }
        return sources;
    }

    private int array(String suffix) {
        // Looks the array up by name, such as "Audio467070_track_files"; getIdentifier returns 0
        // when there is no such resource.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(manager.name + suffix, "array", "com.dev.app.hala.turq");
    }

    private void put(String suffix, String... values) {
        // Replaces the array's contents through TestArrays, keyed by the resource id found by
        // array.
        TestArrays.put(array(suffix), values);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }
}
