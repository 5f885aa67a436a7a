/*
 * Runs playlist jobs on an IntentService worker thread: loading from a file, expanding the current
 * playlist from string-array resources, and saving it. onHandleIntent dispatches on the intent
 * action and handles one intent at a time. Each step records its progress through setStatus, which
 * updates a volatile field and also persists the status in shared preferences, so other components
 * can query it through readStatus and the isExpanding-style helpers. Results go out as local
 * broadcasts, and the latest loaded or expanded playlist is kept in the static currentPlaylist,
 * which is also what expand and save read. Cancellation arrives on the main thread in
 * onStartCommand, which raises flags that the worker checks after each load or expansion.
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

public class Audio467074_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the preferences name, the broadcast names and the action names, and returned with
	 * a suffix by getActionPrefix; extras use their own prefix.
	 */
	private static final String ACTION_BASE       = "com.dev.app.hala.turq.Audio467074";
	/**
	 * Preference storage vars
	 */
	private static final String PREFERENCES_NAME  = ACTION_BASE + ".PlaylistManager";
	private static final String PREF_STATUS       = "STATUS";
	/**
	 * Broadcast action names
	 */
	private static final String BROADCAST_BASE        = ACTION_BASE + ".PlaylistManager.broadcast.";
	public  static final String BROADCAST_ERROR       = BROADCAST_BASE + "ERROR";
	public  static final String BROADCAST_LOADED      = BROADCAST_BASE + "PLAYLIST_LOADED";
	public  static final String BROADCAST_SAVED       = BROADCAST_BASE + "PLAYLIST_SAVED";
	public  static final String BROADCAST_EXPANDED    = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_NOT_LOADED  = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

	private static final String ACTION_CANCEL     = ACTION_BASE + ".PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND     = ACTION_BASE + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD       = ACTION_BASE + ".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE       = ACTION_BASE + ".PlaylistManager.action.SAVE";
	private static final String EXTRA_BASE        = "com.dev.app.hala.turq.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME    = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS      = EXTRA_BASE + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	/**
	 * Shared across service instances and callers through getCurrentPlaylist/setCurrentPlaylist;
	 * it is replaced after a successful load or expansion and is the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader    playlistFile;
	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS so
	 * receivers learn the cause.
	 */
	private volatile PlaylistStatus status	                  = PlaylistStatus.UNKNOWN;
	
	public Audio467074_PlaylistManager()
	{
		super("Audio467074_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because only a positive limit
	 * is tested; a load intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent( Context callingActivity, final String filename){
		final Intent newIntent = new Intent(ACTION_LOAD, null, callingActivity, Audio467074_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}
	/**
	 * Returns a playlist only when the file loaded and is fresh enough; every other outcome
	 * returns null and is reported only through the status. Example: with a limit of 86,400,000 ms
	 * and a file saved 172,800,000 ms ago, age exceeds the limit, so the status is STALE and the
	 * result is null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistFile != null){
			try{
				// Taken before the load, so time spent reading the file is not counted in the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Cancelled loads return null and leave the status as it was.
				if (playlistFile.isCancelled()){// Cancelled
				}else if (playlistFile.hasFailed()){// Failed
					setStatus(PlaylistStatus.ERROR_LOADING);
				}else{// Loaded
					final long age = now - playlistFile.timestamp;
					// A negative age, meaning the file's timestamp is later than now, is treated
					// as stale as well.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))){
						setStatus(PlaylistStatus.STALE);
					}else{
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}catch (final FileNotFoundException e){
				// Caught before IOException, of which it is a subclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (final IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Yields UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)){
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	public static String getActionPrefix(){
		return ACTION_BASE + ".PlaylistManager."; 
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Needs a non-null playlist and a non-empty filename; success returns early, so only failure
	 * paths reach the error broadcast at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null){
				try{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
				}catch (final IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
		}else{
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus){
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Optional extras are added only when non-null; EXTRA_STATUS is always present and comes from
	 * the status field.
	 */
	private void broadcastError(final String filename, final String playlistId){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper contextWrapper){
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper){
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper){
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	@Override
	public void onCreate(){
		super.onCreate();
		// Created in onCreate, which runs before onStartCommand and onHandleIntent, so the
		// broadcast methods can rely on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING, because playlistFile then holds the saver, and
		// marking it cancelled would affect the save in progress.
		if ((status != PlaylistStatus.SAVING) &&  (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())){
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent has no max-age extra; createLoadIntent
				// always sets 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked before the result, so a cancel that arrives after the
				// load finished is still reported as CANCELLED_LOADING and not as loaded.
				if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}else if (playlist != null){
					if (playlist != null){
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					}
				}else{
					// Reached for stale, missing or unreadable files, since loadPlaylist returns
					// null for all of them.
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistNotLoadedIntent);
				}
			}else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = null;
				Playlist playlist = null;
				if (currentPlaylist != null){
					playlistToExpand = currentPlaylist;
					final String playlistId = playlistToExpand.id;
					// These ids are needed by getStringArray below, which throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here; savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}else if (playlistToExpand != null){
						final Resources resources = getResources();
						if (resources != null){
							// The expander keeps the current playlist's id, name and metadata, so
							// the built playlist replaces it under the same id.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null){
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.sourceUrl = playlistToExpand.sourceUrl;
								playlistExpander.defaultArtist = playlistToExpand.defaultArtist;
								playlistExpander.defaultAlbum = playlistToExpand.defaultAlbum;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// The expander's own cancelled state is checked here, after expand().build()
					// has returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, matching the order used for
						// loads.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null){
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpand){
							// The save runs in the same worker call after the EXPANDED broadcast,
							// so the status then moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else{
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand(..)
			}
		}
	}
	/**
	 * onStartCommand is called on the main thread each time a call 
	 * startService(Intent) is made with this service as an action. 
	 * It is distributed to the worker thread by the framework
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as startService is called, so it can flag a job the
		// worker is still running; the cancel intent is still queued by super, where
		// onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if (playlistFile != null){
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null){
				playlistExpander.cancel();
			}
			// stopSelf() stops the service, which leads to onDestroy cancelling any loader or
			// expander still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
