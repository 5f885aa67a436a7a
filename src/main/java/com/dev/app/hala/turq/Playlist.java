package com.dev.app.hala.turq;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. The items keep their positions; shuffle
 * only changes the order in which previous and advance step through them. Built by a
 * PlaylistExpander, saved and loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    public enum UpdateMode {MANUAL, AUTOMATIC}

    /**
     * MANUAL is a Next request; COMPLETED means the current track has ended.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * The words of the track type arrays are these names in lower case. A FEED entry is an RSS
     * feed whose items become REMOTE tracks when the playlist is expanded.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final Random random = new Random();

    /** The owner activity's class name. */
    public String id;
    /** The playlist key, also the asset folder of its tracks. */
    public String name;
    public String folder;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public String sourceUrl;
    public String defaultArtist;
    public String defaultAlbum;
    public String imageUrl;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Item indices in shuffled play order; only followed in SHUFFLE mode. */
    private int[] order;

    private Playlist(String id, String name, String folder) {
        this.id = id;
        this.name = name;
        this.folder = folder;
    }

    /**
     * Nothing needs preparing before playlists are compared; kept as the callers' hook.
     */
    public static void prepare() {
    }

    /**
     * True when any entry of the types array is a feed, which only the manager can expand.
     * Reads the array only, without I/O.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (parseType(type, null) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case and surrounding blanks are ignored. An unknown word makes an http(s) file REMOTE and
     * anything else an ASSET.
     */
    private static TrackType parseType(String word, String file) {
        if (word != null) {
            String upper = word.trim().toUpperCase(Locale.US);
            for (TrackType type : TrackType.values()) {
                if (type.name().equals(upper)) {
                    return type;
                }
            }
        }
        if (file != null && file.trim().toLowerCase(Locale.US).startsWith("http")) {
            return TrackType.REMOTE;
        }
        return TrackType.ASSET;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The item's URL, which is its key in the audio cache; null outside the list.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).source)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A new random play order. The current track comes first, so advancing plays all the others.
     */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < newOrder.length; i++) {
                if (newOrder[i] == currentIndex) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
        }
        order = newOrder;
    }

    /**
     * The shuffled order in SHUFFLE mode (made on first use), null for index order.
     */
    private int[] playOrder() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private static int positionOf(int index, int[] order) {
        if (order != null) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private static int indexAt(int position, int[] order) {
        return order != null ? order[position] : position;
    }

    /**
     * Steps back in the play order. At the first track it wraps to the last only with ALL_TRACKS;
     * with no current track it goes to the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0, order);
            return;
        }
        int position = positionOf(currentIndex, order) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position, order);
    }

    /**
     * Steps forward in the play order and tells whether there is a track to play: a COMPLETED
     * advance with ONE_TRACK keeps the index (true); at the last track it wraps with ALL_TRACKS,
     * otherwise the index stays and the result is false. With no current track it goes to the
     * first.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0, order);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex, order) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position, order);
        return true;
    }

    /**
     * The same playlist by id and key, whatever the object or its contents.
     */
    public boolean isSameAs(Playlist other) {
        return other != null
                && (id == null ? other.id == null : id.equals(other.id))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    /**
     * This very object.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * The same object, or the same items in the same shuffled order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return Arrays.equals(order, other.order);
    }

    /**
     * Builds a playlist from the four parallel track arrays. The screen side uses the Context
     * constructor and withResources, which skips feed entries; the manager uses (id, name) and
     * expand, which fetches each feed and adds its items.
     */
    public static class PlaylistExpander {
        public String key;
        public String id;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String sourceUrl;
        public String defaultArtist;
        public String defaultAlbum;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Written by cancel on the main thread while expand runs on a worker thread. */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not kept; withResources takes it again.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /**
         * Adds the tracks of the four arrays at once. Feed entries are left out: they need the
         * network and are expanded by the playlist manager.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                TrackType type = parseType(entry(types, i), files[i]);
                if (type != TrackType.FEED) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, fetching each feed entry. Runs on a worker thread; a
         * cancel stops it between entries and while a feed is read. A feed that cannot be fetched
         * or parsed fails the expansion, and build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = parseType(entry(types, i), files[i]);
                if (type == TrackType.FEED) {
                    try {
                        readFeed(files[i].trim());
                    } catch (IOException e) {
                        e.printStackTrace();
                        moveTo(PlaylistLoader.LoaderState.FAILED);
                        return this;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        moveTo(PlaylistLoader.LoaderState.FAILED);
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            moveTo(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        /**
         * Fetches an RSS 2.0 feed and adds each item's enclosure as a REMOTE track with the item's
         * title and description. The channel's title, author and image become defaultAlbum,
         * defaultArtist and imageUrl, and the items take the artist and album from them.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces on, itunes:author and itunes:image read as author and image.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    List<AudioItem> feedItems = new ArrayList<AudioItem>();
                    String channelTitle = null;
                    String author = null;
                    String image = null;
                    boolean inItem = false;
                    boolean inImage = false;
                    String title = null;
                    String description = null;
                    String enclosure = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (isCancelled()) {
                            return;
                        }
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                inItem = true;
                                title = null;
                                description = null;
                                enclosure = null;
                            } else if (inItem) {
                                if ("title".equals(tag) && title == null) {
                                    title = parser.nextText().trim();
                                } else if ("description".equals(tag) && description == null) {
                                    description = parser.nextText().trim();
                                } else if ("enclosure".equals(tag)) {
                                    enclosure = parser.getAttributeValue(null, "url");
                                }
                            } else if ("image".equals(tag)) {
                                String href = parser.getAttributeValue(null, "href");
                                if (href != null) {
                                    if (image == null) {
                                        image = href;
                                    }
                                } else {
                                    inImage = true;
                                }
                            } else if (inImage) {
                                if ("url".equals(tag) && image == null) {
                                    image = parser.nextText().trim();
                                }
                            } else if ("title".equals(tag) && channelTitle == null) {
                                channelTitle = parser.nextText().trim();
                            } else if ("author".equals(tag) && author == null) {
                                author = parser.nextText().trim();
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            if ("item".equals(tag)) {
                                inItem = false;
                                if (enclosure != null && enclosure.length() > 0) {
                                    feedItems.add(new AudioItem(enclosure, title != null ? title : "",
                                            description != null ? description : "", TrackType.REMOTE));
                                }
                            } else if ("image".equals(tag)) {
                                inImage = false;
                            }
                        }
                        event = parser.next();
                    }
                    sourceUrl = feedUrl;
                    if (channelTitle != null) {
                        defaultAlbum = channelTitle;
                    }
                    if (author != null) {
                        defaultArtist = author;
                    }
                    if (image != null) {
                        imageUrl = image;
                    }
                    for (AudioItem item : feedItems) {
                        item.artist = defaultArtist;
                        item.album = defaultAlbum;
                    }
                    items.addAll(feedItems);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Moves to the given state unless cancelled; false when cancelled.
         */
        private synchronized boolean moveTo(PlaylistLoader.LoaderState next) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * The playlist with the key as its name and folder, or null when a feed failed.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, key, key);
            playlist.updateMode = updateMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceUrl = sourceUrl;
            playlist.defaultArtist = defaultArtist;
            playlist.defaultAlbum = defaultAlbum;
            playlist.imageUrl = imageUrl;
            playlist.items.addAll(items);
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, or loads one back. The managers cancel
     * it by setting state to CANCELLED from the main thread; load stops reading then, and no later
     * step overwrites CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in System.currentTimeMillis() terms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException and other read
         * errors IOException; content that is not a saved playlist sets FAILED instead.
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            if (isCancelled()) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist(optString(json, "id"), optString(json, "name"), optString(json, "folder"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                loaded.sourceUrl = optString(json, "sourceUrl");
                loaded.defaultArtist = optString(json, "defaultArtist");
                loaded.defaultAlbum = optString(json, "defaultAlbum");
                loaded.imageUrl = optString(json, "imageUrl");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(entry, "source"), optString(entry, "title"),
                            optString(entry, "description"), TrackType.valueOf(entry.getString("media")));
                    item.artist = optString(entry, "artist");
                    item.album = optString(entry, "album");
                    item.year = optString(entry, "year");
                    loaded.items.add(item);
                }
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            } catch (IllegalArgumentException e) {
                // An unknown mode or track type name
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * The playlist read by load; null when it failed or was cancelled.
         */
        public Playlist getPlaylist(Context context) {
            return hasFailed() || isCancelled() ? null : playlist;
        }

        /**
         * Writes the playlist, with the current time as its timestamp, replacing the file.
         */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("updateMode", playlist.updateMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("defaultArtist", playlist.defaultArtist);
                json.put("defaultAlbum", playlist.defaultAlbum);
                json.put("imageUrl", playlist.imageUrl);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("source", item.source);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("media", item.media.name());
                    array.put(entry);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
            try {
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.FINISHED);
        }

        /**
         * Null for a missing key or a JSON null (put leaves null values out).
         */
        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
