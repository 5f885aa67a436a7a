package com.dev.app.hala.turq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map of URLs to cache items. Safe to use from several threads: the screens' cache sync runs in
 * the background and the saver writes the map on its own thread. Every change is reported to
 * statusCallback, outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file has been deleted, or could not be.
     */
    public interface DeleteCallback {
        void onDeleteResult(String name, String path, boolean success);
    }

    /**
     * Shared empty map, only ever compared by identity.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /**
     * Version written at the head of a cache file.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Folder for downloaded files, set by AudioCacheService.
     */
    private static String directory = "";

    volatile DeleteCallback deleteCallback;

    volatile AudioCacheListener.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Set the folder downloaded files go to.
     */
    public static void setDirectory(File dir) {
        directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return (directory);
    }

    /**
     * A path in the download folder for a URL: the same URL always gets the same path, and the
     * URL's file name ends it, so "http://host/a/song.mp3?x=1" gives ".../1b2c3d4e_song.mp3".
     */
    public String createPath(String url) {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        return (new File(directory, Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath());
    }

    /**
     * The item for a URL, created when missing. Called with the lock held.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (null == item) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return (item);
    }

    private void changed(String url, CacheItem.CacheState state) {
        AudioCacheListener.StatusCallback callback = statusCallback;
        if (null != callback) {
            callback.onStatusChanged(url, state);
        }
    }

    public void setState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(url, state);
    }

    public void setFlag(String url, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
            state = item.state;
        }
        changed(url, state);
    }

    public void setPath(String url, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.localPath.equals(path)) {
                return;
            }
            item.localPath = path;
            state = item.state;
        }
        changed(url, state);
    }

    public void setProgress(String url, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
            state = item.state;
        }
        changed(url, state);
    }

    /**
     * A copy of the item for a URL, or an empty item.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return ((null != item) ? new CacheItem(item) : CacheItem.empty());
    }

    public synchronized boolean contains(String url) {
        return (items.containsKey(url));
    }

    /**
     * True if the URL has a complete local copy.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return ((null != item) && item.cached);
    }

    /**
     * The local path for a URL key, or the argument itself when it is no key (a stored path).
     */
    public synchronized String getLocalPath(String urlOrPath) {
        if (null == urlOrPath) {
            return ("");
        }
        CacheItem item = items.get(urlOrPath);
        return ((null != item) ? item.localPath : urlOrPath);
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return ((null != item) ? item.state : CacheItem.CacheState.NONE);
    }

    /**
     * Copies of all items.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            list.add(new CacheItem(item));
        }
        return (list);
    }

    /**
     * Take in the other map's items; they are the newer ones. For a URL both maps know, the other
     * map's fields win unless it left them at their empty defaults, so an entry that only recorded
     * a state does not wipe out the file this map knows of.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> list = other.snapshot();
        synchronized (this) {
            for (CacheItem theirs : list) {
                CacheItem mine = items.get(theirs.url);
                if (null == mine) {
                    items.put(theirs.url, theirs);
                } else {
                    if (theirs.localPath.length() > 0) {
                        mine.cached = theirs.cached;
                        mine.localPath = theirs.localPath;
                    }
                    if (theirs.state != CacheItem.CacheState.NONE) {
                        mine.state = theirs.state;
                    }
                    if (theirs.progress != 0) {
                        mine.progress = theirs.progress;
                    }
                }
            }
        }
    }

    /**
     * Read a map written by write. The stream is left open.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            item.url = in.readUTF();
            item.localPath = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unknown cache state");
            }
            item.progress = in.readInt();
            map.items.put(item.url, item);
        }
        return (map);
    }

    /**
     * Write the map: version, count, then per item url, local path, flag, state name, progress.
     */
    public static void write(AudioCacheMap map, OutputStream stream) throws IOException {
        List<CacheItem> list = map.snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(list.size());
        for (CacheItem item : list) {
            out.writeUTF(item.url);
            out.writeUTF(item.localPath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }
}
