/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file,
 * expands the current playlist from four string-array resources, and saves it back to a file. Each
 * job records its progress in a status. That status is kept both in a volatile field and in
 * private SharedPreferences, so the static helpers can read it from any component without reaching
 * the service. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. A loaded or expanded playlist also becomes the static current playlist, which later
 * EXPAND and SAVE jobs work on. A cancel request is handled in onStartCommand on the main thread,
 * where it flags the running loader or expander and stops the service.
 */
package com.dev.app.hala.turq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467075_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.dev.app.hala.turq.Audio467075.PlaylistManager";
    private static final String ACTION_PREFIX = PREFIX + ".action";
    private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
    private static final String PACKAGE_PREFIX = "com.dev.app.hala.turq";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String PREFS_NAME = PREFIX;
    /**
     * Mirrors the last value written by setStatus. Being volatile lets the main thread in
     * onDestroy read what the worker thread set.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. EXPAND and SAVE jobs act on whatever it holds when they run.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. savePlaylist replaces it with a loader that wraps the playlist to save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set only by a cancel request and never cleared. Once set, every later LOAD, and every EXPAND
     * that finds a current playlist, ends as cancelled for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    
    public static String getActionPrefix() { return PREFIX + "."; }
    public Audio467075_PlaylistManager() {
        super("Audio467075_PlaylistManager");
    }
    /**
     * The maximum age is set to 0, which turns off the staleness check in loadPlaylist. Leaving
     * the extra out would instead apply the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467075_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null and leaves the outcome in the status for each of these cases: a cancel (status
     * still LOADING), a failed load (ERROR_LOADING), a missing file (NOT_FOUND), any other
     * IOException (ERROR_LOADING) or a stale file (STALE). Only a successful read sets FRESH and
     * hands the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return playlist;
        }
        try {
            // Taken before the load, so the age is measured from when the request started rather
            // than from when reading finished.
            long currentTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            // Checked right after load, so a cancel that arrives while the file is loading skips
            // the read.
            if (this.loader.isCancelled()) {
                return playlist;
            }
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long fileAge = currentTime - this.loader.timestamp;
            // With maxAgeMillis at 86,400,000 (one day) and a file stamped two days back, fileAge
            // is 172,800,000 and the file is reported STALE. A timestamp in the future gives a
            // negative age and is stale too. A maxAgeMillis of 0 or less skips the check entirely.
            if (maxAgeMillis > 0) {
                if (fileAge < 0 || fileAge > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }
    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance. UNKNOWN is returned when nothing has been stored yet.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    /**
     * The field is set first, so broadcasts built on this thread carry the new status even if the
     * preferences are unavailable. commit writes synchronously, so a static reader that follows
     * sees the change at once.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes to SAVING. It then becomes SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING with an error broadcast when the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * The status name always comes from the field, so setStatus must run before this call for the
     * broadcast to carry the right reason. The filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * These checks go through readStatus, so they reflect the last status committed by setStatus
     * rather than the field of any running instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING, the loader exists, and it is
        // running or pending. This way a save in progress is never cut off by the service being
        // destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isRunning() && !this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only if it is running or pending.
        if (!(this.expander == null || !this.expander.isRunning() && !this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day unless the caller gives a maximum age
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails before any loader is made. The cancelled and
                // not-loaded paths below therefore apply only to a real load attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancelled flag covers a cancel request, while the loader state also catches
                // a cancel set in onDestroy. Either way the load is reported as CANCELLED_LOADING
                // rather than as not loaded.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, and the status extra tells
                    // receivers which one it was.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must come first. Without one, the job fails with ERROR_EXPANDING and an error
                // broadcast that carries no ids.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id reads as 0 when its extra is absent, so the caller is expected
                // to pass all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename blocks the save. A null filename with the flag set still
                // calls savePlaylist, which then fails with ERROR_SAVING and an error broadcast.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name, and the
                        // source URL, default artist, default album and image URL are copied onto
                        // it before expand and build run.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.sourceUrl = playlist.sourceUrl;
                            playlistExpander.defaultArtist = playlist.defaultArtist;
                            playlistExpander.defaultAlbum = playlist.defaultAlbum;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked first, so a cancel during expansion is reported as CANCELLED_EXPANDING
                // even when build still returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // On success, AudioService is told before the broadcast, and the expanded
                    // playlist replaces the current one before receivers hear of it. The optional
                    // save then writes it and sends its own SAVED or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is when this intent is handled, including
                // one set by an EXPAND queued just before.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
