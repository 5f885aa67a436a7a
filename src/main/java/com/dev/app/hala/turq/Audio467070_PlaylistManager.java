/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time, and announces each outcome through local broadcasts. The current playlist sits in a
 * static field: a successful LOAD or EXPAND replaces it, and SAVE and EXPAND read it. Each step
 * also writes a status to shared preferences, so static helpers can report progress to callers
 * that hold only a context. CANCEL is acted on in onStartCommand when it arrives, not in queue
 * order: it sets a flag and stops the active loader or expander, and the worker checks for that
 * after each step.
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

public class Audio467070_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance and is seen by static callers; set on a
     * successful load or expansion or through setCurrentPlaylist.
     */
    private static Playlist            sPlaylist;
    private LocalBroadcastManager      broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean           cancelled;
    /**
     * Reassigned by each EXPAND; kept in a field so onStartCommand and onDestroy can cancel it
     * from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from
     * outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile PlaylistStatus            status;
    
    public Audio467070_PlaylistManager() {
        super("Audio467070_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored status is untouched until
        // setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, and loadPlaylist checks age only when the
     * maximum is positive, so loads started this way accept a playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.dev.app.hala.turq.Audio467070.PlaylistManager.action.LOAD", null, context, Audio467070_PlaylistManager.class);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on every failure and sets the matching status. The exception is a cancelled
     * loader, where the status stays LOADING and onHandleIntent then records the cancellation.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result;
        if (this.loader == null) {
            result = null;
        }
        else {
            try {
                // The clock is read before loading, so time spent in load() adds nothing to the
                // measured age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                result = null;
                if (!this.loader.isCancelled()) {
                    result = null;
                    if (!this.loader.hasFailed()) {
                        final long loadedAt = this.loader.timestamp;
                        // Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms
                        // before the clock reading, age exceeds the maximum and the playlist is
                        // STALE; a timestamp after the clock reading gives a negative age, also
                        // STALE.
                        final long age = currentTimeMillis - loadedAt;
                        // A positive maximum age rejects playlists that are too old or dated in the future
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                            this.setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        final Playlist loaded = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in sPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loaded);
                        return loaded;
                    }
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }
    
    /**
     * Reads the persisted status, so it works even when no instance of the service is running. A
     * missing key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = unknown;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dev.app.hala.turq.Audio467070.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
        }
        return status;
    }
    
    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.dev.app.hala.turq.Audio467070.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist sPlaylist) {
        Audio467070_PlaylistManager.sPlaylist = sPlaylist;
    }
    
    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING, and so does an
     * IOException from save(); only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist being saved; onDestroy checks the SAVING
            // status so it does not cancel it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * Updates both the field and shared preferences; commit writes before returning, on the
     * calling thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dev.app.hala.turq.Audio467070.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so every caller sets the specific error
     * status before calling this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return sPlaylist;
    }
    
    /**
     * These three checks read the stored status rather than the field, so any component with a
     * context can call them.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled;
        // only a pending or running loader or expander is stopped.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.dev.app.hala.turq.Audio467070.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME");
            // One day, used when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loading and takes precedence over whatever status
            // loadPlaylist set, replacing it with CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // The status sent here is the one loadPlaylist left, such as NOT_FOUND, STALE or
            // ERROR_LOADING, so receivers can tell why nothing was loaded.
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // sPlaylist is updated before the broadcast is sent, so receivers that call
                // getCurrentPlaylist get the new playlist.
                Audio467070_PlaylistManager.sPlaylist = playlist;
                loadedIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            return;
        }
        else {
            if ("com.dev.app.hala.turq.Audio467070.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expansion working on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist sPlaylist = Audio467070_PlaylistManager.sPlaylist;
                String playlistId;
                boolean saveAfterExpanding;
                Playlist expanded;
                if (sPlaylist != null) {
                    playlistId = sPlaylist.id;
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty name; a null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                else {
                    saveAfterExpanding = false;
                }
                // Checked before any resources are read, so a cancel that arrives early does no
                // expansion work.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sPlaylist.id);
                    expanded = null;
                    return;
                }
                else if (sPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sPlaylist.id, sPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.expander;
                            // The new expander takes only id and name, so the other playlist
                            // details are copied from the current playlist onto it.
                            expander.sourceUrl = sPlaylist.sourceUrl;
                            expander.defaultArtist = sPlaylist.defaultArtist;
                            expander.defaultAlbum = sPlaylist.defaultAlbum;
                            expander.imageUrl = sPlaylist.imageUrl;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
                // An expander cancelled during expand() overrides any result it built, and the
                // current playlist stays unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; the static reference is swapped
                    // to it just after.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio467070_PlaylistManager.sPlaylist = expanded;
                        expandedIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, and its own status, SAVED or
                    // ERROR_SAVING, replaces EXPANDED.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                        return;
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.dev.app.hala.turq.Audio467070.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error
                // carrying the file name.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio467070_PlaylistManager.sPlaylist, intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancellation is handled in onStartCommand
            "com.dev.app.hala.turq.Audio467070.PlaylistManager.action.CANCEL".equals(action);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, not after queued intents, so it can
        // stop the job now running. The intent is still passed to super, which queues it for
        // onHandleIntent.
        if (intent != null && "com.dev.app.hala.turq.Audio467070.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any loader or expander still
            // pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
