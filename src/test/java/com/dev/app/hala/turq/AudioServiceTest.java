/*
 * Drives AudioService the way a screen does: it binds, takes the instance from the ServiceBinder's
 * weak reference, sets a playlist and sends action intents with startService. A local receiver
 * turns every broadcast into one string in events, so each test checks the exact order of states,
 * titles, positions and errors. Time passes only through elapse, which advances the main looper;
 * tracks last Host.TRACK_MS, and the remote test sets that same length for the file through
 * ShadowMediaPlayer.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Playback at the service: AudioService driven as a screen drives it (bind, setPlaylist, intents). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Titles for indexes 0 to 2 of the bundled playlist.
     */
    private static final String[] TITLES = {"One", "Two", "Three"};

    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindAndListen() {
        IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.broadcast.STATE_CHANGED");
        filter.addAction("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dev.app.hala.turq.broadcast.POSITION_CHANGED");
        filter.addAction("com.dev.app.hala.turq.broadcast.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each event becomes one string: "error" for ERROR, the state for STATE_CHANGED
                // (for example "Playing"), the text for NOW_PLAYING_TEXT_CHANGED, and the seek
                // position for the rest.
                events.add(action.endsWith("ERROR") ? "error" : String.valueOf(intent.getExtras().get(
                        action.endsWith("STATE_CHANGED") ? "com.dev.app.hala.turq.extra.STATE"
                        : action.endsWith("TEXT_CHANGED") ? "com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT"
                        : "com.dev.app.hala.turq.extra.SEEK_POSITION")));
            }
        }, filter);
        host.app.bindService(new Intent("com.dev.app.hala.turq.audio.action.START", null, host.app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // service is only set once the connection is delivered, and settle does
                        // that before any test runs.
                        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.settle();
    }

    @Test
    public void playingATrackBroadcastsPreparingThenPlayingWithItsTitle() {
        // Playing index 1 gives three events: Preparing, the title "Two", and then Playing.
        service.setPlaylist(playlist());
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Two", "Playing"), events);
        assertEquals(Host.TRACK_MS, service.getDuration());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
    }

    @Test
    public void pauseNextPreviousStopAndSeekGiveTheirStatesAndPositions() {
        service.setPlaylist(playlist());
        send(service.getPlayAction(), 1);
        // The position broadcast carries the seek target of 500. After 200 ms of play and 300 ms
        // of pause the position is 700, so only the time spent playing counts.
        service.seekTo(500);
        elapse(200);
        assertEquals("500", events.get(events.size() - 1));
        send(service.getPauseAction(), -1);
        elapse(300);
        assertEquals(700, service.getPosition());
        // Play while paused on the current track resumes it where it was.
        send(service.getPlayAction(), 1);
        assertEquals(700, service.getPosition());
        // Clearing events leaves only the events from next, previous and stop.
        events.clear();

        send(service.getNextAction(), -1);
        assertEquals("Three", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("Two", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        // Each change of track repeats Preparing, title, Playing; stop adds only Stopped, and the
        // position then reads -1.
        assertEquals(Arrays.asList("Preparing", "Three", "Playing", "Preparing", "Two", "Playing", "Stopped"), events);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Playback starts on "Two". With ONE_TRACK it plays "Two" again; with ALL_TRACKS it goes
        // to "Three" and wraps to "One"; with OFF it goes through "Two" to "Three" and stops
        // there, leaving the index at 2.
        send(service.getPlayAction(), 1);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Arrays.asList("Two", "Two"), titlesPlayedOver(2));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Arrays.asList("Three", "One"), titlesPlayedOver(2));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals(Arrays.asList("Two", "Three"), titlesPlayedOver(2));
        elapse(Host.TRACK_MS);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledTracksEachPlayOnceThenPlaybackStops() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Playback starts at index 2, "Three", before shuffle is switched on.
        send(service.getPlayAction(), 2);
        // Shuffle is switched on as the screens do it, while the track plays.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();

        List<String> played = titlesPlayedOver(2);
        // "Three" is added at the front because it was playing before the shuffle; three titles
        // that form a set of three mean no track was played twice.
        played.add(0, "Three");
        assertEquals(new HashSet<>(Arrays.asList(TITLES)), new HashSet<>(played));
        elapse(Host.TRACK_MS);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void aRemoteFileAndALiveStreamPlayFromTheirUrls() throws IOException {
        // /missing.mp3 answers 404 with no body; every other path answers 200 with 1024 zero
        // bytes, and a length of 0 means the body is chunked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().equals("/missing.mp3");
            exchange.sendResponseHeaders(missing ? 404 : 200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[missing ? 0 : 1024]);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String file = base + "/episode.mp3";
            String stream = base + "/live";
            String missing = base + "/missing.mp3";
            // The decoder reads what the server holds: a two-second file, a stream without an end.
            ShadowMediaPlayer.setMediaInfoProvider(source -> !served(source, file, stream, missing) ? null
                    : new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(file)) ? Host.TRACK_MS : Integer.MAX_VALUE, 0));
            // The item types are "remote", "stream" and "remote"; a source the provider rejects
            // fails to prepare.
            service.setPlaylist(new Playlist.PlaylistExpander("remote", "remote").expand(
                    new String[] {file, stream, missing}, new String[] {"Episode", "Radio", "Missing"},
                    new String[] {"", "", ""}, new String[] {"remote", "stream", "remote"}).build());

            send(service.getPlayAction(), 0);
            assertEquals(AudioService.PlayerState.Playing, service.getState());
            // By this assertion the remote file also counts as streaming.
            assertTrue(service.isStreaming());
            assertEquals(Host.TRACK_MS, service.getDuration());

            send(service.getNextAction(), -1);
            assertEquals(AudioService.PlayerState.Playing, service.getState());
            assertEquals("Radio", service.getNowPlayingText());
            // The live stream reports a duration of -1.
            assertEquals(-1, service.getDuration());

            // A file the server does not have cannot be played: an error, and playback stops.
            events.clear();
            send(service.getNextAction(), -1);
            // The missing file is announced as Preparing with its title, then gives one error and
            // stops.
            assertEquals(Arrays.asList("Preparing", "Missing", "error", "Stopped"), events);
        } finally {
            server.stop(0);
        }
    }

    /** True when source is one of the urls and the server answers it. */
    private static boolean served(DataSource source, String... urls) {
        // Only the listed URLs are checked, each with a live request; any other source, or an I/O
        // failure, gives false.
        for (String url : urls) {
            if (source.equals(DataSource.toDataSource(url))) {
                try {
                    return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /** Three of a screen's bundled tracks, as a screen builds its playlist. */
    private static Playlist playlist() {
        // Three asset tracks under one screen's asset folder, built the way that screen builds
        // them.
        return new Playlist.PlaylistExpander(Audio467070.class.getName(), "Audio467070/playlist_895165_532887_467070")
                .expand(new String[] {"track1.wav", "track2.wav", "track3.wav"}, TITLES, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, so the action applies to the current track.
        if (index >= 0) {
            intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", index);
        }
        host.app.startService(intent);
        host.settle();
    }

    /** The titles the service plays next as each of count tracks plays to its end. */
    private List<String> titlesPlayedOver(int count) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            elapse(Host.TRACK_MS);
            // Stores the now-playing text while the player plays, and the state's name once it has
            // stopped.
            titles.add(service.isPlaying() ? service.getNowPlayingText() : service.getState().name());
        }
        return titles;
    }

    private void elapse(int ms) {
        // Advances the main looper's clock by ms so that track ends and position updates fire,
        // then lets the work that follows run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }
}
