/*
 * Checks, for each screen in Screens.all(), that a launch intent with an AutoPlayTrack extra of 1
 * ends with AudioService playing "Episode 2", the second item of the playlist. Two tests first
 * call serveFeed, which serves a two-episode RSS feed from a loopback HttpServer and makes that
 * feed the screen's only playlist entry through TestArrays. serveFeed must run before the activity
 * is built, so the arrays and the server's port are in place when the screen reads them. The
 * requested latch opens on the first feed request, and the answer latch given to serveFeed holds
 * the response back so that a rotation can fall inside the load.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The launch intent: its AutoPlayTrack extra plays that track once the screen has its
 * playlist, also when the playlist comes from its manager after the service has connected or the
 * screen has turned meanwhile, and only once: a rotation does not start it again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class LaunchAutoPlayTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;
    /**
     * Opened by the server's handler on the first feed request; only the rotation-during-load test
     * waits on it, to know the load has reached the server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Stays null in the test that serves no feed, which is why tearDown checks it before stopping.
     */
    private HttpServer server;
    /**
     * Held in a field so tearDown can reach it; it is null if a test fails before creating it.
     */
    private Host host;

    public LaunchAutoPlayTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.finishWork();
        }
        // TestArrays is reached through static calls, so it is reset after every test, pass or
        // fail, before the next parameterised run puts its own values.
        TestArrays.reset();
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges that are still open.
            server.stop(0);
        }
    }

    @Test
    public void anExpandedPlaylistPlaysTheTrackTheLaunchAsksFor() throws Exception {
        // A latch already at zero lets the handler answer the feed request at once.
        serveFeed(new CountDownLatch(0));
        host = new Host();
        // The extra is read as a zero-based index: 1 picks the second episode, which the assertion
        // below expects as "Episode 2".
        Robolectric.buildActivity(screen.type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("AutoPlayTrack", 1)).setup();
        AudioService service = host.service(AudioService.class);
        host.until(() -> service.getState() == AudioService.PlayerState.Playing);
        assertEquals("Episode 2", service.getNowPlayingText());
    }

    @Test
    public void aRotationWhileTheFeedLoadsKeepsTheLaunchTrack() throws Exception {
        // Kept closed until after the rotation, so the feed stays unanswered while the screen
        // turns.
        CountDownLatch answer = new CountDownLatch(1);
        serveFeed(answer);
        host = new Host();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.type,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("AutoPlayTrack", 1)).setup();
        // Rotating only once the handler has counted down requested makes sure the feed request is
        // already held at the server when the screen turns.
        host.until(() -> requested.getCount() == 0);

        RecreationTest.rotate(host, controller);
        // Released after the rotation, so the playlist arrives only once the screen has turned,
        // and the launch track must still be played from it.
        answer.countDown();

        AudioService service = host.service(AudioService.class);
        host.until(() -> service.getState() == AudioService.PlayerState.Playing);
        assertEquals("Episode 2", service.getNowPlayingText());
    }

    @Test
    public void aRotationDoesNotStartTheLaunchTrackAgain() {
        // No serveFeed here, so the screen plays from its own playlist arrays.
        host = new Host();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.type,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("AutoPlayTrack", 1)).setup();
        AudioService service = host.service(AudioService.class);
        host.until(() -> service.getState() == AudioService.PlayerState.Playing);
        // The Pause click goes to the activity from before the rotation, which is the one on
        // screen at this point.
        controller.get().findViewById(R.id.pause).performClick();
        host.settle();

        RecreationTest.rotate(host, controller);

        // If the recreated screen acted on the launch extra again, playback would restart and the
        // state would not be Paused.
        assertEquals(AudioService.PlayerState.Paused, service.getState());
    }

    /** Serves a feed of two episodes, answered once the latch is open, and lists it as the screen's playlist. */
    private void serveFeed(CountDownLatch answer) throws Exception {
        // Port 0 lets the system choose a free port, which url reads back later; a backlog of 0
        // selects the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded at 10 seconds, and its result is ignored, so on timeout the
                // feed is sent anyway.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler cannot throw InterruptedException, so it is wrapped in an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Cast</title>"
                    + "<item><title>Episode 1</title><enclosure url=\"" + url("e0.mp3") + "\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"" + url("e1.mp3") + "\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The body is built in full first, so its exact length can go in the response headers.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Each of the four arrays gets one entry: the feed's URL, with title "Feed" and type
        // "feed", which the screen expands into the two episodes.
        TestArrays.put(screen, "_track_files", url("feed.xml"));
        TestArrays.put(screen, "_track_titles", "Feed");
        TestArrays.put(screen, "_track_descriptions", "A feed");
        TestArrays.put(screen, "_track_types", "feed");
    }

    private String url(String path) {
        // Reads the port from the running server, so it can only be called after
        // HttpServer.create; the feed body calls it when the request is handled.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }
}
