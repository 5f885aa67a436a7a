/*
 * Shows one playlist of audio tracks with player controls. It binds to AudioService for playback
 * and to AudioCacheService for downloads, and it updates the screen from local broadcasts sent by
 * those services and by the playlist manager service. The playlist is either built at once from
 * resource arrays or, when those arrays call for expanding, loaded from or expanded into a JSON
 * file by the manager service, which reports back through PlaylistManagerReceiver. The shared
 * `playlist` field is reconciled with the service's own playlist on connect and after every
 * manager result. onStart binds the services and registers the receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers.
 */
package com.dev.app.hala.turq;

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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter built in
 * refreshAdapter receives it twice: once as the row click listener and once as the row
 * context-menu listener.
 */
public class Audio467074 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemMenuListener
{
    /**
     * Dialog ids for showDialog. Id 3 is the progress dialog, and preparing it starts the metadata
     * lookup. Id 2 is the result dialog, which onPrepareDialog fills from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GET_TRACK_INFO_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It must
     * differ from the ringtone group ids, because those are also used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the per-track context menu. Each menu item's item id is the playlist position,
     * and its group id picks the action in onContextItemSelected. Groups 1 to 3 are also passed as
     * runtime-permission request codes, so onRequestPermissionsResult uses the same values to know
     * which sound type to set.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_FETCH_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_FETCH = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_IN_NOTIFICATION = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_CACHE = 18;
    private static final int CONTEXT_MENU_GROUP_UNCACHE = 19;

    /**
     * -1 means not resolved yet. onCreate fills it from AudioLabels, and the share paths use it
     * for the fallback label.
     */
    int labelId = -1;

    /**
     * Hold the ringtone action and the track that wait on a permission or settings grant, across
     * the dialog and the system screens. -1 in either field means nothing is pending. Every grant,
     * refusal or cancel path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    /**
     * Track index to start once both the service and the playlist are ready, taken from the launch
     * intent or from saved state. -1 means none. onServiceConnected or refreshAdapter uses it once
     * and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Static, so every instance of this screen shares one resolver. isParentReachable uses it.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    private static boolean defaultEnabled = true;

    /**
     * These start values only last until applyThemeColors runs. iconColor is replaced when the
     * toolbar theme resolves, and tintColor is then derived from iconColor.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBinding becomes true as soon as bindService is called, and serviceBound becomes true
     * when the connection arrives. Checking both keeps onStart from binding a second time while a
     * connection is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches decide which entries onCreateItemContextMenu adds. onContextItemSelected
     * checks them again before it acts, and shareActionEnabled decides whether the toolbar share
     * action stays in the menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True between the cache service connecting and onStop or a disconnect.
     */
    private boolean cacheBound;

    /**
     * The phase of the blinking current-time label. FlasherAnimationRunner flips it on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Null until onServiceConnected, and null again after onDestroy. Every use of it is guarded,
     * because broadcasts and clicks can arrive before the service connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The playlist this screen shows. It may be the same object the service plays, since
     * onServiceConnected adopts the service's instance when isSameAs matches.
     */
    private Playlist playlist;

    /**
     * The latest cache check started by startCacheSync. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered in onStart for the cache STATUS_CHANGE broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A change in the cache redraws the rows, which show whether a track is downloaded.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the player's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts, registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            // Without this check, playback of another playlist would drive these controls.
            if (! isPlaybackActive()) return;
            if ("com.dev.app.hala.turq.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.hala.turq.extra.STATE");
                intent.getIntExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                // Precondition: the extra holds the name of an AudioService.PlayerState constant.
                // valueOf throws for a missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Preparing shows the now-playing text, the pause button and a reset position.
                // Stopped resets the position and buttons and clears the title. Playing rebuilds
                // the whole panel through refreshPlaybackUi. Paused starts the blink timer, so the
                // current time flashes until stopBlinking runs.
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before it resets it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it does not already show the "No Track"
                        // text, so that text stays in place rather than being blanked.
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hala.turq.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is used both as the seek bar progress and as the formatted time,
                // so it must use the same units as getDuration, which refreshPlaybackUi sets as
                // the bar's maximum.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.dev.app.hala.turq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // a blank text falls back to "No Track"; a stopped player clears the title
                String title = intent.getStringExtra("com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.dev.app.hala.turq.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.dev.app.hala.turq.broadcast.ERROR".equals(action)) {
                // A player error replaces the track title until the next title update. A broadcast
                // without a message changes nothing.
                String message = intent.getStringExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests this screen sends to the playlist
     * manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced. It is true when the service has no
                // playlist or is playing the old one, in which case the service is switched to the
                // new list further down.
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // The stored repeat and shuffle modes are read first and then put on the new
                // playlist, so the user's choices win over whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio467074_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Before the new list is handed to the service, syncServicePlaylist carries
                    // the service's current track index and player state over to it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back through the manager at once, in the
                    // same file.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // If the player is paused on this list, blinking resumes, because
                    // refreshPlaybackUi stops it.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                // PLAYLIST_EXPANDED follows when that finishes.
                startPlaylistExpand();
            } else if ("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED. It does not save here because the EXPAND
                // request already asks the manager to save after expanding.
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio467074_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops even when no new playlist arrived.
                stopRefreshAnimation();
            } else if ("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable hides the statusText field. It holds a PlaylistStatus
                // constant name, and valueOf throws for any other name. Only an expanding error
                // affects the screen, by stopping the spinner.
                String statusText = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts. Both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here
            } else if ("com.dev.app.hala.turq.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheListener cacheServiceHandle;

    /**
     * Handles the player service binding. On connect it refreshes the controls, restores blinking
     * if paused, reconciles the two playlists and then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service reference comes through the binder's serviceRef. If its get() yields
            // null, audioService stays null and the guarded branches below are skipped.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // If the service has no list or an empty one, it is given this screen's list. If it
            // holds the same playlist, this screen adopts the service's instance and shows it in
            // the adapter, so the current index and state match playback. Any other list is left
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay runs here once both the playlist and the service exist. An explicit
                // autoPlayTrack wins over a pending load. Both flags are cleared afterwards, so
                // refreshAdapter does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrackAt(0);
                    playlistLoadPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. Once connected, the cache is pointed at its files and a
     * cache check starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheServiceHandle = audioCacheService;
            // switchFile is called with the shared cache file name first, and queueMergeAndDelete
            // is then called with this screen's own cache file name, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio467074_cache.dat");
            // CacheSyncTask does nothing without a cache service, so a sync is started again now
            // that one exists.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheServiceHandle is cleared, but audioCacheService keeps its reference, so code
            // that checks that field still sees the old service.
            cacheServiceHandle = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views cached on first lookup. onStop resets seekBar and trackTitleView so that later lookups
     * find the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The inflated body of the info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info shown in the dialog. onSaveInstanceState saves these fields and onCreate restores
     * them, so the dialog comes back with the same text after a recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up, and the running lookup task. Both are non-null only
     * while the progress dialog is working.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The source of the last live stream whose stats lookup returned null. isNewHtml checks it so
     * that stream is not queried again. It is volatile so a write from a task callback is seen on
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * Each tick of the timer runs FlasherAnimationRunner, which toggles the current-time label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new FlasherAnimationRunner());
    /**
     * True when the resource arrays must be expanded by the manager service rather than built
     * directly. It is restored after a recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and after each use. When true, refreshAdapter and onServiceConnected
     * start track 0 if no autoPlayTrack is set.
     */
    private boolean playlistLoadPending;
    private boolean retainingConfig;
    /**
     * The text last given to setTrackTitle. It is saved in the instance state and compared with
     * the "No Track" string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops once it does not.
     * A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Acts on a ringtone menu choice once storage access is settled. If permission is already
     * granted, it sets the sound now and clears the pending fields. If a rationale is due, it asks
     * first. Otherwise it requests the permission directly, with the menu group as the request
     * code. Example: choosing alarm sound on track 4 without permission stores 3 and 4, and a
     * later grant in onRequestPermissionsResult calls setRingtone(4, TYPE_ALARM).
     */
    private void handleStoragePermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingRequestCode is used as the request code,
                                    // which is the same group id that handleStoragePermission was
                                    // given.
                                    ActivityCompat.requestPermissions(Audio467074.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
    }

    /**
     * ageMillis is passed on as the manager's maximum age. Callers use
     * DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylist(long ageMillis)
    {
        // Asks the manager to load the saved JSON playlist if it is no older than ageMillis. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent serviceIntent = new Intent("com.dev.app.hala.turq.Audio467074.PlaylistManager.action.LOAD", null, this,
                Audio467074_PlaylistManager.class);
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467074_playlist.json");
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(serviceIntent);
    }

    /**
     * Builds the share text for one item. The title gets whichever of artist, album and year are
     * non-empty, in parentheses and separated by commas. A web source is appended after a space.
     * With no title, the source alone is used. Example: title "Song", artist "A", no album, year
     * "2001" gives "Song (A, 2001)". A null item passes "" into the listening_to format.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String urlTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    urlTitle = (title.length() > 0 ? title + " " : title) + audioItem.source;
                } else {
                    urlTitle = title;
                }
            } else {
                String url = audioItem.source;
                if (url != null && url.length() > 0) {
                    urlTitle = audioItem.source;
                }
            }
        }
        return getString(R.string.listening_to, urlTitle);
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE in the shared preferences, with OFF as the
     * default. valueOf throws if the stored name is not a RepeatMode constant. The playlist, the
     * service or OFF supply the mode only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, with SEQUENTIAL as the default. It
     * follows the same rules as getRepeatMode, with the same exception for an unknown name and the
     * same fallbacks when the preferences object is null.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode = null;
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its `which` argument. Back or an
     * outside tap goes to cancelListener instead, so callers must clear their pending state in
     * both places.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the info fields for a live stream. With stats, the song title is added under the item
     * title after two line breaks (for example "Radio", blank line, "Tune"), and the listener,
     * peak, maximum and bitrate lines are built. `stats` is compared by reference with
     * StreamStats.empty(). Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamStats stats)
    {
        String shoutcastInfo = "";
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle());
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcastInfo += (getString(stats.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator);
            shoutcastInfo += (getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + lineSeparator);
            shoutcastInfo += (getString(R.string.metadata_peak_listeners,
                    stats.peakListeners) + lineSeparator);
            shoutcastInfo += (getString(R.string.metadata_max_listeners,
                    stats.maxListeners) + lineSeparator);
            shoutcastInfo += (getString(R.string.metadata_bitrate,
                    stats.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows the result dialog for an item when a lookup has ended or failed. The lookup state is
     * dropped first. The dialog work is then posted to the UI handler, so callers on any thread
     * can use it, and the progress dialog is removed before the info dialog opens.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats stats)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GET_TRACK_INFO_ID);
                fillTrackInfo(audioItem, stats);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);
                isNewHtml(audioItem.source);
            }
        });
    }

    /**
     * Returns false for a null source or for the source of the last failed stats lookup. Example:
     * after a null result for stream X, asking again for X shows plain info without querying it.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * The lookup has ended, so the finished task and its item are dropped.
     */
    void onTrackInfoWaitFinished()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info is shown from the top of the dialog.
     */
    void onTrackInfoChanged()
    {
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the info dialog from the fields, so nothing is needed before it is
     * shown.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Saves the first fully visible row (0 when none is) under listIndex, and the playlist's
     * player state and current index, in this activity's own preferences. These are separate from
     * the shared file that getPrefs reads. commit writes synchronously, so the values are stored
     * before onPause returns. refreshAdapter scrolls back to listIndex.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null) return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this screen's list and starts the current index, or 0 with no list.
     * Pause and stop only send the service action. Previous and next go through the service when
     * it plays this list. Otherwise they only move the playlist's selection and redraw, without
     * starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            // Before the service connects, the player buttons do nothing.
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            int index = (playlist == null ? 0 : playlist.getCurrentIndex());
            serviceIntent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", index);
            serviceIntent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);
            getEventAction();
            getActivityTitleForAnalytics();
            return;
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(serviceIntent);
            return;
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(serviceIntent);
            return;
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
                return;
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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
     * The item id carries the playlist position, and -1 is passed to the base class. Most groups
     * return true as soon as they have acted. Only fetch-and-play and the two play groups reach
     * the code after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int playlistPosition = item.getItemId();
        if (playlistPosition == -1) return super.onContextItemSelected(item);
        int menuGroup = item.getGroupId();
        AudioItem audioItem;
        Intent serviceIntent;
        switch (menuGroup) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound first needs the write-settings grant, which is only
                    // requested on Android M and later, and then the storage permission. A missing
                    // grant goes through requestWriteSettings, whose result returns through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_MENU_GROUP_SET_RINGTONE, playlistPosition);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_SET_RINGTONE, playlistPosition);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, playlistPosition);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, playlistPosition);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, playlistPosition);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, playlistPosition);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    // Shares a plain-text "listening to" line for the chosen row. The screen's
                    // label is used when the built text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            String popupItemTitle = buildListeningText(audioItem);
                            if (popupItemTitle.length() == 0) {
                                popupItemTitle = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, labelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, popupItemTitle);
                        } else {
                            Toast.makeText(Audio467074.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio467074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // trackInfoItem must be set before showDialog, because preparing the progress
                // dialog reads it to start the lookup.
                if (playlist == null) return true;
                audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO_ID);
                }
                return true;
            // Downloads the track and then plays it. A PLAY intent for the player, which carries
            // the track index, the playlist id, the manager's action prefix, the title and a
            // pending load intent for the manager, is wrapped in a PendingIntent and handed to the
            // cache. The cache fires it when the download ends. Live or non-downloadable items are
            // ignored.
            case CONTEXT_MENU_GROUP_FETCH_AND_PLAY: {
                if (playlist == null) return true;
                audioItem = playlist.getItem(playlistPosition);
                if (audioItem == null) return true;
                if (! audioItem.isDownloadable() || audioItem.media.isLive()) {
                    return true;
                }
                // Each PendingIntent gets a fresh request code from IdGenerator. Without one,
                // Android could return an earlier PendingIntent for an equal intent, and with
                // flags 0 that earlier PendingIntent keeps its old extras.
                int requestCode = IdGenerator.next();
                Playlist loadPlaylist = playlist;
                String loadTitle = audioItem.title;
                Intent loadIntent = new Intent("com.dev.app.hala.turq.audio.action.PLAY",
                        null, Audio467074.this, AudioService.class);
                loadIntent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", playlistPosition);
                loadIntent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                if (loadPlaylist != null) {
                    loadIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID", loadPlaylist.id);
                }
                loadIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio467074_PlaylistManager.getActionPrefix());
                if (loadTitle != null && ! loadTitle.isEmpty()) {
                    loadIntent.putExtra("com.dev.app.hala.turq.extra.TITLE", loadTitle);
                }
                Intent plManagerIntent =
                        Audio467074_PlaylistManager.createLoadIntent(
                                Audio467074.this, "Audio467074_playlist.json");
                loadIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Audio467074.this, IdGenerator.next(), plManagerIntent, 0));
                PendingIntent loadPendingIntent =
                        PendingIntent.getService(
                                Audio467074.this, requestCode, loadIntent, 0);
                if (loadPendingIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadItem(audioItem.source, false, true, loadPendingIntent);
                    } else {
                        // put in download queue
                        Intent cacheIntent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dev.app.hala.turq.extra.FROM_URI",
                                audioItem.source);
                        cacheIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT",
                                loadPendingIntent);
                        startService(cacheIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_FETCH:
                if (playlist == null) return true;
                audioItem = playlist.getItem(playlistPosition);
                if (audioItem == null) return true;
                if (! audioItem.isDownloadable() || audioItem.media.isLive()) {
                    return true;
                }
                // Downloads without playing. If the cache service is not bound, a DOWNLOAD intent
                // with AUTOPLAY false is sent instead.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.source);
                    return true;
                }
                // put in download queue
                Intent cacheIntent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.dev.app.hala.turq.extra.FROM_URI",
                        audioItem.source);
                cacheIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
                startService(cacheIntent);
                return true;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the service's current track of
                // this same playlist. A row of any other list is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistPosition)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistPosition)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // Resume and play both restart the chosen row through playTrackAt, and the analytics
            // calls after the switch then run.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_IN_NOTIFICATION:
                playTrackAt(playlistPosition);
                break;
            case CONTEXT_MENU_GROUP_RESET_CACHE:
                // Restart sets the stored progress for the row to 0. If the row is the track now
                // playing, the player also seeks to 0. Rows redraw only when one of these changes
                // was made.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemKey(playlistPosition), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemKey(playlistPosition), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_CANCEL_CACHE:
                // Cancel needs a bound cache service, because no intent fallback exists for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(playlistPosition);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.source);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_UNCACHE:
                if (playlist == null) return true;
                audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null) {
                    // Deletes the download directly, or by a DELETE intent to the cache service
                    // when it is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedItem(audioItem.source);
                    } else {
                        Intent deleteIntent = new Intent("com.dev.app.hala.turq.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dev.app.hala.turq.extra.FROM_URI",
                                audioItem.source);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // track event
        getEventAction();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the controls, wires the buttons and the list, restores any saved state, and then
     * picks the playlist source. The order matters: the controls stub must be inflated before the
     * buttons are looked up, and the saved state must be read before deciding between loading and
     * building.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467074_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // taking the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AudioLabels.getLabelId(this);
        }

        // True if the info dialog was open or a lookup was running when the state was saved. In
        // either case the saved playlist is loaded with a maximum age of 0, not one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The restore keys must match those written in onSaveInstanceState, including the odd
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        // A recreated screen takes a launch track still pending from its saved state instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built from the resource arrays at once and shown. If the manager is
        // still loading or expanding, the screen waits for its broadcasts, and shows the spinner
        // while expanding.
        if (! Audio467074_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467074_track_types, R.array.Audio467074_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((! showingTrackInfo && ! gettingTrackInfo ? DateUtils.DAY_IN_MILLIS
                        : 0L));
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio467074/playlist_895165_532887_467074";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this,
                        R.array.Audio467074_track_files,
                        R.array.Audio467074_track_titles,
                        R.array.Audio467074_track_descriptions,
                        R.array.Audio467074_track_types);
                loadedExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loadedExpander.playlistMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here. A recreated screen keeps the
            // values restored from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio467074_track_types, R.array.Audio467074_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio467074_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // The info dialog's view is kept in trackInfoView. OK and cancel both clear
            // showingTrackInfo, so the dialog is not reopened after a recreation.
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO_ID:
                final ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and removes the dialog.
                // If no task is running, the dialog is left to Android.
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                });
                return getTrackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is shown as a permanent action with its own icon, or removed. The refresh item is kept
     * only when needRefreshAction is set. progressRunning marks an expand started before the menu
     * existed, so the spinner is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled so that its callback does not touch the dialogs of a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions are ignored, and any other row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int listPosition)
    {
        if (listPosition < 0) return;
        playTrackAt(listPosition);
        // track play
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's menu from its cache record and from the player state. Download entries
     * appear for downloadable, non-live items that are neither cached nor in progress. Cancel
     * appears while an item is queued or downloading. Pause, resume and stop appear only for the
     * service's current track, and only when a cache record exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // don't allow context menu if no playlist loaded
        if (playlist == null) return;
        if (! playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            // Without the cache service the cache state is unknown, so only fetching and playing
            // are offered.
            boolean downloadable = item.isDownloadable() && ! item.media.isLive();
            CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getItem(item.source) : null);
            boolean downloading = (cacheItem != null
                    && (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING));
            // In `! cacheItem.cached && ! downloading`, `&&` binds both negations, so downloads
            // are offered when there is no record, or when the record is neither cached nor in
            // progress.
            if (downloadable && (cacheItem == null || ! cacheItem.cached && ! downloading)) {
                menu.add(CONTEXT_MENU_GROUP_FETCH_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_FETCH, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(CONTEXT_MENU_GROUP_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            if (cacheItem != null) {
                boolean isCurrent = (audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                if (isCurrent && audioService.isPaused()) {
                    menu.add(CONTEXT_MENU_GROUP_PLAY_IN_NOTIFICATION, position, 0, R.string.audio_context_menu_resume);
                }
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent) {
                    menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(CONTEXT_MENU_GROUP_RESET_CACHE, position, 0, R.string.audio_context_menu_restart);
                if (cacheItem.cached) {
                    menu.add(CONTEXT_MENU_GROUP_UNCACHE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs phone support, while notification and alarm sounds do not. The
        // system-sound and share entries are added even when the item itself is null.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The repeat entries need a playlist, but the shuffle entries do not. Share prefers the
     * service's now-playing text and source, then the playlist's current item, then the screen
     * label. Refresh saves the scroll position before expanding again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.share:
                String recommendation = "";
                // Example: now-playing text "Song" with a web source gives the listening_to text
                // followed by a space and the source. If the text is "No Track", only the source
                // remains.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        recommendation = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (recommendation.length() > 0) {
                            recommendation += " ";
                        }
                        recommendation += audioItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    recommendation = buildListeningText(playlist.getCurrentItem());
                }
                if (recommendation.length() == 0) {
                    recommendation = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, recommendation);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                // track event
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default: // nothing
                break;
        }

        if (! handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list position and player state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when their
     * field is non-empty. For example, an empty year hides all three year views. For the progress
     * dialog, the lookup starts here. Live streams use MetadataFetchTask, assets use
     * AssetLoadTask, and any other item uses RemoteTrackInfoTask. Each path ends in showTrackInfo
     * or in onTrackInfoLoaded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText((trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle));
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after posting, once the ScrollView
                        // has been laid out. Scrolling before layout would have no content to
                        // move.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_ID) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.media.isLive()) {
                    // A stream whose last lookup failed skips the network and shows the item's own
                    // info with empty stats.
                    if (isNewHtml(item.source)) {
                        trackInfoItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onStatsLoaded(StreamStats stats)
                            {
                                // A null result records the source so that the next request for
                                // this stream skips the lookup.
                                if (stats == null) {
                                    lastBadHtml = item.source;
                                }
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // onStatsLoaded(null) follows and records the url.
                            }
                        });
                        // Keeping the task lets the dialog's cancel listener and onDestroy cancel
                        // it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.source });
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String artist, String album, String year)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        // An empty tag title falls back to the playlist item's title. The stream
                        // section is cleared, because file tags do not supply it.
                        trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                    }

                    @Override
                    public void onTrackInfoFailed()
                    {
                        // Unreadable tags leave the title and description of the playlist item.
                        showTrackInfo(item, StreamStats.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetLoadTask loadTask = new AssetLoadTask(metadataListener);
                    trackInfoTask = loadTask;
                    try {
                        String fileName = item.source;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and url "a.mp3" the path is "music/a.mp3". A null or
                        // empty folder uses the url as it is, as does a playlist still loading after
                        // a recreation.
                        String assetPath = folder != null && ! "".equals(folder)
                                ? folder + "/" + fileName
                                : fileName;
                        loadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamStats.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(metadataListener);
                trackInfoTask = infoTask;
                infoTask.execute(new String[] { item.source });
            } else {
                // With no item, for example after a recreation that lost it, the progress dialog
                // is removed on the next message-loop pass.
                if (uiHandler == null) return;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes, so the radio
     * groups open showing the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                boolean shuffleMode = (mode != Playlist.PlaylistMode.SEQUENTIAL);
                MenuItem modeItem = submenu.findItem((shuffleMode
                        ? R.id.shuffle_mode_on : R.id.shuffle_mode_off));
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group given to handleStoragePermission, and the track comes
     * from pendingRequestTrack. Both pending fields are cleared after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist: a manager status of EXPANDED
     * expands again, and SAVED reloads the file if it is at most a day old. Any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio467074_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set true during a configuration change and reset in the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are read back in onCreate. The dialog's scroll offset is taken only
     * while it shows, and otherwise the last stored offset is kept. GettingTrackInfo is written
     * only when a lookup is running, so its absence means none.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a binding exists or is pending, binds the cache,
     * and registers the four local receivers. Each receiver field is checked so a receiver is
     * registered once per start. onStop reverses all of this. The controls are then refreshed from
     * whatever state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dev.app.hala.turq.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback later sets
            // serviceBound.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hala.turq.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hala.turq.Audio467074.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services and unregisters every receiver. It also drops the cached
     * title and seek bar views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio467074_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is also done while a bind is only pending, because bindService was already
        // called with this connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio467074_activity_title);
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist before the service
     * starts. The SAVE intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.dev.app.hala.turq.Audio467074.PlaylistManager.action.SAVE", null, this,
                Audio467074_PlaylistManager.class);
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467074_playlist.json");
        Audio467074_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Hands a new playlist to the service while keeping the playing track selected. If the service
     * plays a list that is neither equal to `playlist` nor the same as the new one, nothing
     * changes. Otherwise the service's index is kept when it points at the playing item. If it
     * does not, the playing item is searched for in the new list, first as an item and then by
     * source. Example: service index 2 holds the playing item, so the new list is set to 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (! servicePlaylist.isEqualTo(playlist)) {
                if (! servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service index is -1, and the playing source sits at 5 in the new
                // list, so 5 is chosen. If it is not found, the index stays -1 and the current
                // index is left unchanged.
                if (index == -1
                        || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(audioItem.source);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the player's state, such as Paused, so rows and saved state
            // match the service.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. It requires mounted external
     * storage, a valid position and a non-live item, and phone support for the ringtone type. Each
     * failed check shows a toast naming the sound type. The service also gets the playlist folder.
     */
    private void setRingtone(int listPosition, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(listPosition)
                                ? playlist.getItem(listPosition)
                                : null);
                if (audioItem != null) {
                    if (audioItem.media.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (! hasTelephony()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A color of -1 resolves the active toolbar color from the theme. tintColor then becomes the
     * theme's inactive color derived from iconColor, used for shuffle and repeat when they are
     * off. The play, pause, previous and next buttons and the time and title texts use iconColor.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int resourceId =
                    ThemeAttributes.resolveResourceId(Audio467074.this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeAttributes.getActiveColor(ThemeAttributes.wrapTheme(this, resourceId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        tintColor = iconColor;
        int resourceId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            // tintColor marks unselected indicators
            tintColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrapTheme(this, resourceId), iconColor);
        }

        ImageView buttonImageView;
        buttonImageView = (ImageView) findViewById(R.id.play);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImageView = (ImageView) findViewById(R.id.pause);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(iconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }

        buttonImageView = (ImageView) findViewById(R.id.prev);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImageView = (ImageView) findViewById(R.id.next);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(iconColor);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch color other than -1 paints the controls bar. The title text color then recolors the
     * controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Expands the playlist from the resource arrays in the manager service. A playlist built by
     * the expander, carrying the stored modes, is set as the manager's current playlist first. The
     * intent carries the array resource ids and the file name, and asks the manager to save after
     * expanding. The reply comes as PLAYLIST_EXPANDED or as an ERROR.
     */
    private void startPlaylistExpand()
    {
        Intent serviceIntent = new Intent("com.dev.app.hala.turq.Audio467074.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467074_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio467074/playlist_895165_532887_467074";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio467074_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467074_track_files);
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467074_track_titles);
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467074_track_descriptions);
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467074_track_types);
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467074_playlist.json");
        serviceIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter or gives it the new list, starts a cache check and scrolls to the saved
     * row. If the service exists, a pending autoplay runs only when the player is stopped, or
     * paused on a different list, so a paused track of this list is not restarted. With nothing
     * pending it returns at once.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        // create new adapter or modify with new playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio467074));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleElement = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleElement);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && ! isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback was not started, so it applies to
                // one load only.
                autoPlayTrack = -1;
            } else if (playlistLoadPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && ! isPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            playlistLoadPending = false;
        }
    }

    /**
     * The task syncs the rows' cache records once the cache service is bound; onStop cancels it.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which savePlaylistState uses.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dev.app.hala.turq.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the playlist, updates the icon and stores the mode
     * name so getRepeatMode returns it later. A null or empty description shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // set mode in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Sets the mode on both lists. When turning shuffle on, the screen's list is shuffled, and the
     * service's list is shuffled too unless hasSameOrder(playlist) reports the two already in the
     * same order. The stored mode and the icon follow the choice.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String description)
    {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        // set mode in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick taps on shuffle or repeat update a single
     * message instead of queueing several.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * needRefreshAction keeps the refresh menu item. progressRunning asks for the spinner once the
     * menu exists. refreshMenuItem is null when the menu has not been built or the item was
     * removed.
     */
    private boolean needRefreshAction;
    private boolean progressRunning;
    private MenuItem refreshMenuItem;

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * With no menu item yet, only progressRunning is set, and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation()
    {
        // without a menu item yet, remember to start once the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Selects the row, reads its item through the adapter and, when the service exists, hands over
     * the list and sends the play action for that index. Nothing plays without an adapter or an
     * item. trackTitleView is reset so the next title update finds the view again. An unbound
     * service is bound here, and a bound one refreshes the controls.
     */
    private void playTrackAt(int listPosition)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                (adapter == null
                        ? null : adapter.getItem(listPosition));
        if (audioItem != null) {
            // start playing selected track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", listPosition);
                startService(serviceIntent);
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True only when the service is playing, or holds, the same playlist as this screen, as judged
     * by isSameAs.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Finds the seek bar again on each call. When this screen's list is not the one playing, the
     * controls are reset to "0:00" and "No Track". When it is, the bar's maximum becomes the
     * duration, the title is replaced only when no view, no text or "No Track" is shown, and the
     * progress updater starts if playing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlaybackActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime((duration != -1 ? TimeFormat.format(duration) : "0:00"));

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only when the service plays this list.
                    // Otherwise the time label alone follows the thumb.
                    if (fromUser && audioService != null) {
                        if (isPlaybackActive()) {
                            audioService.seekTo(progress);
                        }
                        // update time anyway
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is not found, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Without a current-time view the timer is left running.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run shows the label on one tick and hides it on the next, which gives the blink.
     * INVISIBLE keeps the label's space in the layout.
     */
    private class FlasherAnimationRunner implements Runnable {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    }

    /**
     * OFF uses the plain icon in tintColor. ONE_TRACK uses the repeat-one icon in iconColor.
     * ALL_TRACKS uses the plain icon and ends in iconColor, because the filter set after the
     * switch replaces the colorPrimary filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses tintColor. SHUFFLE keeps the current drawable and only
     * changes its color to iconColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
    {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing and the service plays this list. In every other
        // case the play button shows.
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Returning from the write-settings screen, the ringtone action is retried with the stored
     * code and track if writing is now allowed. If it is not, both pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // get parameters and try again
                    if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
                        handleStoragePermission(this.pendingRequestCode, this.pendingRequestTrack);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestTrack = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Before Android M this grant does not exist, so it counts as given.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a phone type of NONE, as on a device
     * without phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending action and asks the user to open the system screen that lets this package
     * change system settings. onActivityResult takes over from there.
     */
    private void requestWriteSettings(int requestCode, int listPosition)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = listPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.hala.turq"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Runs in the background. For each track with a cache record, it clears records whose files
     * are gone and brings the playing, streaming, paused and stopped states in line with the
     * player. It reads the activity's fields from a worker thread. A true result makes
     * onPostExecute redraw the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {
        Audio467074 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // compare every track against the cache: drop entries whose files are
                // missing and bring playback states in line with the player
                boolean doCaching = CacheSettings.isEnabled();
                boolean autocaching = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, the pass also marks the current track and stops others
                // still marked as playing. Without it, only the file checks run.
                if (activity.audioService != null) {
                    boolean playerInfoMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, a placeholder from AudioItem.empty() is
                    // matched against each item in place of the current item.
                    AudioItem currentItem =
                            (playerInfoMatches
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.source;
                            boolean matchesSelectedTrack = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record flagged as cached whose file is missing loses its flag.
                                // When caching is disabled, every cached record counts as missing.
                                if (cacheItem.cached) {
                                    boolean isMissing = true;
                                    if (doCaching && activity.audioCacheService != null) {
                                        if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                            File cachedFile = new File(activity.audioCacheService
                                                    .getLocalPath(cacheItem.localPath));
                                            if (cachedFile.exists()) {
                                                isMissing = false;
                                            }
                                        }
                                    }
                                    if (isMissing) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isMissing = true;
                                    if (doCaching && activity.audioCacheService != null) {
                                        if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                            File cachedFile = new File(activity.audioCacheService
                                                    .getLocalPath(cacheItem.localPath));
                                            if (cachedFile.exists()) {
                                                isMissing = false;
                                            }
                                        }
                                    }
                                    if (isMissing) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable, non-live items are
                                // started here.
                                if (autocaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.media.isLive()) {
                                        activity.audioCacheService.downloadFile(item.source);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left as PLAYING or STREAMING that is not the
                                    // player's current track of this list becomes STOPPED.
                                    if (! playerInfoMatches || ! matchesSelectedTrack) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The player's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. A stopped player leaves the record
                            // unchanged.
                            if (playerInfoMatches && matchesSelectedTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.source;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean isMissing = true;
                                    if (doCaching && activity.audioCacheService != null) {
                                        if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                            File cachedFile = new File(activity.audioCacheService
                                                    .getLocalPath(cacheItem.localPath));
                                            if (cachedFile.exists()) {
                                                isMissing = false;
                                            }
                                        }
                                    }
                                    if (isMissing) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isMissing = true;
                                    if (doCaching && activity.audioCacheService != null) {
                                        if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                            File cachedFile = new File(activity.audioCacheService
                                                    .getLocalPath(cacheItem.localPath));
                                            if (cachedFile.exists()) {
                                                isMissing = false;
                                            }
                                        }
                                    }
                                    if (isMissing) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The list redraws only when the pass changed something and was not cancelled by
            // onStop.
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Created with the activity, which Android constructs on the main thread, so the runnables
     * posted to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Always returns "audio_event".
     */
    private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }
}
