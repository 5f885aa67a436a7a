/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, seek bar, shuffle
 * and repeat) and drives playback through a bound AudioService, while a bound AudioCacheService
 * tracks downloads. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio467072_PlaylistManager service, whose local
 * broadcasts deliver the result to PlaylistManagerReceiver. That receiver installs the playlist,
 * hands it to the player service and redraws the list. Services are bound and receivers registered
 * in onStart and released in onStop, so the service fields are only non-null between those calls.
 * Row context menus open track info dialogs, manage downloads or set a ringtone after a chain of
 * permission checks, and the shuffle and repeat modes persist in shared preferences.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control bar buttons and also the row click and
 * row menu listener of the PlaylistAdapter, which is why refreshList passes this three times to
 * the adapter.
 */
public class Audio467072
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One resolver is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * -1 means the label is not resolved yet; onCreate fills it from AudioLabels.getLabelId, and
     * the share actions use it to build fallback text when no track text exists.
     */
    int labelId = -1;
    /**
     * Together with pendingTrackIndex this keeps a ringtone request alive across the permission
     * dialogs, the system settings screen and the permission callback. -1 in both means nothing is
     * pending, and every path that ends a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the visible text instead of queueing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyTheme; primaryColor tints the active controls and text,
     * secondaryColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = 0xDfffffff;
    private int secondaryColor = 0xDfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both so it never binds twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Taken from the binder in onServiceConnected; it is cleared in onDestroy, so most uses guard
     * against null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * cacheBound and audioCacheService are set by cacheConnection; many context menu actions fall
     * back to starting AudioCacheService with an intent when this field is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The task from the latest startCacheSync call; onStop cancels the one held here.
     */
    private Audio467072.PlaylistCacheTask cacheTask;

    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields are the contents of the track info dialog; onSaveInstanceState writes each one
     * and onCreate reads it back, so the dialog can be rebuilt with the same text after a
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched for progress dialog 3. It is non-null only while a
     * lookup is under way and is saved as "GettingTrackInfo", which makes onCreate force a fresh
     * playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; it is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * hasNewHtml compares a track source against this value; volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True while dialog 2 should be on screen; its OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    // Options menu
    private MenuItem refreshMenuItem;

    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager
     * (load, expand, save) rather than be built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; saved as "StartProgressWhenActionReady".
     */
    private boolean progressStarted;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next refreshList or service connection that finds both playlist and service
     * starts track 0, unless an autoPlayTrack is pending.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors audioCacheService while the cache service is bound and is cleared on disconnect.
     */
    private AudioCacheListener pendingLoad;
    /**
     * The header colour from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is compared with the no_track string to decide
     * whether the title may be overwritten, and it is saved as "StatusText".
     */
    private String statusText;

    /**
     * These views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on every blinker tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread; dialog work from lookup callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * A track index to start once both the playlist and the player service are available; -1 means
     * none. It comes from the launch intent's "AutoPlayTrack" extra or from saved state, and
     * whichever of onServiceConnected or refreshList finds both ready consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. It syncs the service with this screen's playlist, then starts
     * any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service object; the result
            // is checked for null below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar, times and title reflect the service
            // before any playlist is swapped.
            updatePlayerUi();
            if (audioService != null) {
                // A service that is paused on this same playlist makes the current time blink,
                // matching what the Paused broadcast does.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (Audio467072.this.blinker != null) {
                            Audio467072.this.blinker.start();
                        }
                    }
                }
            }
            if (Audio467072.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // from position 0 without resuming an earlier position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio467072.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance so the current index and player state are shared, and the
                    // adapter is pointed at it. A different playlist on the service is left
                    // untouched.
                    if (Audio467072.this.playlist.isSameAs(servicePlaylist)) {
                        Audio467072.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio467072.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending launch track wins over refreshPending; both are cleared so neither
                // fires again later. With neither pending, nothing is played.
                if (Audio467072.this.autoPlayTrack >= 0) {
                    Audio467072.this.playTrack(Audio467072.this.autoPlayTrack);
                    Audio467072.this.autoPlayTrack = -1;
                    Audio467072.this.refreshPending = false;
                } else {
                    if (!Audio467072.this.refreshPending) {
                    } else {
                        Audio467072.this.playTrack(0);
                        Audio467072.this.refreshPending = false;
                    }
                }
            }
            // Indicators are redrawn from the stored modes, since the service may have changed the
            // playlist object they describe.
            Audio467072.this.updateShuffleIndicator(Audio467072.this.getShuffleMode());
            Audio467072.this.updateRepeatIndicator(Audio467072.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Connection to AudioCacheService; it exposes the service to the context menu and to
            // PlaylistCacheTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            pendingLoad = audioCacheService;
            // The service is given the shared cache file name and this screen's own cache file
            // name; then a sync pass starts, because PlaylistCacheTask does nothing while the
            // cache service is unbound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio467072_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a disconnect, menu actions fall back to starting the cache service with
            // intents.
            cacheBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Each tick toggles the current time between visible and invisible, so the time blinks while
     * playback is paused; stopBlinking stops the timer and leaves the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio467072.this.currentTimeView != null) {
                if (Audio467072.this.blinkVisible) {
                    Audio467072.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio467072.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio467072.this.blinkVisible = !Audio467072.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service, then reschedules itself every 1000
     * ms only while the service is playing, so the loop ends by itself after a pause or stop.
     * updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio467072.this.audioService == null) {
            } else {
                if (Audio467072.this.seekBar == null) {

                } else {
                    int position = Audio467072.this.audioService.getPosition();
                    // -1 means the service has no position yet; the time then reads "0:00".
                    if (position != -1) {
                        Audio467072.this.seekBar.setProgress(position);
                        Audio467072.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio467072.this.seekBar.setProgress(position);
                        Audio467072.this.setCurrentTime("0:00");
                    }
                    if (Audio467072.this.audioService.isPlaying()) {
                        Audio467072.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track as "title (album, artist, year) source", leaving out empty
     * parts and their separators, then formats it into the listening_to string. For example title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". Without a title
     * only the source is used; with neither, an empty string is formatted.
     */
    private String nowPlayingText(AudioItem currentItem) {
        String result = "";
        if (currentItem != null) {
            String trackTitle = currentItem.title;
            String trackAlbum;
            String trackArtist;
            String trackYear;
            String separator;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackAlbum = currentItem.album;
                trackArtist = currentItem.artist;
                trackYear = currentItem.year;
                boolean hasAlbum = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                // The parentheses appear only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasArtist) {
                            separator = ", ";
                            trackTitle = trackTitle + separator + trackArtist;
                        }
                        if (hasYear) {
                            separator = ", ";
                            trackTitle = trackTitle + separator + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasYear) {
                            separator = ", ";
                            trackTitle = trackTitle + separator + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                // The source is appended only when the item reports hasUrl, separated by one
                // space.
                if (currentItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + currentItem.source;
                }
                result = trackTitle;
            } else {
                String url = currentItem.source;
                if (url != null && url.length() > 0) {
                    result = currentItem.source;
                }
            }
        }
        return getString(com.dev.app.hala.turq.R.string.listening_to, new Object[]{result});
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. type is the menu type 1 to 3 and titleIndex the playlist position; both are stored
     * first because the grant arrives later in onRequestPermissionsResult, where the type is used
     * as the request code.
     */
    private void setRingtoneWithPermission(int type, int titleIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = titleIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the user confirms first; OK then asks for the
            // permission, while Cancel, another button or cancelling the dialog drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.dev.app.hala.turq.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio467072.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested at once, and this method returns;
            // onRequestPermissionsResult carries the request on.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu types 1, 2 and 3 map to the RingtoneManager types. Passing 3 straight on to
        // setRingtone would reach getTypeName's default and throw IllegalArgumentException.
        switch (type) {
            case 1:
                setRingtone(titleIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(titleIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(titleIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
        }
        // Reached only with the permission already granted, so the request is complete and the
        // pending values are cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio467072_playlist.json", passing maxAgeMillis
     * as its maximum age extra. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dev.app.hala.turq.Audio467072.PlaylistManager.action.LOAD", null, this, Audio467072_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467072_playlist.json");
        loadIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the fields of track info dialog 2 from the item and its stream stats, then swaps
     * progress dialog 3 for dialog 2. The lookup state is cleared at once, and the dialog work is
     * posted to the handler so it runs on the activity's thread even when the caller is a
     * background callback.
     */
    void showTrackInfo(AudioItem item, StreamStats stats) {
        pendingTrackItem = null;
        trackInfoLoader = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio467072.this.removeDialog(3);
                    String shoutcast = "";
                    // StreamStats.empty() is compared by identity; that shared value means there
                    // are no stream statistics.
                    if (stats == null || stats == StreamStats.empty()) {
                        // Without stats only the item title is shown and the stream section stays
                        // empty, so onPrepareDialog hides it.
                        Audio467072.this.trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is placed two line breaks under the item title,
                        // e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                        Audio467072.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, with
                        // separators between them but none after the last.
                        shoutcast = Audio467072.this.getString(stats.status != 0 ? com.dev.app.hala.turq.R.string.metadata_status_online : com.dev.app.hala.turq.R.string.metadata_status_offline) + separator;
                        shoutcast += Audio467072.this.getString(com.dev.app.hala.turq.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + separator;
                        shoutcast += Audio467072.this.getString(com.dev.app.hala.turq.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) + separator;
                        shoutcast += Audio467072.this.getString(com.dev.app.hala.turq.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) + separator;
                        shoutcast += Audio467072.this.getString(com.dev.app.hala.turq.R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
                    }
                    Audio467072.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections
                    // in this path; the description comes from the item.
                    Audio467072.this.trackInfoArtist = "";
                    Audio467072.this.trackInfoAlbum = "";
                    Audio467072.this.trackInfoYear = "";
                    Audio467072.this.trackInfoDescription = item.description;
                    // A new dialog opens at the top, and showingTrackInfo lets onPrepareDialog
                    // fill dialog 2.
                    Audio467072.this.trackInfoScrollY = 0;
                    Audio467072.this.showingTrackInfo = true;
                    Audio467072.this.showDialog(2);
                    Audio467072.this.hasNewHtml(item.source);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour, SHUFFLE keeps the current icon in
     * the primary colour, and any other mode falls back to the secondary look.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        int color;
        ImageButton button = (ImageButton) findViewById(com.dev.app.hala.turq.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.dev.app.hala.turq.R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.dev.app.hala.turq.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, redraws the
     * indicator, stores the mode under "PLAYLIST_MODE" in getPrefs, and shows the message if one
     * is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // When both references are one instance, or already share an order, the service's
                // playlist is not shuffled a second time, which would desynchronise the order
                // shown in the list from the order played.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called straight after reads the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the repeat icon in the primary colour; other values fall back
     * to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView indicator = (ImageView) findViewById(com.dev.app.hala.turq.R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(com.dev.app.hala.turq.R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(com.dev.app.hala.turq.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(com.dev.app.hala.turq.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, com.dev.app.hala.turq.R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.dev.app.hala.turq.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this screen's playlist, redraws the indicator
     * and stores the mode under "REPEAT_MODE" so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(java.lang.String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when showInProgress is true and the
     * service is on this playlist, play otherwise. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean showInProgress) {
        boolean showPause = showInProgress && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dev.app.hala.turq.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dev.app.hala.turq.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when html is non-null and differs from lastHtml; with lastHtml null any non-null source
     * counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /** The lookup has ended, so the finished task and its item are dropped. */
    void onTrackInfoWaitFinished() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /** New track info is shown from the top of the dialog. */
    void onTrackInfoChanged() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills dialog 2 from the fields, so nothing is needed before it is shown. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Empty or null messages are ignored; the toast object is created once with empty text and
     * then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow this app to modify system settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes the stored request; any
     * other answer clears it.
     */
    private void requestWriteSettingsPermission(int type, int titleIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = titleIndex;
        showConfirmDialog(getString(com.dev.app.hala.turq.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.hala.turq"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the total duration text, finding and caching the view on first use.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.dev.app.hala.turq.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Derives the control colours and applies them. -1 means the primary colour is taken from the
     * toolbar theme's active colour, keeping the previous value when that attribute is missing.
     * The secondary colour is the theme's inactive variant of the primary one, or the primary
     * itself without a theme. onCreate calls this with -1 and onToolbarSwatchReady with the swatch
     * colour.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeAttributes.resolveResourceId(this, com.dev.app.hala.turq.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttributes.getActiveColor(ThemeAttributes.wrapTheme(this, themeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeAttributes.resolveResourceId(this, com.dev.app.hala.turq.R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrapTheme(this, themeId), this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(com.dev.app.hala.turq.R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.dev.app.hala.turq.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.dev.app.hala.turq.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(com.dev.app.hala.turq.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(com.dev.app.hala.turq.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(com.dev.app.hala.turq.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(com.dev.app.hala.turq.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(com.dev.app.hala.turq.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.dev.app.hala.turq.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService. Checks run in order: external storage mounted,
     * a playlist, a valid index and item, not a live stream, and phone service for a ringtone.
     * Each failed check shows its own toast; unmounted storage falls through to the final toast.
     * The service's RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int titleIndex, int type) {
        AudioItem audioItem = null;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(titleIndex)) {
                    audioItem = playlist.getItem(titleIndex);
                }
                if (audioItem != null) {
                    if (audioItem.media.isLive())
                    {
                        Toast.makeText(this, getString(com.dev.app.hala.turq.R.string.unable_to_set_live_stream, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // Without phone service only the ringtone is refused;
                        // notification and alarm sounds are still allowed.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.dev.app.hala.turq.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder travels with the item so that a track stored as an
                        // asset can be located under that folder.
                        intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, com.dev.app.hala.turq.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, com.dev.app.hala.turq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(com.dev.app.hala.turq.R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the current position text, finding and caching the view on first use.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.dev.app.hala.turq.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * This accepts only the three RingtoneManager types, the values produced by the mappings in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.dev.app.hala.turq.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.dev.app.hala.turq.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.dev.app.hala.turq.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons and the
     * saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.dev.app.hala.turq.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, then starts the refresh animation. A PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops the animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.hala.turq.Audio467072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467072_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The key and the id match the ones onCreate uses for a directly built playlist, so
        // playlists from either path carry the same identity.
        expander.key = "Audio467072/playlist_895165_532887_467072";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The skeleton is published through the manager's static current playlist before the
        // service starts, so the service can read the key and modes from it.
        Audio467072_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID", com.dev.app.hala.turq.R.array.Audio467072_track_files);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID", com.dev.app.hala.turq.R.array.Audio467072_track_titles);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dev.app.hala.turq.R.array.Audio467072_track_descriptions);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dev.app.hala.turq.R.array.Audio467072_track_types);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467072_playlist.json");
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist, creating the adapter on the first call and swapping
     * its playlist afterwards, then starts a cache sync and restores the scroll position saved by
     * savePlaybackState. Last, it may start a pending track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dev.app.hala.turq.R.layout.audio_list_row_audio467072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a service, any pending track waits for onServiceConnected.
        if (playlist == null || audioService == null) {
        } else if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // This reads as isStopped() || (isPaused() && !samePlaylist). A stopped service, or one
            // paused on another playlist, is switched over; a pause on this same playlist is kept.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            // The launch track is consumed even when playback was not started, so a playing or
            // paused service on this playlist is never interrupted later by a stale request.
            autoPlayTrack = -1;
            refreshPending = false;
        } else {
            if (!refreshPending) {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity's getPreferences file; it holds the
     * shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.hala.turq.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default. valueOf never returns null (it throws on an unknown
     * name), so the fallbacks below run only when getPrefs yields null: the playlist's mode, then
     * the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as default and as last
     * fallback.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the scroll position, the playlist's player state and its current index in the
     * activity's own preferences; onPause calls it, and so does the refresh action before the
     * playlist is rebuilt.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {

        } else {
            // NO_POSITION, meaning no item is fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // getPreferences gives this activity's private file. The shuffle and repeat modes live
            // in the separate file returned by getPrefs().
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same one (isSameAs).
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * With the menu item present, its action view becomes the progress layout and progressStarted
     * is false. Without it, progressStarted is set to true, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean endProgressLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.dev.app.hala.turq.R.layout.refresh_progress);
            endProgressLater = false;
        } else {
            endProgressLater = true;
        }
        progressStarted = endProgressLater;
    }

    /**
     * Clears the progress view and any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * on this playlist the controls are live; otherwise everything is reset to the idle look and
     * the rows are redrawn.
     */
    private void updatePlayerUi() {
        int posn;
        String s;
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        this.seekBar = (SeekBar) findViewById(com.dev.app.hala.turq.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced by the service's text only when no title view is
                    // cached yet, nothing is recorded, or the no_track text is showing; playTrack
                    // clears trackTitleView to force this.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(com.dev.app.hala.turq.R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    posn = this.audioService.getPosition();
                    if (posn != -1) {
                        this.seekBar.setProgress(posn);
                        s = TimeFormat.format(posn);
                    } else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    posn = this.audioService.getDuration();
                    // -1 means the duration is unknown, shown as "0:00".
                    if (posn != -1) {
                        s = TimeFormat.format(posn);
                    } else {
                        s = "0:00";
                    }
                    setTotalTime(s);
                    // The progress loop starts only while playing; progressUpdater reschedules
                    // itself until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on each call. A user drag seeks only while this
                // playlist is the one playing, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.dev.app.hala.turq.R.string.no_track));
            stopBlinking();
            // The rows are redrawn so none still shows a playing state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** The task syncs the rows' cache entries once the cache service is bound; onStop cancels it. */
    private void startCacheSync() {
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        // The activity reference is set before execute because doInBackground reads the playlist
        // and services through it.
        cacheTask.execute();
    }

    /**
     * Publishes the playlist through the manager's static field before starting the SAVE action,
     * so the service writes this exact object to "Audio467072_playlist.json".
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.hala.turq.Audio467072.PlaylistManager.action.SAVE", null, this, Audio467072_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467072_playlist.json");
        Audio467072_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the time view has been found; the view is left visible so a blink never
     * ends hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist equals this screen's old one, the index search is
                // skipped. When it does not, and it is also not the same playlist as the new one,
                // the method returns without handing anything over, so playback of another
                // playlist is left alone.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentItem = current.getCurrentIndex();
                    // The service playlist's own index is trusted only if it points at the item
                    // actually playing; otherwise the playing item is searched in the new playlist
                    // by identity, then by source.
                    if (currentItem == -1 || !AudioItem.areSame(current.getItem(currentItem), audioService.getCurrentItem())) {
                        AudioItem currentAudioService = audioService.getCurrentItem();
                        if (currentAudioService != null) {
                            currentItem = newPlaylist.indexOf(currentAudioService);
                            if (currentItem == -1) {
                                currentItem = newPlaylist.indexOfUrl(currentAudioService.source);
                            }
                        } else {
                            currentItem = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentItem)) {
                        newPlaylist.setCurrentIndex(currentItem);
                    }
                }
                // The new playlist takes over the service's player state, so the rows show what is
                // really happening.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Selects index in the playlist and, when the adapter has an item there and the service
     * exists, gives the service the playlist and sends it the play action with TRACK_INDEX.
     * Clearing trackTitleView makes updatePlayerUi replace the title with the service's now
     * playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When the service is not bound yet, the UI update is left to onServiceConnected, as
            // the comment below explains.
            if (!serviceBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent, with
                // Context.BIND_AUTO_CREATE. updatePlayerUi is then left to onServiceConnected.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ids used here (1 to 4, 6 and 11 to 19) select the handler in
        // onContextItemSelected, and the item id carries the position. The ringtone entry also
        // requires phone service.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_track_info);
                    // Without the cache service the cache state is unknown, so only downloading
                    // and playing are offered.
                    boolean downloadable = item.isDownloadable() && !item.media.isLive();
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : null;
                    boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
                    // Download entries appear only for a downloadable, non-live track that is
                    // neither cached nor queued or downloading.
                    if (downloadable && (cacheItem == null || !cacheItem.cached && !downloading)) {
                        menu.add(11, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(13, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_cancel_download);
                    }
                    menu.add(14, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_play);
                    // Resume, pause, stop, restart and delete need a cache record; pause, resume
                    // and stop also need this row to be the service's current track on this
                    // playlist.
                    if (cacheItem != null) {
                        boolean playingThis = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis && audioService.isPaused()) {
                            menu.add(15, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_resume);
                        }
                        if (playingThis && audioService.isPlaying()) {
                            menu.add(16, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_pause);
                        }
                        if (playingThis) {
                            menu.add(17, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_stop);
                        }
                        menu.add(18, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_restart);
                        if (cacheItem.cached) {
                            menu.add(19, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_delete_download);
                        }
                    }
                } else {
                    menu.setHeaderTitle(com.dev.app.hala.turq.R.string.audio_context_menu_title);
                }
                // The ringtone, notification, alarm and share entries are added even when the item
                // is null, as long as the position is valid and the matching flag is set.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, com.dev.app.hala.turq.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.dev.app.hala.turq.R.string.Audio467072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public java.lang.String[] getParentClassNamesArray() {
        // The parent screen class names come from the activity_000_classes array.
        return getResources().getStringArray(com.dev.app.hala.turq.R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        // The shared resolver decides reachability for the "material" style.
        return parentResolver.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the system write-settings screen. If the permission is now
     * granted, the stored ringtone request continues and setRingtoneWithPermission clears it;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as start intents. Previous
     * and next go to the service when it plays this playlist, and otherwise only move the
     * selection locally. The indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.dev.app.hala.turq.R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this screen's playlist to the service, starting at the
                    // playlist's current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    play.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    play.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.dev.app.hala.turq.R.id.pause) {
                if (this.audioService != null) {
                    Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pause);
                }
            } else if (id == com.dev.app.hala.turq.R.id.stop) {
                if (this.audioService != null) {
                    Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stop);
                }
            } else if (id == com.dev.app.hala.turq.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without playback the selection moves in the list only, and the rows are
                    // redrawn to show it.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, com.dev.app.hala.turq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.dev.app.hala.turq.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.dev.app.hala.turq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.dev.app.hala.turq.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.dev.app.hala.turq.R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.dev.app.hala.turq.R.string.audio_shuffle_is_off));
            } else if (id == com.dev.app.hala.turq.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dev.app.hala.turq.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dev.app.hala.turq.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dev.app.hala.turq.R.string.repeat_is_off));
                        return;
                    default:

                }
            }
        }
    }

    /**
     * The menu item's id is the row position and its group the action, as set in
     * onCreateItemContextMenu. An id of -1 belongs to another menu and goes to the superclass, and
     * so does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int titleIndex = item.getItemId();
        if (titleIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent share;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // The write-settings permission is settled first; the storage permission is
                    // checked afterwards inside setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, titleIndex);
                    } else {
                        requestWriteSettingsPermission(1, titleIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, titleIndex);
                    } else {
                        requestWriteSettingsPermission(2, titleIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, titleIndex);
                    } else {
                        requestWriteSettingsPermission(3, titleIndex);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(titleIndex);
                        if (audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // The fallback share text uses the label that labelId names.
                                text = getString(com.dev.app.hala.turq.R.string.listening_to, new Object[]{AudioLabels.getLabel(this, labelId)});
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", text);
                            startActivity(share);
                            break;
                        }
                        Toast.makeText(this, com.dev.app.hala.turq.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }

                    Toast.makeText(this, com.dev.app.hala.turq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(titleIndex);
                    if (trackItem != null) {
                        trackItem.media.isLive();
                        // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
                        // pendingTrackItem.
                        this.pendingTrackItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download and play: a PendingIntent for the player's PLAY action, carrying the index,
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
            // playlist, is given to the cache service with the download request as its autoplay
            // intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(titleIndex);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        if (!trackItem.media.isLive()) {
                            // Distinct request codes from IdGenerator keep PendingIntents for
                            // different downloads from matching each other; with flags 0 a
                            // matching PendingIntent would be reused with its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = trackItem.title;

                            Intent play = new Intent("com.dev.app.hala.turq.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", titleIndex);
                            play.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                play.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID", playlist.id);
                            }
                            play.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_MANAGER_PREFIX", Audio467072_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                play.putExtra("com.dev.app.hala.turq.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistPlayIntent = Audio467072_PlaylistManager.createLoadIntent(this, "Audio467072_playlist.json");
                            play.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistPlayIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, play, 0);
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent, which also starts the
                                // service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(trackItem.source, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", trackItem.source);
                                    cacheIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.dev.app.hala.turq.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(titleIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.media.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(trackItem.source);
                        } else {
                            share = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            share.putExtra("com.dev.app.hala.turq.extra.FROM_URI", trackItem.source);
                            share.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
                            startService(share);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem trackItem = this.playlist.getItem(titleIndex);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.source);
                    }
                }
                break;
            case 14:
            // Play and resume both restart the track through playTrack.
            case 15:
                this.playTrack(titleIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when this row is the current track of the playlist the
                // service is playing.
                if (this.audioService != null && this.playlist != null) {
                    boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(titleIndex);
                    if (playingThis) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        share = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(share);
                        return true;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(titleIndex);
                    if (playingThis) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);

                        share = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(share);
                        return true;
                    }
                }
                break;
            // Restart seeks the current track to 0 when it is playing here; in every case with a
            // cache service the saved progress for the row is reset to 0 and the rows are redrawn.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(titleIndex);
                    if (playingThis) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getItemKey(titleIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getItemKey(titleIndex), 0);
                        playingThis = true;
                    } else {
                        playingThis = false;
                    }
                    if (playingThis) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file for the row, through the bound service or with a DELETE
                // intent.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(titleIndex);
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedItem(trackItem.source);
                        } else {
                            Intent deleteIntent = new Intent("com.dev.app.hala.turq.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", trackItem.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the control bar and list, restores saved state, then either builds the playlist
     * directly from resources or asks the playlist manager for it, and finally applies the theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isErrorResponse = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.dev.app.hala.turq.R.string.Audio467072_activity_title);
        // The music controls are inflated from a ViewStub; the stub is hidden when inflation
        // yields nothing.
        ViewStub stub = (ViewStub) this.findViewById(com.dev.app.hala.turq.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.dev.app.hala.turq.R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.dev.app.hala.turq.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.dev.app.hala.turq.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)this.findViewById(com.dev.app.hala.turq.R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(com.dev.app.hala.turq.R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(com.dev.app.hala.turq.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) this.findViewById(com.dev.app.hala.turq.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list rows do not change the RecyclerView's size, and a vertical LinearLayoutManager
        // is used; refreshList and savePlaybackState use this manager for scrolling.
        this.recyclerView = (RecyclerView) this.findViewById(com.dev.app.hala.turq.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelId == -1) {
            this.labelId = AudioLabels.getLabelId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress forces a fresh playlist load (maximum age 0) below.
            if (this.pendingTrackItem != null) {
                isErrorResponse = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        Intent intent = this.getIntent();
        // A recreated screen takes a launch track still pending from its saved state instead.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // refreshPending is cleared so a recreation never starts track 0 by itself.
        this.refreshPending = false;
        // When the manager is already loading or expanding, this screen only waits for its
        // broadcast, showing the refresh animation while an expand runs.
        if (!Audio467072_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.dev.app.hala.turq.R.array.Audio467072_track_types, com.dev.app.hala.turq.R.array.Audio467072_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                isErrorResponse = this.showingTrackInfo || isErrorResponse;
                // The maximum age is 0 when track info was showing or being fetched, and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
                loadPlaylist(isErrorResponse ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {

                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored modes, then shown through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467072/playlist_895165_532887_467072";
                expander = expander.withResources(this, com.dev.app.hala.turq.R.array.Audio467072_track_files, com.dev.app.hala.turq.R.array.Audio467072_track_titles, com.dev.app.hala.turq.R.array.Audio467072_track_descriptions, com.dev.app.hala.turq.R.array.Audio467072_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playlistMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();

            }
        } else {
            // After a recreation the saved expandable and refresh flags are kept; on a first
            // launch they are computed from the resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.dev.app.hala.turq.R.array.Audio467072_track_types, com.dev.app.hala.turq.R.array.Audio467072_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio467072_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.dev.app.hala.turq.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyTheme take the primary colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Builds dialog 2, the track info dialog over the inflated audio_track_info layout, and dialog
     * 3, an indeterminate progress dialog shown while info is fetched. Cancelling dialog 3 cancels
     * the task and removes the dialog, so the next showDialog(3) creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog prepareDialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.dev.app.hala.turq.R.layout.audio_track_info, null);
                prepareDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio467072.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio467072.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.dev.app.hala.turq.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio467072.this.trackInfoLoader != null){
                            Audio467072.this.trackInfoLoader.cancel(true);
                            Audio467072.this.trackInfoLoader = null;
                            Audio467072.this.pendingTrackItem = null;
                            Audio467072.this.removeDialog(3);
                        }
                    }
                });
                prepareDialog = progressDialog;
                break;
            default:
                prepareDialog = super.onCreateDialog(id);
                break;
        }
        return prepareDialog;
    }

    /**
     * Keeps the share action always visible when shareActionVisible is set, or removes it. The
     * refresh item stays only when needRefreshAction is set, and a deferred refresh animation
     * starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.dev.app.hala.turq.R.menu.audio_list_options_menu, menu);
        MenuItem itemShare = null;
        if (this.shareActionVisible) {
            itemShare = menu.findItem(com.dev.app.hala.turq.R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setIcon(com.dev.app.hala.turq.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.dev.app.hala.turq.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.dev.app.hala.turq.R.id.refresh);
            if (this.progressStarted) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.dev.app.hala.turq.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the superclass reports its delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.dev.app.hala.turq.R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * result true consumes the item. The paths that leave result false, including unknown ids,
     * also pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case com.dev.app.hala.turq.R.id.goto_current_track:
                Toast.makeText(this, com.dev.app.hala.turq.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.dev.app.hala.turq.R.id.repeat_mode_all:
                // Repeat mode items work only with a playlist; without one they go to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                result = false;
                break;
            case com.dev.app.hala.turq.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                result = false;
                break;
            case com.dev.app.hala.turq.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                result = false;
                break;
            case com.dev.app.hala.turq.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case com.dev.app.hala.turq.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;

            // The scroll position is saved first, because expanding replaces the playlist and
            // refreshList then restores the position.
            case com.dev.app.hala.turq.R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case com.dev.app.hala.turq.R.id.stop:
                if (this.audioService != null) {
                    Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stop);
                    break;
                }
                break;
            // The share text prefers the service's now playing text plus the current item's
            // source, then the playlist's current item through nowPlayingText, and finally a
            // listening_to line with the screen label.
            case com.dev.app.hala.turq.R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.dev.app.hala.turq.R.string.no_track))) {
                        nowPlaying = this.getString(com.dev.app.hala.turq.R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.source;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(com.dev.app.hala.turq.R.string.listening_to, new Object[]{AudioLabels.getLabel(this, this.labelId)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                break;
            default:
                result = false;
                break;
        }
        return result ? true : super.onOptionsItemSelected(item) ;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved whenever the screen leaves the
        // foreground.
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the stored track info fields, hiding each heading, rule and text
     * whose value is empty. For dialog 3 the info lookup starts: a live stream fetches stream
     * stats, an asset item reads its file, and any other item uses a remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            String title;
            TextView tv = (TextView) this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.title_text);
            if (tv != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    title = getString(com.dev.app.hala.turq.R.string.track_has_no_title);
                } else {
                    title = this.trackInfoTitle;
                }
                tv.setText(title);
            }
            View artistHeadingView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.artist_heading);
            View artistLineView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.artist_line);
            tv = (TextView) this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.album_line);
            tv = (TextView) this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.year_line);
            tv = (TextView) this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.shoutcast_line);
            tv = (TextView) this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.description_heading);
            View descriptionLineView = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.description_line);
            tv = (TextView) this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description has been laid out;
                    // otherwise the saved offset could be clipped.
                    final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, Audio467072.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
                return;
            }
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Without a pending item there is nothing to fetch, so an error task is posted to the
            // handler.
            AudioItem track = this.pendingTrackItem;
            if (track == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio467072_TrackInfoErrorTask(this));
                }
            } else if (track.media.isLive()) {
                // A live stream fetches metadata only when its source differs from lastHtml;
                // otherwise the dialog opens at once with empty stats.
                if (this.hasNewHtml(track.source)) {
                    this.pendingTrackItem = track;
                    Audio467072_StreamStatsCallback callback = new Audio467072_StreamStatsCallback(this, track);
                    MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                    this.trackInfoLoader = fetchTask;
                    fetchTask.execute(new String[]{track.source});
                    return;
                }
                this.showTrackInfo(track, StreamStats.empty());
            } else {
                this.pendingTrackItem = track;
                Audio467072_TrackInfoCallback callback = new Audio467072_TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(callback);
                    this.trackInfoLoader = assetTask;
                    try {
                        String asset = track.source;
                        // Local assets are opened under the playlist folder. For example, folder
                        // "tracks" and url "a.mp3" open "tracks/a.mp3", while a null or empty
                        // folder opens the url as is, as does a playlist still loading after a
                        // recreation.
                        String folder = this.playlist != null ? this.playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            asset = folder + "/" + asset;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(asset)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio467072_ShowTrackInfoTask(this, track));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are fetched from their source by
                // RemoteTrackInfoTask.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                this.trackInfoLoader = remoteTask;
                remoteTask.execute(new String[]{track.source});
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; OFF is checked for
     * any repeat mode other than ALL_TRACKS and ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.dev.app.hala.turq.R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.PlaylistMode mode = this.getShuffleMode();
                item = sub.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? com.dev.app.hala.turq.R.id.shuffle_mode_off : com.dev.app.hala.turq.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.dev.app.hala.turq.R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int resourceId = com.dev.app.hala.turq.R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        resourceId = com.dev.app.hala.turq.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resourceId = com.dev.app.hala.turq.R.id.repeat_mode_single;
                        break;
                }
                item = sub.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode here is the menu type (1 to 3) that setRingtoneWithPermission used as the
        // permission request code. It is mapped to the RingtoneManager type the same way, and
        // pendingTrackIndex holds the playlist index.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than 1 to 3 belong to the superclass; the pending ringtone values are
            // cleared in every case.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * On return to an expandable screen the ad state is reset and the manager's last status
     * decides what to do: EXPANDED expands again, SAVED loads the saved file with a one-day
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio467072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause clears the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so dialogs, titles, flags and a pending launch track
     * survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored offset is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(com.dev.app.hala.turq.R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player and cache services unless already bound or pending,
     * registers each local receiver once, then refreshes the controls. onStop undoes each of these
     * steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed; bindRequested
            // blocks a second bind until onStop.
            Intent intent = new Intent("com.dev.app.hala.turq.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations never pile up across restarts.
        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hala.turq.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed even before the service connects, which shows the idle state
        // until onServiceConnected runs.
        this.updatePlayerUi();
    }
    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters
     * every receiver and clears cached views and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (this.playlistExpandable && !Audio467072_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A connection is unbound even when onServiceConnected has not run yet, because
        // bindService with BIND_AUTO_CREATE registers it at once.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A header colour of -1 leaves the toolbar and control bar colours unchanged; the content
     * colour always goes to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int contentColor) {
        if (headerColor != -1) {
            this.toolbarColor = headerColor;
            LinearLayout layout = (LinearLayout) this.findViewById(com.dev.app.hala.turq.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base activity.
        this.setContentView(com.dev.app.hala.turq.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dev.app.hala.turq.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is installed with the
     * stored modes, synced to the service and shown. A playlist that could not be loaded is
     * expanded from resources, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean bothPlaylistsActive = true;
            if ("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // bothPlaylistsActive is false when there is no service, or when the service holds
                // a playlist other than this screen's current one; only then is the service left
                // alone below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio467072.this.playlist)) {
                    bothPlaylistsActive = false;
                }
                // The stored modes are read before the swap and applied to the new playlist, so
                // user choices win over whatever the loaded file held.
                Playlist.RepeatMode modeRepeat = Audio467072.this.getRepeatMode();
                Playlist.PlaylistMode modePlaylist = Audio467072.this.getShuffleMode();
                Playlist newPlaylist = Audio467072_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = modeRepeat;
                    playlist.playlistMode = modePlaylist;
                    syncServicePlaylist(playlist);
                    refreshList();
                    Audio467072.this.updateShuffleIndicator(Audio467072.this.getShuffleMode());
                    Audio467072.this.updateRepeatIndicator(Audio467072.this.getRepeatMode());
                    // A freshly loaded playlist is saved back; expanded playlists are not, since
                    // the expand request already asked the manager to save.
                    savePlaylist();
                    if (bothPlaylistsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this playlist makes the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, a new one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio467072.this.playlist)) {
                    bothPlaylistsActive = false;
                }
                Playlist.RepeatMode modeRepeat = Audio467072.this.getRepeatMode();
                Playlist.PlaylistMode modePlaylist = Audio467072.this.getShuffleMode();
                Playlist newPlaylist = Audio467072_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = modeRepeat;
                    playlist.playlistMode = modePlaylist;
                    syncServicePlaylist(playlist);
                    refreshList();
                    Audio467072.this.updateShuffleIndicator(Audio467072.this.getShuffleMode());
                    Audio467072.this.updateRepeatIndicator(Audio467072.this.getRepeatMode());
                    if (bothPlaylistsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.dev.app.hala.turq.Audio467072.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A change in the cache redraws the rows, which show whether a track is downloaded.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Follows the player service. Every broadcast is ignored while the service is not on this
     * playlist; otherwise state changes update buttons, title, blinking and rows, and position,
     * text and error broadcasts update their views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {

            }
            else if ("com.dev.app.hala.turq.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.hala.turq.extra.STATE");
                intent.getIntExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing resets the seek bar and time and shows the pause button, since a
                    // track is about to play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.dev.app.hala.turq.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When stopped, a real title is blanked, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(com.dev.app.hala.turq.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                }
                // Rows are redrawn after every state change so each shows the current playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hala.turq.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.dev.app.hala.turq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. A stopped service blanks new text while
                // a real title is shown, matching the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = getString(com.dev.app.hala.turq.R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(com.dev.app.hala.turq.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.dev.app.hala.turq.broadcast.TRACK_CHANGED".equals(action) && "com.dev.app.hala.turq.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache service's records with files on disk and with
     * playback state. It returns true when it changed any record, and onPostExecute then redraws
     * the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio467072 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Nothing is checked without both a playlist and a bound cache service; false is
            // returned then.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is disabled no file is looked up, so every record marked cached
                // loses its flag and every DOWNLOADED record returns to NONE.
                boolean convertIfNotFound = CacheSettings.isEnabled();
                boolean downloadWhenConnected = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentStreamItem;
                int index;
                String key;
                AudioItem audioItem;
                boolean isCurrentItem;
                boolean fileFound;
                CacheItem cacheItem;
                boolean local;
                CacheItem.CacheState state;
                if (activity.audioService != null) {
                    boolean noStreamItemSet = false;
                    // When another playlist is playing, the empty item is used as the current one
                    // so no row matches it.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentStreamItem = activity.audioService.getCurrentItem();
                    } else {
                        currentStreamItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            key = audioItem.source;
                            isCurrentItem = audioItem.matches(currentStreamItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                cacheItem = activity.audioCacheService.getItem(key);
                                // A record flagged as cached whose file is missing loses its flag;
                                // e.g. a localPath whose file was deleted leaves fileFound false.
                                if (cacheItem.cached) {
                                    fileFound = false;
                                    if (convertIfNotFound && activity.audioCacheService != null) {
                                        if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                            local = true;
                                        } else {
                                            local = false;
                                        }
                                        if (local) {
                                            fileFound = new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists();
                                        }
                                    }
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        noStreamItemSet = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state but not flagged is flagged when
                                    // its file exists and reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileFound = false;
                                        if (convertIfNotFound && activity.audioCacheService != null) {
                                            if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                                local = true;
                                            } else {
                                                local = false;
                                            }
                                            if (local) {
                                                fileFound = new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists();
                                            }
                                        }
                                        if (fileFound) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        noStreamItemSet = true;
                                    }
                                }
                                state = cacheItem.state;
                                // With automatic download on, a queued downloadable non-live item
                                // is sent for download.
                                if (downloadWhenConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.media.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    noStreamItemSet = true;
                                }
                            }

                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        noStreamItemSet = true;
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        noStreamItemSet = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    noStreamItemSet = true;
                                }
                            }
                        }
                    }
                    result = noStreamItemSet;
                } else {

                    // Without the player service only the file checks run; playback states are
                    // left as they are.
                    boolean noStreamItemSet = false;
                    int count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            key = audioItem.source;
                            if (activity.audioCacheService.hasItem(key)) {
                                boolean cacheFileFound;
                                cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    cacheFileFound = false;
                                    if (convertIfNotFound && activity.audioCacheService != null) {
                                        if (cacheItem.localPath == null || cacheItem.localPath.length() <= 0) {
                                            local = false;
                                        } else {
                                            local = true;
                                        }
                                        if (local) {
                                            cacheFileFound = new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists();
                                        }
                                    }
                                    if (!cacheFileFound) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        noStreamItemSet = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        cacheFileFound = false;
                                        if (convertIfNotFound && activity.audioCacheService != null) {
                                            if (cacheItem.localPath == null || cacheItem.localPath.length() <= 0) {
                                                local = false;
                                            } else {
                                                local = true;
                                            }
                                            if (local) {
                                                cacheFileFound = new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists();
                                            }
                                        }
                                        if (cacheFileFound) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        noStreamItemSet = true;
                                    }
                                }
                            }
                        }
                    }
                    result = noStreamItemSet;
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a completed pass that changed records and while the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            if (!isCancelled() && dataSetChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
