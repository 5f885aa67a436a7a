/*
 * Runs a screen that lists a playlist of audio tracks above a bar of player controls. It drives
 * playback through a bound AudioService and tracks download state through a bound
 * AudioCacheService, and all three share the playlist object. onStart binds both services and
 * registers local broadcast receivers, and onStop unbinds and unregisters them, so broadcasts and
 * service calls only reach the screen between those two callbacks. The playlist comes from the
 * playlist manager service, either loaded from a JSON file or expanded from resource arrays, and
 * arrives through PlaylistManagerReceiver. After each new list or cache connection, CacheSyncTask
 * brings the cache records in line with files on disk and the player state. Context-menu actions
 * cover downloads, playback, sharing, track info dialogs and a permission flow for setting a track
 * as ringtone, notification or alarm sound.
 */
package com.dev.app.hala.turq;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons. It also acts as the row-click and
 * row-context-menu listener that refreshList passes to the PlaylistAdapter.
 */
public class Audio467075 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
		PlaylistAdapter.PlaylistItemMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Shared by all instances and used only by isParentReachable, which asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * Stays -1 until onCreate resolves it through AudioLabels. The resolved label is the share
	 * text used when no track text can be built.
	 */
	int labelId = -1;

	/**
	 * Starts as the list this screen shows. onServiceConnected can swap it for the service's own
	 * object, and a playlist manager broadcast can replace it. Other methods read it again on each
	 * use, and several copy it to a local first, so they work on one object throughout.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set while a bind is requested but the connection has not arrived yet. onStart checks it with
	 * serviceBound so it does not bind twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * pendingSoundType and pendingTrackIndex carry the sound request across permission dialogs and
	 * the system settings screen. -1 means nothing is pending, and the type uses the 1/2/3 codes
	 * that setSoundWithPermission documents.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only in cacheConnection.onServiceConnected. onStop unbinds the cache service only when
	 * this flag is true.
	 */
	private boolean cacheBound;

	private AudioCacheListener cacheListener;
	/**
	 * Holds the most recent sync task only, and onStop cancels that one.
	 */
	private CacheSyncTask cacheTask;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	/**
	 * A track info lookup is in flight while these are non-null. pendingItem is also saved in the
	 * instance state under "GettingTrackInfo", so a recreated screen knows a lookup was under way.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK button or
	 * cancel, and it also drives the fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Compared against an item's source in isNewHtml, and saved and restored under "LastBad7Html".
	 * It is volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastHtml;
	/**
	 * The trackInfo* strings are the values that onPrepareDialog copies into dialog 2. They are
	 * saved and restored with the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True when the track resources can be expanded by the playlist manager. It decides whether
	 * onStart saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service and playlist are both available.
	 * onCreate sets it false, and onServiceConnected and refreshList clear it after use.
	 */
	private boolean resumePending;
	private boolean retainingConfig;
	/**
	 * These starting values hold only until applyThemeColors runs at the end of onCreate.
	 * accentColor paints the main controls, and tintColor paints the inactive shuffle and repeat
	 * icons.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	// UI controls
	private TextView trackTitleView;
	/**
	 * Remembers the last title text even when the title view is missing. Several methods compare
	 * it with the no_track string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * These flags gate which entries the row context menu offers and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blink tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it is tied to that thread's looper. Results
	 * from background lookups are posted through it to update dialogs.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The index of a track to start once the service and playlist are ready, or -1 for none. It
	 * comes from the launch intent on a fresh start or from the saved state on recreation, and it
	 * is cleared once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * refreshItem is the menu entry that shows a spinner during expansion. refreshVisible records
	 * a pending spinner request made before the menu existed. refreshNeeded keeps the entry in the
	 * menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshVisible;
	private boolean refreshNeeded;
	private int lastRotationValue = -1;

	// The service connection used to handle UI events.
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Adopts the service, refreshes the controls and restarts the blink if playback is paused
		// on this list. It then makes sure the service and this screen use the same playlist
		// object, and finally starts any pending auto-play or resume.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// We've bound to the service, cast the IBinder and get
			// the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The reference held by the binder can yield null. The checks below skip all service
			// work in that case but still mark the connection as bound.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives ours and starts from position
				// 0 without resuming.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
					// adopt the service's copy of our list
					if (playlist.isSameAs(svcPlaylist)) {
						// When the service already holds an equivalent list, its object replaces
						// ours, so index changes made by the service show in the rows. The adapter
						// is repointed because it would otherwise keep drawing the old object. A
						// different list on the service is left alone.
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// A requested track wins over a plain resume. Both are cleared here so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrackAt(0);
					resumePending = false;
				}
			}

			// The icons follow the saved preferences rather than the service, which matches what
			// the options menu shows.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// The service connection used for the audio cache.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at audio_cache.dat and passes Audio467075_cache.dat to
		// queueMergeAndDelete. The sync starts only after both calls, so it reads the records they
		// produce.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheListener = audioCacheService;
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.queueMergeAndDelete("Audio467075_cache.dat");
			// The sync task needs audioCacheService set, which happens just above.
			// Broadcast-triggered syncs that run before this point do no cache work.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick toggles the current time view, giving a blinking time while playback is paused.
	 * stopTitleBlink stops it and forces the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view is looked up lazily by setCurrentTimeText, so early ticks can find none
			// yet.
			if (currentTimeView == null) {
				return;
			}

			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Polls the service position once a second and shows it on the seek bar and in the current
	 * time text. A position of -1 is shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);

					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Reschedules itself only while the service reports playing. The chain ends on
					// its own after a pause or stop, and updatePlayerUi starts it again.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds "Title (artist, year, album)" and leaves out empty parts along with their commas. For
	 * example, title "Song", artist "A", year "1999" and an empty album give "Song (A, 1999)". If
	 * the item has a URL, a space and item.source are appended. With no title, the source alone is
	 * used. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String describedTrack = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String year = audioItem.year;
				String album = audioItem.album;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;

				if (haveArtist || haveYear || haveAlbum) {
					title += " (";

					if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
						if (haveAlbum) {
							title += ", " + album;
						}
					} else if (haveYear) {
						title += year;
						if (haveAlbum) {
							title += ", " + album;
						}
					} else if (haveAlbum) {
						title += album;
					}

					title += ")";
				}

				// append the item's address where it is meant to be shared
				if (audioItem.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.source;
				}

				describedTrack = title;
			} else {
				String url = audioItem.source;
				if (url != null && url.length() > 0) {
					describedTrack = audioItem.source;
				}
			}
		}

		return getString(R.string.listening_to, describedTrack);
	}

	// request codes: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setSoundWithPermission(int soundType, int trackIndex) {
		// The pending pair is stored first so the dialog callbacks and onRequestPermissionsResult
		// can finish the request later. soundType also serves as the permission request code,
		// which is how the result callback maps codes 1, 2 and 3 back to a sound type.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		// get permission if necessary
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shows the explanation before asking. OK requests the permission, while Cancel,
				// any other button or backing out clears the pending pair so a stale request
				// cannot finish later.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingSoundType when the button
								// is clicked, which is the value stored at the top of this method.
								ActivityCompat.requestPermissions(Audio467075.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingSoundType);
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		} else {
			// With storage permission already granted, the code maps straight to a RingtoneManager
			// type. Codes other than 1, 2 or 3 start nothing, and the pending pair is cleared
			// either way.
			switch (soundType) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load Audio467075_playlist.json, limited by maxAge in
	 * milliseconds. onCreate passes 0 when it wants a fresh load. The outcome arrives as a
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.dev.app.hala.turq.Audio467075.PlaylistManager.action.LOAD", null, this,
				Audio467075_PlaylistManager.class);
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467075_playlist.json");
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Ends the pending lookup, then on the handler's thread closes the progress dialog (3), fills
	 * the trackInfo fields and shows the info dialog (2). With real stats, the stream stats text
	 * lists online or offline status, listener counts, peak, maximum and bitrate, one per line.
	 * With null or empty stats, only the title and description are shown.
	 */
	void postTrackInfo(final AudioItem item, final StreamStats stats) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String description;
					// The check against StreamStats.empty() uses reference identity, so only that
					// exact object counts as "no stats".
					if (stats != null && stats != StreamStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty stream song title is placed under the item title after a
						// blank line. For example, "Radio" and "Tune" give "Radio", an empty line,
						// then "Tune".
						trackInfoTitle = stats.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;

						// A non-zero status selects the online text, and zero selects offline.
						description = getString((stats.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						description += lineSeparator + getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners);
						description += lineSeparator + getString(R.string.metadata_peak_listeners,
								stats.peakListeners);
						description += lineSeparator + getString(R.string.metadata_max_listeners,
								stats.maxListeners);
						description += lineSeparator + getString(R.string.metadata_bitrate,
								stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						description = "";
					}

					trackInfoShoutcast = description;
					// Artist, album and year are cleared so values from an earlier file track do
					// not show beside a stream's info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.source);
				}
			});
		}
	}

	// The lookup has ended, so nothing is pending any more.
	void onTrackInfoWaitFinished() {
		pendingTask = null;
		pendingItem = null;
	}

	// New info always opens scrolled to the top.
	void onTrackInfoChanged() {
		trackInfoScrollY = 0;
	}

	// onPrepareDialog refills dialog 2 on every show, so nothing is needed here.
	void prepareTrackInfoDialog() {
	}

	/**
	 * Reconciles the rows' cache records in the background. The task reads this activity's
	 * fields, so activity is set before execute.
	 */
	private void startCacheSync() {
		// Each call replaces cacheTask with a new task, so onStop cancels only the most recent
		// one. Earlier tasks run to their end.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Sequential mode and any other value show the shuffle drawable in the inactive tint. Shuffle
	 * mode keeps the current drawable and paints it in the accent color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, then updates the icon,
	 * saves the mode and shows the optional toast. A mode switched to shuffle reshuffles this
	 * screen's list each time.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;

			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;

			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				// The service list is shuffled only when its order differs from ours. When both
				// share one object after onServiceConnected adopted it, the list is not shuffled a
				// second time.
				boolean shuffleListsEqual = (playlist != null) ?
						servicePlaylist.hasSameOrder(playlist) : false;
				if (!shuffleListsEqual) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update icons
		updateShuffleIcon(playlistMode);

		// update prefs (service should use them for next playlist too)
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name, which getSavedShuffleMode reads back with
				// valueOf. commit writes synchronously, so a read right after sees the new value.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// and finally alert the user about what we just set
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the repeat drawable in the inactive tint. ONE_TRACK shows the repeat-one drawable
	 * in the accent color, and ALL_TRACKS shows the repeat drawable in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to this screen's list. It then redraws the icon,
	 * saves the mode by enum name for getSavedRepeatMode, and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// set service mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// update icon
		updateRepeatIcon(repeatMode);

		// update prefs (service should use them for next playlist too)
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// and finally alert the user about what we just set
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by whichButton. The cancel listener
	 * covers dismissal without a button.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener callback,
								   DialogInterface.OnCancelListener cancelCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title)
				.setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
				.create().show();
	}

	/**
	 * Only one of play or pause is visible at a time. isPlaying is forced false unless the service
	 * is playing this screen's list, so a different list playing in the service shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null value that differs from lastHtml. For example, with lastHtml null
	 * and source "x" it returns true, and with source null it returns false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Needs the bound cache service to turn the name into a local path. It returns false for a
	 * null or empty name or when the service is not bound.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50.
	 * onActivityResult checks the permission again and, if granted, continues with
	 * setSoundWithPermission using the pending pair stored here.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.hala.turq"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Reuses one Toast and only swaps its text, so quick successive messages replace each other
	 * instead of queueing up. Null or empty messages show nothing.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was given. In that case the accent comes from the toolbar theme's active
	 * color when that theme attribute resolves, and otherwise the previous accent stays. The tint
	 * is the theme's inactive color derived from the accent, or the accent itself without a
	 * toolbar theme. Main controls and time texts take the accent, and the shuffle and repeat
	 * icons take the tint.
	 */
	private void applyThemeColors(int colorValue) {
		if (colorValue == -1) {
			// no color provided, take it from the toolbar theme
			int toolbarThemeRes = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeRes != 0) {
				colorValue = ThemeAttributes.getActiveColor(ThemeAttributes.wrapTheme(this, toolbarThemeRes));
				accentColor = colorValue;
			}
		} else {
			accentColor = colorValue;
		}

		// use tint color for second level items
		tintColor = accentColor;
		int toolbarThemeRes = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			tintColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrapTheme(this, toolbarThemeRes), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Supplies the audio_main layout through the base class's setContentView hook.
	 */
	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and that a ringtone is not being set on a device without telephony.
	 * Each failed check shows a long toast and returns. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(final int trackIndex, final int soundType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		Playlist list = playlist;
		if (list == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (list.isValidIndex(trackIndex)) {
			item = list.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.media.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// hasTelephony also counts as true when no TelephonyManager is available, so only a phone
		// type of NONE blocks ringtones.
		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_FOLDER", list.folder);
		intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_TYPE", soundType);

		startService(intent);
	}

	/**
	 * The view is found once and then cached. onStop does not clear this one.
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Marks the track current in this screen's list, then asks the service to play that index from
	 * position 0 without resuming. The item comes from the adapter, so nothing plays while the
	 * adapter has no list or the service is not connected.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updatePlayerUi write the service's now-playing
			// text into the title.
			trackTitleView = null;
			// When the service object is known but the connection flag is down, the play intent is
			// also used to bind. onServiceConnected then refreshes the controls, so the update
			// below is skipped.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dev.app.hala.turq.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Brings the cache records for every row in line with the files on disk and, when the player
	 * service is known, with what it is playing. It runs on a background thread but reads the
	 * activity's fields through activity. The result is a Boolean telling onPostExecute whether
	 * any record was rewritten.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio467075 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// playlistLoaded says whether the service holds this list. Only then is the
					// service's current item used as the target, and otherwise an empty item
					// stands in.
					boolean playlistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem targetItem = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends the scan
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						// if there is a cache state associated with this track
						String itemUri = item.source;
						boolean isTarget = item.matches(targetItem);

						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							// A record flagged cached keeps the flag only while caching is enabled
							// and its file exists. A DOWNLOADED record without the flag gains it
							// when the file is present, and otherwise falls back to NONE.
							if (cacheItem.cached) {
								// if we have an associated file, check to ensure it exists
								if (!(cachingEnabled && activity.cachedFileExists(cacheItem.localPath))) {
									activity.audioCacheService.setItemFlag(itemUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.cachedFileExists(cacheItem.localPath)) {
									activity.audioCacheService.setItemFlag(itemUri, true);
								} else {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// With auto-download on, queued items that are downloadable and not
							// live are requested again. A PLAYING or STREAMING record on any row
							// other than the service's current track is reset to STOPPED.
							if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.media.isLive()) {
									activity.audioCacheService.downloadFile(item.source);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!playlistLoaded || !isTarget)) {
								// playing an item other than the one we expect, change to stopped
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// if we have a service and we're playing this track
						if (playlistLoaded && isTarget) {
							// set expected cache status
							if (activity.audioService.isPlaying()) {
								// The service's current track gets STREAMING or PLAYING while it
								// plays and PAUSED while paused. A stopped player leaves the
								// record as it is.
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service, only the cached flag and DOWNLOADED state are
					// checked against the files. The continue statements skip records that already
					// agree, so changed becomes true only when a record was rewritten.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemUri = item.source;
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.cached) {
								if (cachingEnabled && activity.cachedFileExists(cacheItem.localPath)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && activity.cachedFileExists(cacheItem.localPath)) {
									activity.audioCacheService.setItemFlag(itemUri, true);
								} else {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the rows only when the scan changed something and
		 * was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's list. State changes
	 * adjust the buttons, blink, seek bar and title and then redraw the rows. Position,
	 * now-playing text and error broadcasts update single controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// we only care if we're playing overall
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dev.app.hala.turq.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.dev.app.hala.turq.extra.STATE");
				intent.getIntExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);

				// The extra must hold a PlayerState constant name, because Enum.valueOf throws on
				// a null or unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);
				switch (state) {
					// Paused shows the play button and starts the blinking time. Preparing resets
					// the progress to 0 and takes the title from the service. Playing rebuilds the
					// whole control bar through updatePlayerUi.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop, a status other than the no_track text is cleared to an empty
						// title. The no_track text itself stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
				}

				// refresh list on each state change so currently-playing item shows up in proper state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.hala.turq.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.dev.app.hala.turq.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is replaced by an empty
				// title while the player is stopped and a status other than no_track is shown.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else {
					// if currently stopped with a status shown, clear it
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								msg = "";
							}
						}
					}
				}

				setTitleText(msg);
			} else if ("com.dev.app.hala.turq.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.hala.turq.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED install the delivered list
	 * with the saved modes, hand it to the service, bind it to the rows and start a cache sync.
	 * NOT_LOADED falls back to expanding from resources. EXPANDED and an expanding ERROR also hide
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean running;
			if ("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// running is computed before playlist is replaced, so it compares the service's
				// list with the old list. It is true when the service has no list or holds one
				// equivalent to ours.
				running = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				Playlist list = Audio467075_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					clearPendingTrackItems(playlist);
					refreshList();
					startCacheSync();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Only the LOADED path saves the list and refreshes the controls. The EXPANDED
					// path leaves saving to the expand intent, which asks for a save after
					// expanding.
					savePlaylist();
					if (running) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				running = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				Playlist list = Audio467075_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					clearPendingTrackItems(playlist);
					refreshList();
					startCacheSync();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (running) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A change in the cache redraws the rows, which show whether a track is downloaded.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Repeat and shuffle modes live in this named preferences file. That keeps them apart from the
	 * per-activity getPreferences file, which savePlaybackState and refreshList use for the list
	 * position and player state.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.dev.app.hala.turq.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing key reads as OFF. valueOf throws on an unknown stored name and never returns null,
	 * so the fallback chain below runs only when prefs is null. It then tries this screen's list,
	 * then the service, then OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			Playlist list = playlist;
			if (list != null) {
				repeatMode = list.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// if we have nothing to check, assume default
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors getSavedRepeatMode, with SEQUENTIAL as the default. The fallback chain runs only
	 * when prefs is null.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.PlaylistMode playlistMode = null;
		if (prefs != null) {
			String playlistModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
		}

		if (playlistMode == null) {
			Playlist list = playlist;
			if (list != null) {
				playlistMode = list.playlistMode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				// if we have nothing to check, assume default
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state name and current index. It does nothing before the layout manager
	 * exists. refreshList later scrolls back to the saved row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The shared test for whether the service is playing this screen's list rather than some other
	 * list. Controls, receivers and menus all branch on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The analytics title and type below are fixed for this screen.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio467075_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Below Android M, writing system settings needs no runtime check, so it always returns true
	 * there.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * True when the device reports a phone type or has no TelephonyManager at all. It hides and
	 * blocks the ringtone option on devices without telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts only the three RingtoneManager types passed by startSetRingtone and throws
	 * IllegalArgumentException for anything else.
	 */
	private String getSoundTypeLabel(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Looks the seek bar up again on each call because onStop drops the cached one. When this list
	 * is not the one playing, it resets all controls to "0:00" and no_track and redraws the rows.
	 * Otherwise it fills duration, position, times and title from the service and starts the
	 * progress polling.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		boolean isPlaying = audioService != null && isPlayingPlaylist();
		seekBar.setEnabled(isPlaying);

		if (isPlaying) {
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none has been written yet or it
				// still shows no_track. This keeps an error or status text on screen.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}

				String currentTimeText = "0:00";
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					currentTimeText = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentTimeText);

				int duration = audioService.getDuration();
				String totalTimeText = "0:00";
				// A duration of -1 shows as "0:00".
				if (duration != -1) {
					totalTimeText = TimeFormat.format(duration);
				}
				setTotalTimeText(totalTimeText);

				// only start update if we're playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// set seek change listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTitleText(getString(R.string.no_track));
			stopTitleBlink();

			// fix list items
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the service starts,
	 * because the save intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.hala.turq.Audio467075.PlaylistManager.action.SAVE", null, this,
				Audio467075_PlaylistManager.class);
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467075_playlist.json");

		Audio467075_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Does nothing until the time view has been looked up. Otherwise it stops the timer and forces
	 * the view visible, so a pause blink cannot leave the time hidden.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the view once and then writes through the cached reference. It is skipped silently
	 * when the layout has no such view.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Publishes an empty placeholder list built with the saved modes and this class as id, then
	 * asks the manager to expand the track resource arrays into it. The expand intent also asks
	 * for a save to Audio467075_playlist.json afterwards. The result arrives as PLAYLIST_EXPANDED
	 * or ERROR, and the refresh spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.hala.turq.Audio467075.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio467075_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio467075/playlist_895165_532887_467075";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playlistMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio467075_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio467075_track_files);
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio467075_track_titles);
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio467075_track_descriptions);
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio467075_track_types);
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467075_playlist.json");
		intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use with this activity as click and menu listener, and later
	 * only repoints it at the current list. It scrolls back to the saved row. It then starts a
	 * pending auto-play or resume only when the service is stopped, or paused on another list, so
	 * a track already playing from this list is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467075));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the last saved scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// if we have a pending track to play
			if (autoPlayTrack >= 0) {
				// autoPlayTrack is cleared whether or not it played. When the service or list is
				// still missing, neither value is used here, so onServiceConnected can act on them
				// later.
				boolean running = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !running)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (resumePending) {
				boolean running = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !running)) {
					playTrackAt(0);
				}
			} else {
				return;
			}

			resumePending = false;
		}
	}

	// hands the new playlist to the service, keeping the service's current track
	private void clearPendingTrackItems(Playlist targetPlaylist) {
		// If the service's list is not equal to our current one and not the same as the target,
		// the service is playing something else and nothing changes. Otherwise the service's
		// current track is located in the target: by the service's index when that item still
		// matches, else by item, else by URL. For example, with index 3 and a new first row, the
		// item is found at 4.
		if (audioService != null && targetPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(targetPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = targetPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = targetPlaylist.indexOfUrl(currentItem.source);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (targetPlaylist.isValidIndex(trackIndex)) {
						targetPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The target takes over the service's player state so the rows show the right
				// state for the current track.
				targetPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(targetPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Once the menu exists, the refresh entry shows a progress view right away. Before that,
	 * refreshVisible records the request so onCreateOptionsMenu can apply it later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshVisible = false;
		} else {
			refreshVisible = true;
		}
	}

	/**
	 * Clears both the spinner and any request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshVisible = false;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved dialog and refresh
	 * state, and picks up a launch track. It then obtains the playlist in one of three ways: load
	 * from file, build directly from resources, or wait for a manager job already running. Theme
	 * colors come last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio467075_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1) {
			labelId = AudioLabels.getLabelId(this);
		}

		// A lookup counts as pending when the info dialog was showing or an item was being looked
		// up at save time.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// A recreated screen takes a launch track still pending from its saved state instead.
		if (intent != null && savedInstanceState == null) {
			// A fresh launch reads the track to auto-play, where -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;
		// With no manager job running, expandable lists are loaded from the saved file and others
		// are built synchronously from the four resource arrays. With a job running, its broadcast
		// will deliver the list, and only the expandable flags and spinner are set here.
		if (!Audio467075_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio467075_track_types,
					R.array.Audio467075_track_files);
			if (playlistExpandable) {
				// The load accepts a file up to one day old, DateUtils.DAY_IN_MILLIS or 86,400,000
				// ms. A max age of 0 is passed instead while track info is shown or pending.
				refreshNeeded = true;
				// force a fresh load while track info is being shown or fetched
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio467075/playlist_895165_532887_467075";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio467075_track_files,
						R.array.Audio467075_track_titles,
						R.array.Audio467075_track_descriptions,
						R.array.Audio467075_track_types);
				resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceExpander.playlistMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these flags were already restored from the saved state, so they
				// are recomputed only on a fresh start.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio467075_track_types,
						R.array.Audio467075_track_files);
			}
			if (Audio467075_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// -1 makes the theme colors come from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For expandable lists, when returning to the screen, an EXPANDED status starts a new
	 * expansion and a SAVED status reloads the file with a one-day max age. Other statuses trigger
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio467075_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Shows share as an always-visible action, or removes it. The refresh entry is kept only when
	 * refreshNeeded is set, and a spinner requested earlier is applied once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshVisible) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Actions that set handled return true. Anything else, including the shuffle entries, which
	 * leave handled false after applying the mode, goes on to the base class. Repeat entries act
	 * only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist list = playlist;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (list != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (list != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (list != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Prefers the service's now-playing text and its current item's URL. Without a service
			// track, it describes the list's current item. When neither produces text, the app
			// label is shared.
			case R.id.share: {
				String sharedTrack = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null) {
						if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							sharedTrack = getString(R.string.listening_to, title);
						}
					}

					// append the current item's address where it is meant to be shared
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (sharedTrack.length() > 0) {
							sharedTrack += " ";
						}
						sharedTrack += audioItem.source;
					}
				} else {
					if (list != null && list.getCurrentIndex() != -1) {
						sharedTrack = describeTrack(list.getCurrentItem());
					}
				}

				// if no track info could be gathered, share the app label
				if (sharedTrack.length() == 0) {
					sharedTrack = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedTrack);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}

		if (!handled) {
			boolean parentHandled = super.onOptionsItemSelected(item);
			if (parentHandled) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. The permission is checked again,
	 * and if it is granted the pending sound request continues through setSoundWithPermission,
	 * which may still ask for storage access. If it is refused, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			boolean isAllowed = canWriteSystemSettings();
			if (isAllowed) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands this list to the service and plays its current index, or 0 without a list.
	 * Previous and next go through the service when it plays this list, and otherwise only move
	 * this list's current index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
			if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Negative positions are ignored. Any other position is played through playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position, which onContextItemSelected reads back as the
		// track index.
		Playlist list = playlist;
		if (list == null || !list.isValidIndex(position)) {
			return;
		}

		AudioItem item = list.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// Groups 11 to 19 are offered where onContextItemSelected acts on them. Without the cache
		// service only download and play are offered.
		if (item != null) {
			// Without the cache service, an empty record stands in, so no download state applies.
			// A track counts as downloading when its record is QUEUED or DOWNLOADING. The download
			// entries appear only for downloadable, non-live tracks that are neither cached nor
			// downloading.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
			boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING;
			if (item.isDownloadable() && !item.media.isLive() && !cacheItem.cached && !downloading) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if (downloading) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			if (audioCacheService != null) {
				// Resume, pause and stop appear only for the row that is current in the list the
				// service is playing, and each matches the player's present state.
				boolean current = isPlayingPlaylist() && list.isCurrentIndex(position);
				if (current && audioService.isPaused()) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				}
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped()) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (audioService != null) {
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
				if (cacheItem.cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * The item id carries the track index, and -1 marks an entry not created by
	 * onCreateItemContextMenu. That entry, and any unknown group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		Playlist list = playlist;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				if (list != null) {
					AudioItem audioItem = list.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.media.isLive();
						// The item to look up is stored before showing the progress dialog (3),
						// whose onPrepareDialog starts the actual lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				// mark the menu item as handled
				return true;
			case 1:
				if (ringtoneEnabled) {
					// When system settings can already be written, the request moves on to the
					// storage permission step. Otherwise the settings screen comes first.
					if (canWriteSystemSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					if (list != null) {
						AudioItem audioItem = list.getItem(trackIndex);
						if (audioItem != null) {
							String sharedTrack = describeTrack(audioItem);
							if (sharedTrack.length() == 0) {
								sharedTrack = getString(R.string.listening_to,
										AudioLabels.getLabel(this, labelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedTrack);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 11:
				if (list != null) {
					AudioItem audioItem = list.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.media.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator. Otherwise
						// a second download-and-play could reuse an earlier PendingIntent with the
						// same code and intent, since extras are not compared.
						int requestId = IdGenerator.next();

						Playlist trackPlaylist = playlist;
						String trackTitle = audioItem.title;
						// The play intent names the track index, this playlist's id, the manager's
						// action prefix and the title. It also carries a pending load intent for
						// the playlist file. With the bound cache service, the download runs
						// directly, and otherwise a DOWNLOAD intent with autoplay is sent.
						Intent playIntent = new Intent("com.dev.app.hala.turq.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);

						if (trackPlaylist != null) {
							playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID", trackPlaylist.id);
						}
						playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_MANAGER_PREFIX",
								Audio467075_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.dev.app.hala.turq.extra.TITLE", trackTitle);
						}

						intent = Audio467075_PlaylistManager.createLoadIntent(this, "Audio467075_playlist.json");
						playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										intent, 0));
						PendingIntent pIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.source, false, true, pIntent);
							} else {
								intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", audioItem.source);
								intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT", pIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				// mark the menu item as handled
				return true;
			case 12:
				if (list != null) {
					AudioItem audioItem = list.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.media.isLive()) {
						// Downloads without playing, through the bound cache service when
						// available or a DOWNLOAD intent with autoplay off.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.source);
						} else {
							intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", audioItem.source);
							intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				if (list != null && audioCacheService != null) {
					AudioItem audioItem = list.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.source);
					}
				}
				return true;
			case 14:
			case 15:
				// Play and resume both go through playTrackAt, which restarts the track from
				// position 0.
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only on the row that is current in the list the service is
				// playing. Other rows are ignored, but the entry still counts as handled.
				if (audioService != null && list != null
						&& list.isSameAs(audioService.getPlaylist()) && list.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				if (audioService != null && list != null
						&& list.isSameAs(audioService.getPlaylist()) && list.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:
				if (audioService != null && list != null) {
					boolean changed = false;
					// On the current track, restart seeks to 0 and resets the stored progress. On
					// another row, only the stored progress is reset, and only with the cache
					// service. The rows are redrawn when either happened.
					if (list.isSameAs(audioService.getPlaylist()) && list.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.updateProgress(list.getItemKey(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(list.getItemKey(trackIndex), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Deletes the downloaded file through the bound cache service, or with a DELETE
				// intent when it is not bound.
				if (list != null) {
					AudioItem audioItem = list.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedItem(audioItem.source);
						} else {
							intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", audioItem.source);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	// dialogs: 2 track info, 3 getting track info
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the lookup and
		// removes the dialog, so the next showDialog(3) builds it afresh. Dialog 2 inflates the
		// info layout and keeps it in trackInfoView for onPrepareDialog, and its OK and cancel
		// clear showingTrackInfo.
		switch (id) {
			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				return dlg;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return (new AlertDialog.Builder(this))
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// mark as not showing
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// mark as not showing
								showingTrackInfo = false;
							}
						})
						.create();
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every show. For dialog 2, each section's heading, divider and text are shown with
	 * the stored value or hidden together when the value is empty. The title always shows, falling
	 * back to track_has_no_title. For dialog 3, it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Nothing is refilled when the dialog is not meant to be showing or its view has
				// not been inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				String text = "";
				TextView textView;

				// title, url in headline area, not a labeled control

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				// artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					text = trackInfoArtist;

					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					text = trackInfoAlbum;

					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					text = trackInfoYear;

					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					text = trackInfoShoutcast;

					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					text = trackInfoDescription;

					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is restored in a posted runnable so it runs after the text
						// has been laid out. It applies only when a description is shown.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;
			case 3:
				// Live streams are fetched only when their source differs from lastHtml, and
				// otherwise get empty stats at once. Assets are opened from the playlist folder,
				// so folder "music" with source "a.mp3" opens "music/a.mp3". Other tracks are read
				// remotely. A null pendingItem posts the error task instead.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.media.isLive()) {
						if (isNewHtml(item.source)) {
							pendingItem = item;

							StreamStatsCallback callback = new StreamStatsCallback(this, item);
							MetadataFetchTask task = new MetadataFetchTask(callback);

							pendingTask = task;
							task.execute(new String[] { item.source });
						} else {
							postTrackInfo(item, StreamStats.empty());
						}
					} else {
						// load asset or file here so we can parse metadata

						pendingItem = item;

						TrackInfoCallback callback = new TrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetLoadTask task = new AssetLoadTask(callback);

							pendingTask = task;

							AssetFileDescriptor afd = null;
							try {
								// if we have a folder, prepend it to the asset name
								String filename = item.source;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !("".equals(folder))) {
									filename = folder + "/" + filename;
								}

								afd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[] { afd });
								// The break leaves the switch once the asset task has started. The
								// catch drops the pending lookup and posts ShowTrackInfoTask
								// instead.
								break;
							} catch (IOException e) {
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.source});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat radio entries from the saved preferences each time the menu
	 * opens. Repeat values other than ONE_TRACK and ALL_TRACKS check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistMode mode = getSavedShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					item = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						item = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						item = submenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the sound types that setSoundWithPermission used as request codes. On a
	 * grant, the stored track index is set as that sound. The pending pair is cleared afterwards
	 * in every case, so a denial leaves nothing to finish.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// we can continue setting ringtone here
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// we can continue setting notification sound here
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// we can continue setting alarm sound here
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The keys mirror what onCreate restores. The info dialog's scroll offset is captured only
	 * while that dialog is showing, and otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks that the screen is being recreated for a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player service with a START intent unless a bind is already bound or in progress,
	 * and binds the cache service. It registers the four local receivers once each, and the null
	 * checks keep repeated starts from registering them twice. It then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.dev.app.hala.turq.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}
		// register for local service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.hala.turq.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.hala.turq.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.hala.turq.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.hala.turq.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.hala.turq.Audio467075.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// refresh UI
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding it. It cancels the
	 * sync task, unbinds both services and unregisters every receiver, then drops the cached title
	 * view and seek bar and hides the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// don't save the playlist while the manager is busy with it
		if (playlistExpandable && !Audio467075_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds if bound or still binding. Cached views are dropped so the next onStart finds
		// fresh ones.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Stores the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any track info lookup still running and drops the service reference before the base
	 * class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * -1 means the swatch gave no toolbar color, so the control bar background is left unchanged.
	 * contrastColor becomes the accent, and a -1 there falls back to the toolbar theme in
	 * applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(contrastColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
