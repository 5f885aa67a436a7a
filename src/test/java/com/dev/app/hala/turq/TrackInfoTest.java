/*
 * Runs once per screen and opens Track info by long-pressing a row and picking the item from its
 * context menu. For a bundled file, tags are registered with the metadata-retriever shadow against
 * the first track's asset. Stream cases swap the screen's arrays through TestArrays for one entry
 * pointing at a local HttpServer, and count the requests it receives. Setup order matters: serve()
 * must run before streamScreen(), which reads the server's port. TestArrays' map is static, so
 * tearDown clears it together with the server.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the context menu shows a bundled file's tags, a live stream's statistics,
 * or, when the statistics page can't be had, title and description only, without a second fetch.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {TestArrays.class, Host.ManagedDialogs.class}, instrumentedPackages = Host.OWN_SANDBOX)
public class TrackInfoTest {

    // "{0}" calls Screen.toString, naming each case after its activity.
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;
    // JUnit makes a new instance per test method, so each test's count starts at 0.
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;

    public TrackInfoTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        // The map outlives the test instance; without this, one test's arrays would feed the next
        // screen.
        TestArrays.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void showsTheTagsOfABundledTrack() throws Exception {
        Host host = new Host();
        // The screen opens its first track as <screen>/playlist_895165_532887_<number>/<file>.
        String path = screen.name + "/playlist_895165_532887_" + screen.name.substring(5) + "/"
                + host.app.getResources().getStringArray(screen.files)[0];
        // The tags are registered under a DataSource built from this asset's descriptor, start
        // offset and length. For example, "Audio467070".substring(5) gives "467070", so the path
        // is "Audio467070/playlist_895165_532887_467070/" plus the first file name.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(path)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        Activity activity = host.start(screen.type).get();

        Dialog info = openTrackInfo(host, activity, 0);
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Sine Waves", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void showsTheStatisticsOfALiveStream() throws Exception {
        // The song title, the last field, may itself hold commas and HTML entities.
        server = serve(200, "<html><body>12,1,40,100,10,128,Duo - Song, Part 2 &amp; more</body></html>", fetches, new CountDownLatch(0));
        Host host = new Host();
        Activity activity = host.start(streamScreen()).get();

        Dialog info = openTrackInfo(host, activity, 0);
        // The dialog's lines are compared using the platform separator, so the check does not
        // depend on one newline form.
        String crlf = System.getProperty("line.separator");
        assertEquals("Radio" + crlf + crlf + "Duo - Song, Part 2 & more", text(info, R.id.title_text));
        // The expected values match the page's fields: 12 and 10 fill the current-listener string,
        // 40 is the peak, 100 the maximum and 128 the bitrate.
        assertEquals(activity.getString(R.string.metadata_status_online) + crlf
                + activity.getString(R.string.metadata_current_listeners, 12, 10) + crlf
                + activity.getString(R.string.metadata_peak_listeners, 40) + crlf
                + activity.getString(R.string.metadata_max_listeners, 100) + crlf
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // Exactly one request reached /7.html while the dialog opened.
        assertEquals(1, fetches.get());
    }

    @Test
    public void afterAFailedFetchShowsTitleAndDescriptionAndDoesNotFetchAgain() throws Exception {
        server = serve(404, "<html><body>not found</body></html>", fetches, new CountDownLatch(0));
        Host host = new Host();
        Activity activity = host.start(streamScreen()).get();

        Dialog info = openTrackInfo(host, activity, 0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Live talk", text(info, R.id.description_text));
        // With the 404 page, the statistics view is hidden and only the title and description
        // remain.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, fetches.get());
        // button1 is the dialog's positive button; the dialog is closed before it is opened again.
        info.findViewById(android.R.id.button1).performClick();
        host.settle();

        info = openTrackInfo(host, activity, 0);
        assertEquals("Radio", text(info, R.id.title_text));
        // The count is still 1, showing the second open does not request the page after a failed
        // fetch.
        assertEquals(1, fetches.get());
    }

    /** Serves a stream's statistics page from 127.0.0.1; each fetch is counted and answered once the latch is open. */
    static HttpServer serve(int status, String page, AtomicInteger fetches, CountDownLatch answer) throws Exception {
        // Port 0 lets the system pick a free port, which putStream reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only paths under /7.html reach this handler and are counted; other paths get the
        // server's own 404.
        server.createContext("/7.html", exchange -> {
            // The count rises before the wait, so a test can see a fetch has started while its
            // answer is held back.
            fetches.incrementAndGet();
            try {
                // The await result is ignored, so after 10 seconds the page is sent even if the
                // latch is still closed; a latch made with 0 answers at once.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters, so it matches what is written.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The screen with one live stream, "Radio", from the test server in its arrays. */
    private Class<? extends Activity> streamScreen() {
        // Reads server's port, so serve() must have set the field first.
        putStream(screen, server);
        return screen.type;
    }

    static void putStream(Screens.Screen screen, HttpServer server) {
        // All four arrays hold one entry each, keeping the screen's parallel arrays the same
        // length.
        putArrays(screen, new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"},
                new String[] {"Radio"}, new String[] {"Live talk"}, new String[] {"stream"});
    }

    /** Gives the screen these files, titles, descriptions and types instead of its own arrays. */
    static void putArrays(Screens.Screen screen, String[] files, String[] titles, String[] descriptions, String[] types) {
        // suffixes and arrays pair by index; for example, "_track_types" becomes the resource
        // "Audio467070_track_types".
        String[] suffixes = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
        String[][] arrays = {files, titles, descriptions, types};
        for (int i = 0; i < suffixes.length; i++) {
            TestArrays.put(screen, suffixes[i], arrays[i]);
        }
    }

    /** Long-presses the row, picks Track info from its context menu and waits for the info dialog. */
    static Dialog openTrackInfo(Host host, Activity activity, int position) {
        chooseTrackInfo(host, activity, position);
        // The title_text check tells the info dialog apart from the context menu, which is also a
        // dialog.
        host.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row and picks Track info from its context menu. */
    static void chooseTrackInfo(Host host, Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getLayoutManager().findViewByPosition(position).performLongClick();
        host.settle();
        // The cast expects the latest dialog to be the context menu opened by the long press.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        // The item is matched by its label rather than its position, so a change in menu order
        // does not break the lookup.
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        host.settle();
    }

    static String text(Dialog dialog, int id) {
        // The cast expects the view with this id to be a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
