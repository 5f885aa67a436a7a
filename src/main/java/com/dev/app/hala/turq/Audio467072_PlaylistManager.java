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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread.
 */
public class Audio467072_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix() returns so
	 * receivers can match them.
	 */
	private static final String PREFIX = "com.dev.app.hala.turq.Audio467072.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL_TASK = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = "com.dev.app.hala.turq.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.hala.turq.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dev.app.hala.turq.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Status is kept in shared preferences under this name so the static readStatus() helpers can
     * query it from any component without a reference to the running service.
     */
    private static final String PREFERENCES = "com.dev.app.hala.turq.Audio467072.PlaylistManager";
    private static final String STATUS_TAG = "STATUS";

    /**
     * Static so the playlist outlives each intent; expand and save intents work on whatever the
     * last load or expand left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand() runs on the main thread while onHandleIntent() runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
	public void onCreate() {
		// Call the parent method
		super.onCreate();

		// Set up a broadcast manager for sending broadcast intents
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel requests are acted on here rather than in onHandleIntent() because IntentService runs
	 * intents one at a time, so a queued cancel would arrive only after the load or expand it
	 * targets. The intent still goes to super and later reaches onHandleIntent(), which ignores
	 * it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	if (ACTION_CANCEL_TASK.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy(), which cancels any loader or expander
				// still busy.
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the playlist file is not abandoned partway
		// through a write.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio467072_PlaylistManager() {
		super("Audio467072_PlaylistManager");
	}

	/**
	 * Creates a load intent with the given arguments.
	 * @param context The Context to be associated with the service.
	 * @param filename The filename of a playlist file on the device.
	 * @return The intent object.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check, so this load accepts the file however old
		// it is.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio467072_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches the loader; the error broadcast then
				// carries ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals outranks a successful read: the playlist is
					// dropped and CANCELLED_LOADING replaces the status loadPlaylist() set.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
						    Intent newIntent = new Intent();
						    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Stored before the broadcast so receivers calling
						    // getCurrentPlaylist() see the new playlist.
						    setCurrentPlaylist(playlist);
						    newIntent.putExtra(EXTRA_FILENAME, filename);
						    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(newIntent);
						} else {
							// The broadcast carries the status loadPlaylist() left: NOT_FOUND,
							// STALE or ERROR_LOADING.
							sendFailedToLoadBroadcast(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;
				String filename = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// A missing id reads as 0, which getStringArray() rejects with
					// Resources.NotFoundException, so callers must supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = true;
					// An empty filename turns saving off; a null one falls through to the extra,
					// and if saving is requested savePlaylist() reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								// The expanded playlist takes these fields from the source
								// playlist.
								expander.sourceUrl = currentPlaylist.sourceUrl;
								expander.defaultArtist = currentPlaylist.defaultArtist;
								expander.defaultAlbum = currentPlaylist.defaultAlbum;
								expander.imageUrl = currentPlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist. A null result means
					// expansion failed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, which becomes current just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
						    Intent newIntent = new Intent();
						    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    setCurrentPlaylist(playlist);
						    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(newIntent);
						}
						// Saving follows the expanded broadcast, so status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a loaded playlist there is nothing to expand, so the error broadcast
					// has neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist().
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_TASK.equals(action)) {
				// already taken care of in onStartCommand()
			}
		}
	}

    /**
     * Load and return a playlist from a file.
     * @param filename The full path and filename of the file containing the playlist data
	 * @param maxAgeMillisecs If this value is positive and the age of the playlist file in milliseconds is negative or greater than it, the playlist is regarded as stale, and this method returns null.
     * @return The loaded playlist, or null if a playlist could not be obtained.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				// Age is measured from before load(), so time spent loading does not count.
				// Example: with the one-day default of 86400000 ms, a file modified 25 hours ago
				// has age 90000000 ms and is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A non-positive limit accepts any age. A negative age, from a modification
					// time in the future, counts as stale.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }

    /**
     * Determines whether the playlist is being expanded
     * @return true if the playlist is currently being expanded, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines whether a loadPlaylist() or an expand() is in progress
     * @param context The context
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a savePlaylist() or an expand() is in progress
     * @param context The context
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the playlist loading/expanding status
     * @param context The context
     * @return The current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    	// With no stored status the result is UNKNOWN. valueOf() throws IllegalArgumentException
    	// for a name matching no constant, so renaming a PlaylistStatus constant breaks values
    	// already stored.
    	if (preferences != null && preferences.contains(STATUS_TAG)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }

    /**
     * Save a playlist to a file.
     * @param playlist The playlist to save
     * @param filename The full path and filename of the file to write the playlist data to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				// Setting SAVING first keeps onDestroy() from cancelling the loader during the
				// write.
				setStatus(PlaylistStatus.SAVING);
				// The loader field now holds the writer, so a cancel request reaches this write
				// through it.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	        	    Intent intent = new Intent();
	        	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    intent.putExtra(EXTRA_FILENAME, filename);
	        	    broadcastManager.sendBroadcast(intent);
				}
				// Success returns here; an IOException falls through to ERROR_SAVING and an error
				// broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    } 

    /**
     * Set the load/expand/save status and store it in the shared preferences.
     * @param newStatus The new status to set
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    	if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_TAG, newStatus.name());
				// commit() writes synchronously, so readStatus() sees the new value once
				// setStatus() returns; every caller runs on the worker thread.
				editor.commit();
			}
		}
    }

    /**
     * Send a broadcast saying that the playlist couldn't be loaded
     * @param filename The filename of a playlist file to attempt to load
     */
    private void sendFailedToLoadBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why loading failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Send a broadcast saying that an error has occurred
     * @param filename The full path and filename of the playlist file
     * @param playlistId The playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out of the intent, so receivers must allow for either extra being
		// absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Save the current playlist in memory
     * @param currentPlaylist the playlist to save
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Audio467072_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Return the current playlist in memory
     * @return The current playlist in memory
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * @return The prefix shared by the names of this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
}
