/*
 * Runs once per screen from Screens.all() and checks that a rotation does not lose work in
 * progress. Each test fills the screen's resource arrays through the TestArrays shadow and starts
 * the screen in a Host. It opens the list, dialog or lookup under test, then calls rotate, which
 * recreates the activity from its saved state. tearDown releases the stub server's held reply,
 * drains the host, clears the arrays and stops the server, in that order.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A rotation keeps the list position, the open info dialog and a pending lookup, also one
 * of a bundled track while the screen's feed playlist is still loading.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {TestArrays.class, Host.ManagedDialogs.class}, instrumentedPackages = Host.OWN_SANDBOX)
public class RecreationTest {

    // Each run is named after its screen.
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;
    // Passed to TrackInfoTest.serve; in rotationKeepsAPendingLookup the statistics page is
    // answered only after this is counted down.
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;
    private Host host;

    public RecreationTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        // Counted down first, so a request still waiting on the latch can finish before the host
        // drains its work and the server stops.
        answer.countDown();
        if (host != null) {
            host.finishWork();
        }
        TestArrays.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void rotationKeepsTheListPositionAndTheOpenInfoDialog() {
        // Forty rows of one bundled tone give the list room to scroll, and distinct titles make
        // row 21 identifiable in the dialog.
        String[] files = new String[40];
        String[] titles = new String[40];
        String[] descriptions = new String[40];
        String[] types = new String[40];
        for (int i = 0; i < 40; i++) {
            files[i] = "track1.wav";
            titles[i] = "Tone " + i;
            descriptions[i] = "Tone number " + i;
            types[i] = "asset";
        }
        TrackInfoTest.putArrays(screen, files, titles, descriptions, types);
        host = new Host();
        ActivityController<? extends Activity> controller = host.start(screen.type);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(20, 0);
        host.settle();
        TrackInfoTest.openTrackInfo(host, controller.get(), 21);

        rotate(host, controller);

        list = controller.get().findViewById(R.id.recycler);
        // The recreated list is looked up again, because the old view went with the destroyed
        // activity.
        assertEquals(20, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 21", TrackInfoTest.text(info, R.id.title_text));
        assertEquals("Tone number 21", TrackInfoTest.text(info, R.id.description_text));
    }

    @Test
    public void rotationKeepsAPendingLookup() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // fetches counts requests to the stub page, and answer holds back its reply.
        server = TrackInfoTest.serve(200, "<html><body>12,1,40,100,10,128,Some Song</body></html>", fetches, answer);
        TrackInfoTest.putStream(screen, server);
        host = new Host();
        ActivityController<? extends Activity> controller = host.start(screen.type);
        TrackInfoTest.chooseTrackInfo(host, controller.get(), 0);
        // Waiting for the first request puts the lookup in flight when the screen turns.
        host.until(() -> fetches.get() == 1);

        rotate(host, controller);

        // After rotation the new screen shows a progress dialog for the lookup.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer.countDown();
        host.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        // The new screen fetched the page again; the old one's lookup ended with it.
        assertEquals(2, fetches.get());
        assertTrue(TrackInfoTest.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).contains(
                controller.get().getString(R.string.metadata_current_listeners, 12, 10)));
    }

    @Test
    public void rotationKeepsAPendingLookupOfABundledTrackWhileTheFeedPlaylistLoads() throws Exception {
        // The feed, an empty channel, is served where the helper serves statistics pages.
        server = TrackInfoTest.serve(200, "<rss version=\"2.0\"><channel><title>Cast</title></channel></rss>",
                new AtomicInteger(), new CountDownLatch(0));
        // The second entry, typed feed, points at the stub server, which answers the empty
        // channel.
        TrackInfoTest.putArrays(screen, new String[] {"track1.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/7.html"},
                new String[] {"Tone A", "Cast"}, new String[] {"A tone", "A feed"}, new String[] {"asset", "feed"});
        host = new Host();
        ActivityController<? extends Activity> controller = host.start(screen.type);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits until the list shows exactly one row before holding background tasks.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Background tasks are held, so the tag lookup is still pending when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        TrackInfoTest.chooseTrackInfo(host, controller.get(), 0);

        rotate(host, controller);

        // The dialog shows the bundled track's title after rotation, although the held tasks never
        // run.
        host.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Tone A", TrackInfoTest.text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /**
     * Turns the device to landscape: the screen is destroyed and created again with its saved
     * state, and its new window is shown.
     */
    static void rotate(Host host, ActivityController<? extends Activity> controller) {
        // Adds the landscape qualifier to the current ones; configurationChange then destroys and
        // recreates the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange().visible();
        host.settle();
    }
}
