/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers without binding to the service. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error) carrying the status, filename or playlist id. A loaded or expanded
 * playlist is kept in a static field, which EXPAND takes as its base, so EXPAND needs a prior load
 * or setSharedPlaylist. CANCEL is acted on in onStartCommand, where it flags and cancels the
 * running loader or expander.
 */
package com.dev.app.hala.turq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467071_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance; replaced after each successful load or expand
	 * and read by EXPAND, SAVE and getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and not cleared again in this instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Mirrors the persisted value; broadcasts take their STATUS extra from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio467071_PlaylistManager() {
		super("Audio467071_PlaylistManager");
	}

	/**
	 * The prefix without its trailing dot also names the SharedPreferences file used by readStatus
	 * and setStatus, so changing it moves the stored status as well as the action names.
	 */
	public static String getActionPrefix() {
		return "com.dev.app.hala.turq.Audio467071.PlaylistManager.";
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				curStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return curStatus;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio467071_PlaylistManager.class);
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age, unlike the one-day
		// default used when this extra is absent.
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, a stale file or an exception. A cancelled load returns
	 * without changing the status; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// Stored in the field before loading so a CANCEL arriving mid-load can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				// Age is measured from when loading began: with a one-day limit (86,400,000 ms), a
				// file stamped 2 hours earlier has age 7,200,000 and is FRESH, one stamped 2 days
				// earlier is STALE, and a timestamp after startTime gives a negative age, which is
				// also STALE.
				long fileAge = startTime - loader.timestamp;
				// a non-positive maximum age accepts a file of any age
				if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return playlist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = readStatus(contextWrapper);
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = readStatus(contextWrapper);
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on a single worker thread, one intent at a time, so LOAD,
		// EXPAND and SAVE never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME");
				// One day, used only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null test because a cancelled load also returns null;
					// this way it reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", filename);
							bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells
						// receivers which.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS", status.name());
						bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}				
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a later setSharedPlaylist cannot change the
				// base during expansion.
				final Playlist basePlaylist = sharedPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					Playlist playlist = null;
					// Each id must name a string-array resource; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Copies the base playlist's source, default artist and album and
								// image onto the expanded one.
								expander.sourceUrl = basePlaylist.sourceUrl;
								expander.defaultArtist = basePlaylist.defaultArtist;
								expander.defaultAlbum = basePlaylist.defaultAlbum;
								expander.imageUrl = basePlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// Saving runs on the same worker thread after the broadcast, moving the
						// status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME");
				// A null shared playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
	 * takes effect while an earlier intent is still being handled; the CANCEL intent itself is
	 * still queued and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which cancels a loader or expander still running or
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader kept in the field so onDestroy can see it; a null
	 * playlist, a null or empty filename or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then the value is written with commit, which is synchronous, so
	 * readStatus elsewhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", newStatus.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status before
	 * broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bcastIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut off; only a load is
		// cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

}
