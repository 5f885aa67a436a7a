/*
 * For each screen, serves an RSS feed at /feed.xml from a loopback server that counts its fetches,
 * and lists that feed as the screen's one "feed" track. One test checks that a fresh start fetches
 * once, shows two rows, reaches status SAVED in the manager's preferences and writes a
 * <name>_playlist.json file. The other restarts after that save with a three-episode feed and
 * expects the saved two rows without a second fetch, until Refresh from the toolbar fetches again
 * and shows three. tearDown waits for the managers' work through finishWork before the server
 * stops.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * On each screen: arrays that list a feed make the screen load its saved playlist or have
 * its manager expand the feed into tracks, and Refresh expands it again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class ExpandablePlaylistTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;
    /**
     * Counts requests to /feed.xml; it is atomic because the server thread increments it.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Volatile because the test thread replaces it while the server thread reads it.
     */
    private volatile String[] episodes = {"Episode 1", "Episode 2"};
    private Host host;
    private HttpServer server;

    public ExpandablePlaylistTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            fetches.incrementAndGet();
            StringBuilder items = new StringBuilder();
            // Episode i gets the description "Part i" and an enclosure URL for e<i>.mp3 on this
            // same server. With two episodes, that means e0.mp3 and e1.mp3.
            for (int i = 0; i < episodes.length; i++) {
                items.append("<item><title>").append(episodes[i]).append("</title><description>Part ").append(i)
                        .append("</description><enclosure url=\"").append(url("e" + i + ".mp3"))
                        .append("\" type=\"audio/mpeg\"/></item>");
            }
            // The content length is the UTF-8 byte count of the whole document, sent in one write.
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                    + "<title>Test Cast</title><itunes:author>Ann Host</itunes:author>"
                    + "<image><url>" + url("cover.png") + "</url></image>" + items
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The arrays are put before the Host is built and before any screen starts, so the first
        // start already sees the feed entry.
        TestArrays.put(screen, "_track_files", url("feed.xml"));
        TestArrays.put(screen, "_track_titles", "Test feed");
        TestArrays.put(screen, "_track_descriptions", "A feed");
        TestArrays.put(screen, "_track_types", "feed");
        host = new Host();
    }

    @After
    public void tearDown() {
        // finishWork runs first, so no load, expansion or save outlives the server or leaks into
        // the next run.
        host.finishWork();
        server.stop(0);
        TestArrays.reset();
    }

    @Test
    public void expandsTheFeedThroughItsManagerAndListsItsItems() {
        AppCompatActivity activity = host.start(screen.type).get();
        // The test waits for SAVED as well as for the rows, so the playlist file exists before it
        // is checked.
        host.until(() -> rows(activity).equals(Arrays.asList("Episode 1", "Episode 2")) && "SAVED".equals(status()));
        assertEquals(1, fetches.get());
        assertTrue(activity.getFileStreamPath(screen.name + "_playlist.json").exists());
    }

    @Test
    public void loadsTheSavedPlaylistAndRefreshExpandsAgain() {
        ActivityController<? extends AppCompatActivity> first = host.start(screen.type);
        host.until(() -> rows(first.get()).size() == 2 && "SAVED".equals(status()));
        // The first screen is destroyed and settled before the second starts, so only one screen
        // hears the manager.
        first.pause().stop().destroy();
        host.settle();

        // A new fetch would now yield three rows, which tells a reload from the saved playlist
        // apart from a re-expansion.
        episodes = new String[] {"Episode 1", "Episode 2", "Episode 3"};
        AppCompatActivity activity = host.start(screen.type).get();
        host.until(() -> rows(activity).equals(Arrays.asList("Episode 1", "Episode 2")));
        // The count still being 1 shows the rows came from the saved playlist.
        assertEquals(1, fetches.get());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        host.settle();
        // performIdentifierAction returns true only when the screen handles the Refresh item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        host.until(() -> rows(activity).equals(Arrays.asList("Episode 1", "Episode 2", "Episode 3")));
        assertEquals(2, fetches.get());
    }

    /** The status the screen's manager keeps in its preferences. */
    private String status() {
        // The preferences are named from the package, the screen name and PlaylistManager; mode 0
        // is private.
        return host.app.getSharedPreferences("com.dev.app.hala.turq." + screen.name + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The titles the list shows, row by row. */
    private static List<String> rows(AppCompatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // With no adapter yet the result is empty, so until keeps polling.
        if (list.getAdapter() != null) {
            // An exact 1000 by 5000 measure and layout lay out every row, so findViewByPosition
            // finds each of the two or three rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 5000);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                titles.add(((TextView) list.getLayoutManager().findViewByPosition(i).findViewById(R.id.row_title)).getText().toString());
            }
        }
        return titles;
    }


    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }
}
