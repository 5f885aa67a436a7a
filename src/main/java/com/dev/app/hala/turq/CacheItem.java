package com.dev.app.hala.turq;

/**
 * One entry of the audio cache: a remote file, where its copy lives and what is happening to it.
 */
public class CacheItem {

    /**
     * What is happening to a cached item. The name travels in broadcasts and in the cache file.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * URL of the remote file, the key of the entry.
     */
    public String url = "";

    /**
     * True while the local copy is complete.
     */
    public boolean cached;

    /**
     * Path of the local copy.
     */
    public String localPath = "";

    /**
     * Current state.
     */
    public CacheState state = CacheState.NONE;

    /**
     * Playback position to resume from, in milliseconds.
     */
    public int progress;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        url = other.url;
        cached = other.cached;
        localPath = other.localPath;
        state = other.state;
        progress = other.progress;
    }

    /**
     * An item for an unknown URL.
     */
    public static CacheItem empty() {
        return (new CacheItem());
    }
}
