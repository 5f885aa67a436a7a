/*
 * Checks the playlist model on its own, with no screen involved. Lists are built through
 * PlaylistExpander, usually via the tracks helper at the bottom. The tests then drive advance and
 * previous under the repeat and shuffle modes, and compare lists with isSameAs, isEqualTo and
 * hasSameOrder. They round-trip a list through PlaylistLoader in the app's private files, and
 * expand an RSS feed served by a local HttpServer. Each test builds its own lists; the application
 * context is shared only as the Context that holds the saved files.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The playlist model's rules that the screens, the managers and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Context for PlaylistLoader.save and load and for openFileOutput, so the saved, missing and
     * truncated files all live in the same private files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shuffleKeepsThePositionsAndPlaysEveryTrackOnce() {
        Playlist playlist = tracks("a", "b", "c", "d", "e");
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();

        // Indices visited, counting the start. Five distinct entries after four advances over five
        // tracks means no track came round twice.
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        int last = playlist.getCurrentIndex();
        // At the end of the shuffled order, with the repeat mode untouched, advance reports false
        // and leaves the current index where it was.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());
        // previous walks back along the shuffled order, so four steps back from the fifth track
        // reach the starting index 2 again.
        for (int i = 0; i < 4; i++) {
            playlist.previous();
        }
        assertEquals(2, playlist.getCurrentIndex());
        // Positions still hold a to e in build order, so shuffle changes only the play order, not
        // what getItem returns.
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf((char) ('a' + i)), playlist.getItem(i).source);
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAndTheReason() {
        Playlist playlist = tracks("a", "b", "c");
        // On a fresh list a manual advance succeeds and lands on index 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Without a repeat mode, previous at the first track stays at 0 rather than wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // A completed last track with the default repeat mode ends playback: false, and the index
        // stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK makes a completion replay the same index. After a previous, a manual advance
        // also ends on index 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: a completion goes from 2 to 0, and previous goes from 0 back
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // An out-of-range index is ignored, so the current index stays 2. getItem answers null for
        // it instead of throwing.
        playlist.setCurrentIndex(7);
        assertEquals(2, playlist.getCurrentIndex());
        assertNull(playlist.getItem(7));
    }

    @Test
    public void sameListByIdAndKeyAndSameOrderAfterShuffle() {
        Playlist playlist = tracks("a", "b", "c");
        Playlist rebuilt = tracks("a", "b", "c");
        // Two lists built separately from the same expander arguments count as the same list, yet
        // isEqualTo tells them apart.
        assertTrue(playlist.isSameAs(rebuilt));
        assertFalse(playlist.isEqualTo(rebuilt));
        assertFalse(playlist.isSameAs(null));
        // A list built with the same screen but a different key, and no tracks, is not the same
        // list.
        assertFalse(playlist.isSameAs(new Playlist.PlaylistExpander("Screen", "other").build()));

        assertTrue(playlist.hasSameOrder(rebuilt));
        assertFalse(playlist.hasSameOrder(tracks("a", "c", "b")));
        // Once shuffled, rebuilt still matches its own order but no longer the unshuffled list's.
        rebuilt.shuffle();
        assertTrue(rebuilt.hasSameOrder(rebuilt));
        assertFalse(playlist.hasSameOrder(rebuilt));
    }

    @Test
    public void aSavedPlaylistLoadsBackAndALoaderReportsWhatWentWrong() throws Exception {
        Playlist saved = tracks("a", "b", "c");
        saved.setCurrentIndex(1);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Saves index 1, ALL_TRACKS and SHUFFLE so the load below can show that each of them
        // survives.
        new Playlist.PlaylistLoader(saved).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist loaded = loader.getPlaylist(app);
        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.getItem(2).matches(saved.getItem(2)));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        // The loaded list comes back with playerState Stopped.
        assertEquals(AudioService.PlayerState.Stopped, loaded.playerState);

        try {
            // A missing file is reported by load throwing FileNotFoundException, not through the
            // loader's state.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail("a missing file is NOT_FOUND");
        } catch (FileNotFoundException expected) {
        }

        // Mode 0 is Context.MODE_PRIVATE. The file holds truncated JSON, an unclosed items array.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad.json");
        // Unparsable content does not throw from load. The loader marks itself failed and then
        // hands out no playlist.
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(app));

        loader = new Playlist.PlaylistLoader();
        // A loader already in CANCELLED before load stays cancelled and yields no playlist, even
        // though list.json exists and is valid.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void aFeedGivesItsItemsWithEnclosuresAndFillsTheChannelDefaults() throws Exception {
        // Port 0 makes the server pick a free port on the loopback address; base then addresses it
        // through 127.0.0.1.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Two items: a trailer with no enclosure and an episode with an audio enclosure. The
        // channel title and the itunes:image supply the list's defaults.
        byte[] feed = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Test Cast</title><itunes:image href=\"" + base + "cover.png\"/>"
                + "<item><title>Trailer</title><description>No audio</description></item>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"" + base + "e1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/feed.xml", exchange -> {
            // The body length is known up front, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed);
            }
        });
        server.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen", "key");
            expander.defaultArtist = "Earlier Artist";
            // The fourth array marks the single entry as type feed, so expand fetches and parses
            // the URL instead of treating it as a track.
            Playlist playlist = expander.expand(new String[] {base + "feed.xml"}, new String[] {"Feed"},
                    new String[] {"A feed"}, new String[] {"feed"}).build();

            // Only the item with an enclosure becomes a track; the trailer is dropped.
            assertEquals(1, playlist.size());
            AudioItem item = playlist.getItem(0);
            assertEquals(base + "e1.mp3", item.source);
            assertEquals("Episode 1", item.title);
            assertEquals("First", item.description);
            assertEquals(Playlist.TrackType.REMOTE, item.media);
            // The artist comes from the expander's defaultArtist, since the feed names none, while
            // the album takes the channel title.
            assertEquals("Earlier Artist", item.artist);
            assertEquals("Test Cast", item.album);
            assertEquals(base + "cover.png", playlist.imageUrl);
            assertEquals(base + "feed.xml", playlist.sourceUrl);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    /** Asset tracks with these file names, titled the same, in one list. */
    private static Playlist tracks(String... files) {
        // Each file name serves as source, title and description at once, and the types array is
        // all nulls.
        return new Playlist.PlaylistExpander("Screen", "key").expand(files, files, files, new String[files.length]).build();
    }
}
