/*
 * Shows one playlist of audio tracks and lets the user play them, set them as device sounds, share
 * them and manage their downloads. It does this by talking to a playback service, a download cache
 * service and a playlist manager service. onCreate either builds the list at once from resource
 * arrays or asks the playlist manager to load or expand it. PlaylistManagerReceiver then installs
 * whatever list arrives as currentPlaylist. onStart binds the playback and cache services and
 * registers four local receivers, and onStop undoes all of that and saves an expandable list.
 * Player broadcasts move the seek bar, title and play/pause buttons only while the playback
 * service holds a list that isSameAs currentPlaylist. Context-menu groups route to playback
 * control, the track info dialogs, a two-step permission flow for device sounds, and cache
 * download, cancel and delete.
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

import com.dev.app.hala.turq.Playlist.PlaylistMode;
import com.dev.app.hala.turq.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener that PlaylistAdapter calls with a row position.
 */
public class Audio467077 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {
    private static boolean enabled = true;
    /**
     * A single resolver shared by every instance. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Name of the shared-preferences file that holds the shuffle and repeat modes.
     * currentPlaylistMode and currentRepeatMode read it, and setPlaylistMode and setRepeatMode
     * write it. The saved list position lives apart from it, in getPreferences.
     */
    private static final String PREFERENCES_FILENAME = "com.dev.app.hala.turq.AudioActivity";
    /**
     * The cache file the cache service switches to as soon as it connects. Entries from
     * LEGACY_CACHE_FILENAME are queued to be merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * File the playlist manager saves to and loads from. The same name goes into the SAVE, LOAD
     * and EXPAND intents and into the reload PendingIntent, so all of them refer to one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio467077_playlist.json";
    private static final String LEGACY_CACHE_FILENAME = "Audio467077_cache.dat";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Managed-dialog ids. showDialog creates each through onCreateDialog and refills it through
     * onPrepareDialog on every showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. The ringtone, notification and alarm values (1, 2, 3) also serve as
     * pendingType values and as permission request codes in onRequestPermissionsResult. They are
     * distinct from request code 50, which the write-settings screen uses.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE_PLAY = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE_SERVICE = 16;
    private static final int GROUP_ID_STOP_SERVICE = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_CACHE_DELETE = 19;
    /**
     * The trackInfo* strings are the contents of the track info dialog. They are filled by
     * showTrackInfo or by the tag listener in onPrepareDialog, saved in onSaveInstanceState, and
     * read back by onPrepareDialog. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description. It is saved from the live view and
     * reapplied after layout, and is reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    private boolean cacheBound;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is compared with
     * the no_track string to decide whether a real title is showing, and it is restored on
     * recreation.
     */
    private String statusText;
    /**
     * Holds whichever lookup is running: stats fetch, asset tag read or remote tag read. It is
     * cancelled in onDestroy or when the progress dialog is cancelled, and cleared once the lookup
     * reports back.
     */
    TrackInfoTask infoTask;
    /**
     * The track whose info the progress dialog is fetching. It is parcelled into the saved state,
     * and a non-null value there marks a lookup as still pending when the screen is recreated.
     */
    AudioItem pendingItem;
    /**
     * Source URL of the last live stream whose stats fetch failed. isNewHtml treats that URL as
     * not new, so the info dialog opens with empty stats for it instead of fetching again. It
     * survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it. It
     * decides whether onSaveInstanceState records the scroll position and whether onCreate loads
     * the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist currentPlaylist;
    private AudioCacheListener cacheListener;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no label has been resolved yet. onCreate resolves it once, and the share paths use
     * it for the fallback "listening to" text.
     */
    int labelId = -1;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The refresh action item while the menu shows one, otherwise null. refreshing records a
     * spinner request made before the menu existed, and needRefresh decides whether the refresh
     * item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean retained;
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. Only then do
     * load, expand and save go through that service.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the list are ready. It is cleared
     * after that single use.
     */
    private boolean autoPlayFirst;
    private int rotation = -1;
    /**
     * Together with pendingTrack, holds the sound type (a group id) and the row position while the
     * permission flows run. -1 in either means nothing is pending. Every exit from those flows,
     * whether granted, denied or cancelled, resets both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Default tints that applyTheme replaces. primaryColor tints active controls and
     * secondaryColor tints inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called. onStop unbinds if either is set, so a bind that has not connected yet is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track to play automatically, or -1 for none. It comes from the launch intent on a fresh
     * start or from the saved state on recreation, and it is consumed exactly once by
     * onServiceConnected or updateList.
     */
    private int autoPlayIndex = -1;
    /**
     * One Toast is reused. showToast replaces its text, so a fast series of mode changes shows the
     * latest message rather than a queue.
     */
    private Toast toast = null;
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareItem = true;
    /**
     * Visibility phase of the current-time label while blinking. Each blinkTimer tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Built on the thread that constructs the activity. Lookup callbacks post dialog changes
     * through it so that they run on that thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. Its reference can yield null, which
            // the checks below allow for.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            // Runs before any playlist handoff, so the controls first show the service's state for
            // whatever list it already holds.
            updateControls();
            // A service already paused on this list resumes the blinking time label, just as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            // There are three cases. If the service has no list, it gets this one without
            // resuming. If it holds the same list, the activity and adapter adopt the service's
            // instance so they share its current index and state. If it holds another list, it is
            // left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (currentPlaylist.isSameAs(p)) {
                    currentPlaylist = p;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A pending launch index wins over autoPlayFirst, and both are cleared so
                // auto-play happens once. For example, a launch with AutoPlayTrack 3 calls
                // playTrack(3) and then sets autoPlayIndex back to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // The icons are refreshed here because the service is now reachable as a fallback
            // source for the modes.
            updateShuffleIcon(currentPlaylistMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheService doubles as cacheListener. Both are set before startCacheSync because
            // the sync task reads activity.cacheService.
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheListener = cacheService;
            cacheBound = true;
            // Switches to the current cache file and queues the legacy file to be merged and
            // deleted before the first sync reads entries.
            cacheService.switchFile(CACHE_FILENAME);
            cacheService.queueMergeAndDelete(LEGACY_CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared, so cacheService keeps its last reference after a
            // disconnect.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, making the time
     * blink while playback is paused. stopBlinking leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while the service is playing, so the
     * loop ends on its own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int p = audioService.getPosition();
                if (p != -1) {
                    seekBar.setProgress(p);
                    setCurrentTime(TimeFormat.format(p));
                } else {
                    seekBar.setProgress(p);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the layout exists before the findViewById calls below.
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister all four receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467077_activity_title);

        // When the stub exists it is inflated with the music_controls layout. With NO_ID the
        // inflated root keeps its own id instead of taking one from the stub. A failed inflate
        // hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons may already be cached from an earlier lookup, so each is
        // fetched only when still null. Every control button routes to onClick by view id.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        // Fixed size lets the recycler skip re-measuring itself when adapter contents change. The
        // layout manager is kept for saving and restoring the scroll position.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (labelId == -1) {
            labelId = AudioLabels.getLabelId(this);
        }

        // Set when the saved state shows a track info lookup was still running, which affects the
        // playlist maximum age below.
        boolean trackInfoPending = false;
        // The keys read here must match the ones onSaveInstanceState writes, including the odd
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
            // Restores the title text before the services reconnect, so the bar does not flash the
            // no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner request is replayed by onCreateOptionsMenu once the refresh item exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayIndex = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        // A recreated screen takes a launch track still pending from its saved state instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A new load or expand starts only when the playlist manager is idle. If it is busy, its
        // result arrives later through PlaylistManagerReceiver, which onStart registers.
        if (!Audio467077_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467077_track_types,
                    R.array.Audio467077_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Whether a track info dialog is open or still loading, the load passes a maximum
                // age of 0 instead of one day.
                long maxAge = showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS;
                // A LOAD that finds no saved file, or one older than maxAge, comes back as
                // PLAYLIST_NOT_LOADED, and the receiver then starts an expand.
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built here from the four resource arrays with
                // AUTOMATIC updates and the stored modes.
                Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
                base.key = "Audio467077/playlist_895165_532887_467077";
                Playlist.PlaylistExpander expander = base.withResources(this,
                        R.array.Audio467077_track_files,
                        R.array.Audio467077_track_titles,
                        R.array.Audio467077_track_descriptions,
                        R.array.Audio467077_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playlistMode = currentPlaylistMode();
                expander.repeatMode = currentRepeatMode();
                // The id is this class's name, the same id expandPlaylist uses, so lists built
                // either way carry the same id.
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                updateList();
            }
        } else {
            // On recreation the restored flags are kept. Only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio467077_track_types,
                        R.array.Audio467077_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expand shows the spinner. startRefreshing defers it if the menu does not
            // exist yet.
            if (Audio467077_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Make volume rocker buttons control media audio while the app is active
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout. onDelayedAdLoad repeats this for a delayed
        // load.
        AdHelper.loadContentAd(this, content);
        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyTheme to derive the colors from the toolbar theme, because no toolbar
        // swatch is known yet.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container when the base activity signals a delayed
        // load.
        super.onDelayedAdLoad();
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, content);
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and its item dropped, so no dialog is queued for a
        // destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the toolbar color is known. A color of -1 leaves the controls bar background
     * alone. textColor goes to applyTheme, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" plus a suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * If the refresh item exists, the spinner view is set now and the request is cleared.
     * Otherwise the request is remembered in refreshing so that onCreateOptionsMenu applies it.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Removes the spinner if the item exists. The request flag is cleared either way, so a later
     * menu creation does not start it again.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * The share item is forced into the action bar with its own icon, or removed when
     * showShareItem is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists. refreshItem is kept so startRefreshing
        // and stopRefreshing can swap its action view.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument base call is the base activity's own overload. The false flag is
        // passed as is.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to open. Any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu mode = item.getSubMenu();
            if (mode != null) {
                int id = currentPlaylistMode() == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = mode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu mode = item.getSubMenu();
            if (mode != null) {
                int id;
                switch (currentRepeatMode()) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = mode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // called stays true for items handled fully here. When it is false, the item also goes to
        // super and super's result is returned.
        Intent intent;
        int id;
        boolean called = true;
        switch (item.getItemId()) {
        // Shuffle changes go through setPlaylistMode without a message, and the item is still
        // passed on to super.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            called = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            called = false;
            break;
        // Repeat changes need a playlist. Without one the item falls through to super.
        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                called = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                called = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                called = false;
            }
            break;
        // The list position is saved before expanding so updateList can scroll back to it when the
        // expanded list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            break;
        // Shows the no-current-track message.
        case R.id.goto_current_track:
            id = R.string.no_current_track;
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            String desc = "";
            // The share text is taken from the first source that has one. If the service has a
            // track, it is the now-playing text wrapped in listening_to, followed by a space and
            // the track's source URL when the track has one. Otherwise it is describeItem for the
            // list's current item. As a last resort it is the label wrapped in listening_to.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasUrl()) {
                    String url = track.source;
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += url;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                AudioItem currentItem = currentPlaylist.getCurrentItem();
                desc = describeItem(currentItem);
            }
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null) {
                // Stop is sent as a service intent to the running service's own class.
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            called = false;
        }
        return (!called ? super.onOptionsItemSelected(item) : true);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an unset row position of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry's item id is the row position, which onContextItemSelected reads back as the
        // track index. The group id chooses the action.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone. hasPhone reports true when no telephony manager
            // can be obtained.
            if (showRingtone && hasPhone()) {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player groups are offered where onContextItemSelected acts on them.
            // Without the cache service only download and play are offered.
            if (track != null) {
                // Without the cache service an empty cache item is used, so no cached or
                // downloading state drives the entries.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(track.source) : CacheItem.empty();
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                // Download entries appear only for downloadable, non-live tracks that are neither
                // cached nor queued or downloading. Cancel appears only while the track is queued
                // or downloading.
                if (track.isDownloadable() && !track.media.isLive() && !cacheItem.cached && !downloading) {
                    menu.add(GROUP_ID_CACHE_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_ID_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(GROUP_ID_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
                if (cacheService != null) {
                    // current is true only when the service holds this list and this row is the
                    // list's current index. isPlayingThisPlaylist has already shown audioService
                    // is non-null, so the calls below are reached only then.
                    boolean current = isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(position);
                    if (current && audioService.isPaused()) {
                        menu.add(GROUP_ID_RESUME, position, 0, R.string.audio_context_menu_resume);
                    }
                    if (current && audioService.isPlaying()) {
                        menu.add(GROUP_ID_PAUSE_SERVICE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && !audioService.isStopped()) {
                        menu.add(GROUP_ID_STOP_SERVICE, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null) {
                        menu.add(GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_restart);
                    }
                    if (cacheItem.cached) {
                        menu.add(GROUP_ID_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        final int id = menuItem.getItemId();
        // An item id of -1 carries no row position and goes straight to super.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int helpGroup = menuItem.getGroupId();
        switch (helpGroup) {
        // Resume goes the same way as play: playTrack sends the play action for that index from
        // the start.
        case GROUP_ID_PLAY:
        case GROUP_ID_RESUME:
            playTrack(id);
            eventName();
            getActivityTitleForAnalytics();
            return true;
        case GROUP_ID_STOP_SERVICE:
            if (audioService != null && currentPlaylist != null) {
                // Stop, pause and restart act only when the service holds this playlist and the
                // chosen position is its current track. A tap on another list's track does nothing.
                boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id);
                if (playing) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        case GROUP_ID_PAUSE_SERVICE:
            if (audioService != null && currentPlaylist != null) {
                boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id);
                if (playing) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        case GROUP_ID_RESTART:
            // If the row is the current track of the service's list, the player seeks to 0 and the
            // stored progress is cleared. Otherwise only the cache service's stored progress is
            // cleared. The rows are redrawn either way so the progress they show updates.
            if (audioService != null && currentPlaylist != null) {
                boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id);
                boolean progressReset = false;
                if (playing) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.updateProgress(currentPlaylist.getItemKey(id), 0);
                    }
                    progressReset = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(currentPlaylist.getItemKey(id), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case GROUP_ID_TRACK_INFO:
            if (currentPlaylist != null) {
                AudioItem track = currentPlaylist.getItem(id);
                if (track != null) {
                    track.media.isLive();
                    // Only the item is recorded here. onPrepareDialog for the progress dialog
                    // starts the lookup.
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        // Each device-sound type first needs permission to write system settings and then, in
        // setSoundWithPermission, storage permission. If the type is disabled the switch breaks to
        // the final return true.
        case GROUP_ID_RINGTONE:
            if (showRingtone) {
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUP_ID_RINGTONE, id);
                } else {
                    requestWriteSettings(GROUP_ID_RINGTONE, id);
                }
                return true;
            }
            break;
        case GROUP_ID_NOTIFICATION:
            if (showNotification) {
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUP_ID_NOTIFICATION, id);
                } else {
                    requestWriteSettings(GROUP_ID_NOTIFICATION, id);
                }
                return true;
            }
            break;
        case GROUP_ID_ALARM:
            if (showAlarm) {
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUP_ID_ALARM, id);
                } else {
                    requestWriteSettings(GROUP_ID_ALARM, id);
                }
                return true;
            }
            break;
        case GROUP_ID_SHARE:
            // Shares describeItem text for the chosen row. A null track or a missing list shows an
            // error instead of sending.
            if (showShare) {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(id);
                    if (track != null) {
                        String desc = describeItem(track);
                        if (desc.length() == 0) {
                            desc = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                    } else {
                        int messageId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            } else {
                break;
            }
        case GROUP_ID_CACHE_DOWNLOAD:
            if (currentPlaylist != null) {
                final AudioItem item = currentPlaylist.getItem(id);
                if (item != null
                        && item.isDownloadable()
                        && !item.media.isLive()) {
                    // The bound service downloads directly. Otherwise a DOWNLOAD intent with
                    // AUTOPLAY false starts the cache service.
                    if (cacheService != null) {
                        cacheService.downloadFile(item.source);
                    } else {
                        intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", item.source);
                        intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;
        case GROUP_ID_CACHE_PLAY:
            if (currentPlaylist != null) {
                final AudioItem item = currentPlaylist.getItem(id);
                if (item != null
                        && item.isDownloadable()
                        && !item.media.isLive()) {
                    // A play intent for this index is wrapped in a PendingIntent, to be fired
                    // after the download finishes. It carries a second PendingIntent that reloads
                    // the playlist from PLAYLIST_FILENAME. Each PendingIntent gets its own request
                    // code from IdGenerator so the two stay distinct.
                    int cancelIntentId = IdGenerator.next();
                    Playlist playlist = currentPlaylist;
                    String title = item.title;
                    intent = new Intent("com.dev.app.hala.turq.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", id);
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio467077_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.dev.app.hala.turq.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio467077_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playerIntent = PendingIntent.getService(this, cancelIntentId, intent, 0);
                    // With a PendingIntent in hand, the download is requested through the bound
                    // service or through a DOWNLOAD intent with AUTOPLAY true. If there is no
                    // PendingIntent, an error is shown. Both paths consume the event.
                    if (playerIntent != null) {
                        if (cacheService != null) {
                            cacheService.downloadItem(item.source, false, true, playerIntent);
                        } else {
                            intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", item.source);
                            intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", true);
                            intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT", playerIntent);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    } else {
                        int messageId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            return true;
        case GROUP_ID_CACHE_CANCEL:
            // Cancelling needs the bound service. Without it the event is consumed silently.
            if (currentPlaylist != null
                    && cacheService != null) {
                AudioItem item = currentPlaylist.getItem(id);
                if (item != null) {
                    cacheService.cancelDownload(item.source);
                }
            }
            return true;
        case GROUP_ID_CACHE_DELETE:
            if (currentPlaylist != null) {
                // A cached file is deleted through the bound service when connected, or through a
                // DELETE intent to the cache service otherwise.
                AudioItem item = currentPlaylist.getItem(id);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedItem(item.source);
                    } else {
                        intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", item.source);
                        startService(intent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The request code is the sound group id given to requestPermissions. A grant applies that
     * sound to pendingTrack. Whatever the result, the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case GROUP_ID_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        case GROUP_ID_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        case GROUP_ID_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. Its result code is not
     * used: canWriteSettings is asked again, and on success the flow goes on to the storage
     * permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingType != -1
                        && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track while the screen is still laid out.
        saveListPosition();
        retained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An expandable list is refreshed from the manager's status on restart. EXPANDED starts a new
     * expand, and SAVED loads the file if it is under a day old. Any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus expanderStatus =
                    Audio467077_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror the reads in onCreate. The scroll position is taken from the live info
        // dialog only while it shows.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayIndex);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change. onPause clears the
        // mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread at each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound only when no binding exists or is in progress. The START
        // action with player type 0 creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.hala.turq.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start. Its connection callback switches the cache
        // file and starts a sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created and registered once per start. onStop unregisters it and nulls
        // the field, so the next start registers a fresh one.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hala.turq.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the disabled controls until the playback service connects and calls updateControls
        // again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Audio467077_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The running sync is cancelled so it posts no row refresh after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start. The
        // spinner is cleared as well.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Refills the info dialog on every showing. Each section's heading, line and text are
        // shown only when its value is non-empty and hidden otherwise. A missing title shows
        // track_has_no_title instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo
                    && trackInfoView != null) {
                TextView infoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTitleView != null) {
                    String txt = trackInfoTitle;
                    if (txt == null || txt.length() == 0) {
                        txt = getString(R.string.track_has_no_title);
                    }
                    infoTitleView.setText(txt);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is applied in a post so it runs after the new description
                        // text has been laid out.
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup. A live stream gets a stats fetch unless its URL is the last one
            // that failed, in which case empty stats are shown. A bundled asset gets a tag read
            // from its file descriptor. Any other track gets a remote tag read.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.media.isLive()) {
                    if (isNewHtml(item.source)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener statsListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onStatsLoaded(StreamStats stats) {
                                trackInfoLoaded(item, stats);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A stream whose statistics could not be had is not fetched again.
                                lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(statsListener);
                        infoTask = fetchTask;
                        fetchTask.execute(item.source);
                        return;
                    }
                    trackInfoLoaded(item, StreamStats.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String artist,
                                                  final String album, final String year) {
                        // The callback clears the pending lookup, then swaps dialogs on the
                        // handler's thread.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty or missing tag title falls back to the playlist
                                    // title. Example: tags with no title for an item titled
                                    // "Intro" show "Intro".
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // An empty stats text hides that section for tag-based info.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoFailed() {
                        // Without tags the info dialog still shows the title and description.
                        trackInfoLoaded(item, StreamStats.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(infoListener);
                    infoTask = assetTask;
                    try {
                        // The asset path joins the playlist folder and the file name. Folder
                        // "music" with "a.mp3" opens "music/a.mp3". A null or empty folder opens
                        // "a.mp3" alone.
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String filename = item.source;
                        String path = filename;
                        if (folder != null
                                && !"".equals(folder)) {
                            path = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An asset that cannot be opened still shows its title and description.
                        trackInfoLoaded(item, StreamStats.empty());
                    }
                    return;
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(item.source);
                return;
            }
            // With no pending item the progress dialog is removed in a post, so the removal runs
            // after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK or cancel ends the showing, so a later recreation does not treat
                            // the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog so the next
            // request builds a fresh one. If no task is running, nothing is removed here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    private void updateControls() {
        // The seek bar is looked up again on each call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls go live only when the service holds this list. The maximum is the track
            // duration, and a position or duration of -1 shows "0:00".
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists,
                    // or the status is the no-track text. This keeps a more specific title that a
                    // broadcast already set.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormat.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int d = audioService.getDuration();
                    if (d != -1) {
                        setTotalTime(TimeFormat.format(d));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second poll, which stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags are handled. The player seeks only while it plays this
                        // list, but the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playing = isPlayingThisPlaylist();
                                if (playing) {
                                    audioService.seekTo(progress);
                                }
                                String text = TimeFormat.format(progress);
                                setCurrentTime(text);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPause(playing);
            } else {
                // The reset path applies to a missing service and to a service playing another
                // list. It blanks the controls, shows no_track, stops blinking and redraws the
                // rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    }

    /**
     * The stored mode name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for a
     * name that is not a PlaylistMode constant. The list, then the service, are consulted only
     * when no preferences are available.
     */
    private PlaylistMode currentPlaylistMode() {
        PlaylistMode pm = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
            pm = PlaylistMode.valueOf(name);
        }
        if (pm == null) {
            if (currentPlaylist != null) {
                pm = currentPlaylist.playlistMode;
            } else if (audioService != null) {
                pm = audioService.getPlaylistMode();
            } else {
                pm = PlaylistMode.SEQUENTIAL;
            }
        }
        return pm;
    }

    /**
     * Same as currentPlaylistMode for the repeat mode, with OFF as the default and the fallback.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode rm = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            rm = RepeatMode.valueOf(name);
        }
        if (rm == null) {
            if (currentPlaylist != null) {
                rm = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Applies the mode to the service and the list, updates the icon and stores the name with a
     * synchronous commit. The message, if non-empty, is shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles this list first. The service's list is shuffled only when hasSameOrder says its
     * order differs from this list's, which is not the case when both are one object after
     * onServiceConnected adopted it.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                boolean differs = currentPlaylist != null ?
                        !p.hasSameOrder(currentPlaylist) : true;
                if (differs) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylist() {
        // The list itself travels through the manager's static loaded-playlist slot, and only the
        // file name goes in the intent.
        Intent intent = new Intent("com.dev.app.hala.turq.Audio467077.PlaylistManager.action.SAVE",
                null, this, Audio467077_PlaylistManager.class);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio467077_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * expiration is a maximum age in milliseconds for the saved file. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.dev.app.hala.turq.Audio467077.PlaylistManager.action.LOAD",
                null, this, Audio467077_PlaylistManager.class);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    private void expandPlaylist() {
        // An empty list carrying the key, modes and id goes into the manager's static slot, and
        // the intent carries the four resource array ids. With SAVE_AFTER_EXPANDING set, the
        // expanded list is written to PLAYLIST_FILENAME. The spinner starts at once.
        Intent intent = new Intent("com.dev.app.hala.turq.Audio467077.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467077_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467077/playlist_895165_532887_467077";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playlistMode = currentPlaylistMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
        Audio467077_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467077_track_files);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467077_track_titles);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467077_track_descriptions);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467077_track_types);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    private void updateList() {
        if (recycler == null) {
            return;
        }
        // The adapter is created once and then only handed the new list, which keeps the
        // recycler's adapter instance stable.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio467077);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recycler.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scrolls back to the row saved by saveListPosition, read from the activity's private
        // preferences. Row 0 is the default.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (currentPlaylist != null
                && audioService != null) {
            // Auto-play never interrupts playback. It starts only when the service is stopped, or
            // paused on a different list. For example, a service paused on this same list makes
            // the pending index be dropped without playing.
            if (autoPlayIndex >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean replace = !currentPlaylist.isSameAs(p);
                if (audioService.isStopped()
                        || (audioService.isPaused() && replace)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                Playlist p = audioService.getPlaylist();
                boolean replace = !currentPlaylist.isSameAs(p);
                if (audioService.isStopped()
                        || (audioService.isPaused() && replace)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row together with the list's player state name and
            // current index.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. The position falls back to the top of the list.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayPause(boolean playing) {
        int playVisibility = View.VISIBLE;
        int pauseVisibility = View.GONE;
        // The pause button replaces play only while this list is the one playing. The buttons are
        // looked up lazily because they may not be cached yet.
        if (playing && isPlayingThisPlaylist()) {
            playVisibility = View.GONE;
            pauseVisibility = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and any other mode
     * set the shuffle drawable tinted secondaryColor.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = secondaryColor;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both ending with
     * primaryColor. OFF and any other mode show the repeat drawable in secondaryColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = secondaryColor;
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateForPlaylistState() {
        updateShuffleIcon(currentPlaylistMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Records the request, then checks storage permission. If a rationale is due, a confirm dialog
     * asks first and passes pendingType as the request code. If permission is already granted, the
     * sound is set at once and the pending pair cleared. The result otherwise arrives in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirm(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio467077.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case GROUP_ID_ALARM:
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
                case GROUP_ID_NOTIFICATION:
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ID_RINGTONE:
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Records the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, while cancel or the negative button clear the pending
     * pair.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirm(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.hala.turq"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 (M). Below that it is treated
     * as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when the service holds this list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhone() {
        boolean found = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            found = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return found;
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void applyTheme(int color) {
        // -1 takes the active color of the toolbar theme. If that theme resolves to 0, the
        // previous primaryColor stays. secondaryColor starts equal to primaryColor and becomes the
        // theme's inactive variant when a toolbar theme exists.
        if (color == -1) {
            int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttributes.getActiveColor(ThemeAttributes.wrapTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int menuResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (menuResId != 0) {
            secondaryColor = ThemeAttributes.getInactiveColor(
                    ThemeAttributes.wrapTheme(this, menuResId), primaryColor);
        }
        // Active controls and time labels take primaryColor, while the shuffle and repeat
        // indicators take secondaryColor until their icon updaters run.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onClick(View ref) {
        if (ref == null) {
            return;
        }
        Intent intent;
        int id = ref.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and plays its current index, or 0 when there is
            // no list.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, prev and next go to the service. Otherwise only
            // the list's own index moves and the rows redraw, without any playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            PlaylistMode current = currentPlaylistMode();
            if (current == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, showing a toast at each step.
            RepeatMode mode = currentRepeatMode();
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void showTrackInfo(AudioItem track, StreamStats stats) {
        String title;
        String desc = "";
        // Stats count only when present and not the empty instance, compared by identity. The song
        // title then follows the track title after a blank line, and the stats text lists, one per
        // line, online or offline status, current and unique listeners, peak, maximum and bitrate.
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                title = track.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                title = track.title;
            }
            int resId = stats.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            desc += getString(resId);
            desc += lineSeparator;
            desc += getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);
            desc += lineSeparator;
            desc += getString(R.string.metadata_peak_listeners, stats.peakListeners);
            desc += lineSeparator;
            desc += getString(R.string.metadata_max_listeners, stats.maxListeners);
            desc += lineSeparator;
            desc += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            title = track.title;
        }
        trackInfoTitle = title;
        trackInfoShoutcast = desc;
        // Tag fields are blanked, so the artist, album and year sections hide for stream or
        // fallback info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    void trackInfoLoaded(final AudioItem track, final StreamStats stats) {
        // Clears the pending lookup at once, then swaps the progress dialog for the info dialog on
        // the handler's thread, scrolled to the top.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(track, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.source);
                }
            });
        }
    }

    // The lookup has ended, so nothing is pending any more.
    void onTrackInfoWaitFinished() {
        infoTask = null;
        pendingItem = null;
    }

    // New info always opens scrolled to the top.
    void onTrackInfoChanged() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog refills the info dialog on every show, so nothing is needed here.
    void prepareTrackInfoDialog() {
    }

    /**
     * The sync task reads this activity's fields from the background thread, so `activity` is
     * set before execute().
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void setTrackTitle(String title) {
        // The text is stored even without a view, so saved state and no-track checks still see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Zeroes the seek bar and time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops the timer only when the label exists, and leaves the label visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null source, or the source of the last failed stats fetch, is not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void playTrack(int index) {
        // The list index is set first so the adapter marks the row even when no service is
        // connected.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) (recycler.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The service gets this list and plays the index from position 0 without resuming. The
        // cached title view is dropped so the next title change looks it up again.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If the service is not bound, it is bound with the same play intent, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void showToast(String message) {
        if (message != null
                && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // The sound is set only with external storage mounted and a valid row. Live streams are
        // refused. A plain ringtone also needs a phone, while notification and alarm sounds do
        // not. The service receives the item, the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem track = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (track != null) {
                    if (track.media.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                typeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone()
                                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            int messageId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    typeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            String url = item.source;
            // For a titled item with album "A", no artist and year "1999", the text is "T (A,
            // 1999)", followed by a space and the source when the item has a URL. An untitled item
            // uses its source alone. The result is always wrapped in listening_to.
            if (title != null
                    && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasYear = year != null
                        && year.length() > 0;
                description = title;
                if (hasAlbum
                        || hasArtist
                        || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += url;
                }
            } else {
                url = item.source;
                if (url != null
                        && url.length() > 0) {
                    description = item.source;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Maps a RingtoneManager type to its display name, and throws for any other type.
     */
    private String typeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is on when the lists match.
    private void applyLoadedPlaylist(Playlist playlist) {
        // Nothing happens without a service and a new list. If the service's list is equal to this
        // activity's current list, the index search is skipped.
        if (audioService != null && playlist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                Playlist.prepare();
                if (!old.isEqualTo(currentPlaylist)) {
                    // A service on an unrelated list keeps it. The new list is not handed over and
                    // its state is not set.
                    if (!old.isSameAs(playlist)) {
                        return;
                    }
                    // The old list's index is kept if it still points at the service's current
                    // item. Otherwise the new list is searched for that item, first as an item and
                    // then by its URL. Example: the old index is 4 but the item now sits at 2 in
                    // the new list, so the index becomes 2.
                    int pos = old.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(old.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem p = audioService.getCurrentItem();
                        if (p != null) {
                            pos = playlist.indexOf(p);
                            if (pos == -1) {
                                pos = playlist.indexOfUrl(p.source);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (playlist.isValidIndex(pos)) {
                        playlist.setCurrentIndex(pos);
                    }
                }
                // The new list takes the service's player state, then goes to the service,
                // starting from position 0.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache entries for this list's tracks with the cache settings, the files on disk
     * and the player's state. It returns whether any entry changed, so onPostExecute can redraw
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio467077 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // The loop with a player also mirrors playback state. The loop without one only checks
            // the cached flags.
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null
                    && activity.cacheService != null) {
                boolean checkCached = CacheSettings.isEnabled();
                boolean checkDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item is used so no row matches
                    // as current.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.source;
                            boolean isCurrent = item.matches(current);
                            // First, handle state changes
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when keeping cached files is
                                    // turned off, or when its local file path is empty or the file
                                    // no longer exists.
                                    boolean deleteFlag = !checkCached;
                                    if (!deleteFlag) {
                                        deleteFlag = activity.cacheService == null
                                                || cacheItem.localPath == null
                                                || cacheItem.localPath.length() == 0
                                                || !new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists();
                                    }
                                    if (deleteFlag) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag is reset to NONE
                                    // if caching is off or its file is gone. Otherwise it is
                                    // marked cached.
                                    boolean deleteFlag = !checkCached;
                                    if (!deleteFlag) {
                                        deleteFlag = activity.cacheService == null
                                                || cacheItem.localPath == null
                                                || cacheItem.localPath.length() == 0
                                                || !new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists();
                                    }
                                    if (deleteFlag) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // started. A PLAYING or STREAMING entry that is not the service's
                                // current track becomes STOPPED.
                                if (checkDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.media.isLive()) {
                                        activity.cacheService.downloadFile(item.source);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrent) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Then mirror the player's state onto the current track
                            if (sameList && isCurrent) {
                                // The current track takes STREAMING or PLAYING while playing, or
                                // PAUSED while paused. A stopped player leaves its entry as it is.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.currentPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.source;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Without a player only the cached and DOWNLOADED checks run.
                                // Entries needing no change skip to the next track without marking
                                // a change.
                                if (cacheItem.cached) {
                                    boolean deleteFlag = !checkCached;
                                    if (!deleteFlag) {
                                        deleteFlag = activity.cacheService == null
                                                || cacheItem.localPath == null
                                                || cacheItem.localPath.length() == 0
                                                || !new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists();
                                    }
                                    if (deleteFlag) {
                                        activity.cacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    boolean deleteFlag = !checkCached;
                                    if (!deleteFlag) {
                                        deleteFlag = activity.cacheService == null
                                                || cacheItem.localPath == null
                                                || cacheItem.localPath.length() == 0
                                                || !new File(activity.cacheService.getLocalPath(cacheItem.localPath)).exists();
                                    }
                                    if (deleteFlag) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only for a sync that was not cancelled and changed something.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()
                    && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter<?> adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A change in the cache redraws the rows, which show whether a track is downloaded.
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this list, so broadcasts about
     * another list leave the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String title;
            if ("com.dev.app.hala.turq.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.hala.turq.extra.STATE");
                intent.getIntExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button with progress 0. Playing
                // refreshes all controls. Paused starts blinking. Stopped resets the progress and
                // blanks a real title. After every state the rows redraw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    default:
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopBlinking();
                        boolean emptyTitle = statusText == null
                                || statusText.equals(getString(R.string.no_track));
                        if (!emptyTitle) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hala.turq.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek extra defaults to 0, and the time label follows the new position.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dev.app.hala.turq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String text = TimeFormat.format(progress);
                    setCurrentTime(text);
                }
            } else if ("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped with a real title already showing,
                // the title is blanked instead.
                title = intent.getStringExtra("com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT");
                if (title == null
                        || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    boolean empty = state == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track));
                    if (empty) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.dev.app.hala.turq.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.hala.turq.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title.
                title = intent.getStringExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * `handToService` is computed before currentPlaylist is replaced, so it compares the service's list
     * against the old activity list. Moving those lines below the assignment would change the
     * result.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On LOADED and EXPANDED the modes are read from preferences before the list is
            // replaced, and the new list comes from the manager's static slot. LOADED also saves
            // the list back and restarts blinking for a paused service.
            boolean handToService = false;
            String action = intent.getAction();
            if ("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    handToService = other == null
                            || other.isSameAs(currentPlaylist);
                }
                RepeatMode repeatMode = currentRepeatMode();
                PlaylistMode playlistMode = currentPlaylistMode();
                Playlist newItems = Audio467077_PlaylistManager.getLoadedPlaylist();
                if (newItems != null) {
                    currentPlaylist = newItems;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    applyLoadedPlaylist(currentPlaylist);
                    updateList();
                    startCacheSync();
                    updateForPlaylistState();
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null
                            && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    handToService = other == null
                            || other.isSameAs(currentPlaylist);
                }
                RepeatMode repeatMode = currentRepeatMode();
                PlaylistMode playlistMode = currentPlaylistMode();
                Playlist newItems = Audio467077_PlaylistManager.getLoadedPlaylist();
                if (newItems != null) {
                    currentPlaylist = newItems;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    applyLoadedPlaylist(currentPlaylist);
                    updateList();
                    startCacheSync();
                    updateForPlaylistState();
                    if (handToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded list arrived.
                stopRefreshing();
            } else if ("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.hala.turq.Audio467077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra names a PlaylistStatus constant. Only an expand error stops the
                // spinner.
                String message = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(message);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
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
}
