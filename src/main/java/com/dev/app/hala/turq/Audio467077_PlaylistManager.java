/*
 * Runs playlist loading, expansion and saving as queued background jobs, one at a time on the
 * IntentService worker thread, each chosen by the intent action. onHandleIntent sends LOAD, EXPAND
 * and SAVE to loadPlaylist, the inline expansion code and savePlaylist. Each outcome is recorded
 * through setStatus in a shared-preferences file and announced with a local broadcast. The current
 * playlist lives in a static field, so LOAD (or setLoadedPlaylist) must supply it before EXPAND or
 * SAVE has anything to work on. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which sets the volatile cancelled flag and cancels the current loader and expander.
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

public class Audio467077_PlaylistManager extends IntentService {

    /**
     * Name of the private shared-preferences file that holds the last status under the key STATUS;
     * readStatus and setStatus both use it.
     */
    public static final String CPREF =
            "com.dev.app.hala.turq.Audio467077.PlaylistManager";
    /**
     * Prefix for the actions of outgoing local broadcasts; it adds a broadcast segment to the
     * prefix that getActionPrefix returns.
     */
    public static final String BCAST =
            "com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.";

    public static String getActionPrefix() {
        return (
                "com.dev.app.hala.turq.Audio467077." +
                        "PlaylistManager.");
    }

    // Extras use a different prefix than the actions and broadcasts.
    public static final String EXTRA = "com.dev.app.hala.turq.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME          = EXTRA + "FILENAME";
    public static final String EXTRA_FILES_RES_ID      = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID     = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS            = EXTRA + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age for LOAD: zero or below turns the age check off, and a missing extra
     * means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID       = EXTRA + "PLAYLIST_ID";

    public static final String ACTION_LOAD     = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND   = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE     = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL   = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            BCAST + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            BCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            BCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            BCAST + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR =
            BCAST + "ERROR";

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the worker thread always
     * finds it ready.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written by setStatus; broadcasts report it, and onDestroy reads it so
     * it does not cancel a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance; EXPAND reads it, SAVE writes it
     * out, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this code resets it after a CANCEL, so later LOAD and EXPAND jobs handled by the
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio467077_PlaylistManager() {
        super("Audio467077_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the status field, so components without a service
     * instance can query it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pm_status = readStatus(context);
        return (pm_status == PlaylistStatus.LOADING ||
                pm_status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus pm_status = readStatus(context);
        return (pm_status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pm_status = readStatus(context);
        return (pm_status == PlaylistStatus.SAVING ||
                pm_status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so this intent loads a saved
     * playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD, null,
                context, Audio467077_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the built playlist only when the load finished, did not fail and is not too old; in
     * every other case it returns null and the recorded status explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        PlaylistStatus load_status;
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from the moment the load began.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that is cancelled and not failed sets no status here and returns null;
                // onHandleIntent then sees loader.isCancelled and records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maximum age rejects playlists saved too long ago or in the future.
                    long ageMillis = nowMillis - loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // Example: with a max age of 86,400,000 (one day) and a timestamp
                        // 90,000,000 ms before nowMillis, ageMillis exceeds the limit, so STALE is
                        // recorded and the playlist is never built.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException e) {
                load_status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                load_status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(load_status);
        }
        return result;
    }

    /**
     * Falls back to UNKNOWN when no status was ever written; a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pm_prefs =
                context.getSharedPreferences(CPREF,
                        MODE_PRIVATE);
        if (pm_prefs != null && pm_prefs.contains("STATUS")) {
            result =
                    PlaylistStatus.valueOf(
                            pm_prefs.getString(
                                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the loader that savePlaylist writes with, so it is
        // left running.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent pm_intent) {
        Playlist result = null;
        int files_res_id, titles_res_id;
        int descriptions_res_id, track_types_res_id;
        Resources resources;

        if (pm_intent != null) {
            final String action = pm_intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        pm_intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without this extra rejects playlists older than one day.
                final long max_age_millisecs =
                        pm_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename != null &&
                        !"".equals(filename)) {
                    result = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked before the result, so a job cancelled mid-way
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent intent = new Intent();
                            intent.setAction(
                                    ACTION_BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers of the broadcast can fetch it
                            // with getLoadedPlaylist.
                            loadedPlaylist = result;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(
                                    EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(
                                ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers learn why nothing loaded.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlist_id = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a setLoadedPlaylist call from elsewhere cannot swap
                // the playlist partway through the expansion.
                Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                    playlist_id = loaded.id;
                    // Missing resource-id extras default to 0, which Resources.getStringArray
                    // rejects with a NotFoundException.
                    files_res_id = pm_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id = pm_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id = pm_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = pm_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = pm_intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so it depends on the boolean
                    // extra; savePlaylist then rejects it and records ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename)
                            && pm_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        result = null;
                        return;
                    } else if (loaded != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander gets the loaded playlist's id, name, source, artist,
                            // album and image, so the expanded playlist keeps them.
                            expander =
                                    new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(files_res_id);
                                String[] titles =
                                        resources.getStringArray(titles_res_id);
                                String[] descriptions =
                                        resources.getStringArray(descriptions_res_id);
                                String[] track_types =
                                        resources.getStringArray(track_types_res_id);
                                expander.sourceUrl = loaded.sourceUrl;
                                expander.defaultArtist = loaded.defaultArtist;
                                expander.defaultAlbum = loaded.defaultAlbum;
                                expander.imageUrl = loaded.imageUrl;
                                result = expander.expand(files,
                                        titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // As with loading, cancellation takes precedence over a non-null result.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent intent = new Intent();
                            intent.setAction(
                                    ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = result;
                            intent.putExtra(
                                    EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = pm_intent.getStringExtra(EXTRA_FILENAME);
                // A missing playlist or filename is handled inside savePlaylist, which records
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which would only
     * reach a CANCEL after the current job; that is why cancelling happens here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel any running load or expansion and stop the service:
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is saved before the
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        SharedPreferences pl_prefs =
                getSharedPreferences(CPREF,
                        MODE_PRIVATE);
        if (pl_prefs != null) {
            SharedPreferences.Editor pl_editor =
                    pl_prefs.edit();
            if (pl_editor != null) {
                pl_editor.putString("STATUS", new_status.name());
                pl_editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must set the new status first; the filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports SAVED and broadcasts on success; a null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while the status is SAVING, so onDestroy does not cancel
            // this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the early checks fail or the save throws, because only success returns from
        // inside the block.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
