/*
 * Shows a track list with playback controls and drives three services: a bound audio player, a
 * bound audio cache, and a playlist manager it talks to through intents. The playlist is either
 * built at once from resource arrays or loaded or expanded by the manager, whose broadcasts
 * install it as currentPlaylist, hand it to the player and refresh the list. The player reports
 * state, position, now-playing text and errors as local broadcasts that update the seek bar, time
 * labels, title and play/pause buttons. Binding and receiver registration happen in onStart and
 * are undone in onStop. Track-info dialogs fetch metadata in background tasks, and row menus set
 * sounds after permission prompts.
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

public class Audio467070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {
    /**
     * Ids for the managed dialogs. DIALOG_TRACK_LOAD is the progress dialog whose onPrepareDialog
     * starts the metadata lookup, and DIALOG_TRACK_INFO shows the result built from the trackInfo
     * fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_LOAD = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Mirrors the text last passed to setTrackTitle, even while the title view is missing. Several
     * checks compare it with the no_track string to decide whether a new title may replace it, and
     * it is saved and restored across recreation.
     */
    private String statusText;
    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Both colors start equal; applyToolbarTheme replaces them. Play, pause, prev, next and the
     * time labels use activeColor, while shuffle and repeat indicators use inactiveColor when
     * their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * audioBound turns true only in onServiceConnected. audioBindPending is set just before
     * bindService, so onStart and playTrackAt do not bind a second time while a connection is
     * still on its way. onStop unbinds when either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the info dialog. showTrackInfo or the TrackInfoTask
     * listener fills them, onPrepareDialog copies them into the view, and onSaveInstanceState
     * keeps them over recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The track-info menu entry sets it before showing the
     * progress dialog. onSaveInstanceState keeps it while non-null, and onCreate then treats the
     * restored screen as still loading info.
     */
    AudioItem pendingTrackInfo;
    TrackInfoTask trackLoadTask;
    /**
     * Source URL of the last stream whose metadata fetch reported an error. isNewHtml compares
     * against it to skip repeated fetches. Being volatile, a write made on another thread is seen
     * by later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It chooses
     * loading over direct building in onCreate, and enables the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private boolean retainedInstance;
    protected android.support.v7.widget.RecyclerView recyclerView;

    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshAnimating remembers a refresh spinner requested while the refresh menu item did not
     * exist yet; onCreateOptionsMenu applies it once the item is there. needRefreshAction decides
     * whether the refresh item stays in the menu.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist currentPlaylist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flags that decide which row context-menu entries are offered and handled; shareMenuEnabled
     * controls the share action in the options menu.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Resolved once in onCreate through AudioLabels; the share actions fall back to a caption
     * built from it when a track gives no text.
     */
    int labelId = -1;
    /**
     * Records req and trackIndex so the permission answer or the confirm dialog can finish the
     * job. Without WRITE_EXTERNAL_STORAGE it either explains first (when the system asks for a
     * rationale) or requests at once, using req as the request code. With the permission it acts
     * immediately. Codes 1, 2 and 3 mean ringtone, notification and alarm, matching the
     * context-menu groups. For example, req 2 with index 5 and the permission granted calls
     * setAsSound(5, TYPE_NOTIFICATION) and clears both pending fields.
     */
    private void retryStoragePermission(final int req, int trackIndex) {
        pendingRequest = req;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequest, so the answer
                                        // reaches onRequestPermissionsResult with the same 1 to 3
                                        // code, and that method reads pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Audio467070.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    default:
                                        // The negative button lands here as well, because
                                        // showConfirmDialog gives both buttons this listener;
                                        // clearing the pending fields stops any later result from
                                        // acting on them.
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, req);
            }
        } else {
            // Any req other than 1 to 3 does nothing here but still clears the pending fields
            // below.
            switch (req) {
                case 1: setAsSound(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(trackIndex, android.media.RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing maxAgeMillis
     * as the maximum age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.hala.turq.Audio467070.PlaylistManager.action.LOAD", null, this, Audio467070_PlaylistManager.class);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467070_playlist.json");
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" joined with "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog, fills
     * the trackInfo fields and opens the info dialog. Called from the metadata listener, the
     * failure paths of the other lookups, and the case where a stream's URL failed before.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackLoadTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_LOAD);
                    String shoutcast = "";
                    // Null, or the object StreamStats.empty() returns (compared by reference),
                    // gives title-only info with an empty stream section.
                    if (stats != null && stats != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, an item titled "Radio X" with song title "Song" gives
                        // "Radio X", a blank line, then "Song"; an empty song title leaves just
                        // "Radio X".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + stats.getSongTitle()) : item.title;
                        // Builds five lines joined by the system line separator: online or offline
                        // (status non-zero means online), current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier track do not
                    // linger; onPrepareDialog hides the rows of empty fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true, and onSaveInstanceState saves the scroll offset
                    // only then.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.source);
                }
            });
        }
    }

    /**
     * Track-info steps shared with the extracted callbacks: the lookup has ended, the shown
     * info has changed, and the info dialog is about to be shown.
     */
    void onTrackInfoWaitFinished() {
        trackLoadTask = null;
        pendingTrackInfo = null;
    }

    void onTrackInfoChanged() {
        // The scroll offset returns to the top so new content is not shown at an old position.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Hands the given playlist to the audio service, carrying over the position of the
     * track that the service is currently playing.
     */
    private void updateServicePlaylist(Playlist playlist) {
        // Needs both a bound service and a playlist; otherwise the service keeps what it has.
        if (audioService != null && playlist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                Playlist.prepare();
                // Here currentPlaylist is normally the same object as playlist, since both callers
                // pass it. When the service's old playlist is equal to it, no index needs carrying
                // over.
                if (!old.isEqualTo(currentPlaylist)) {
                    // A service holding a different playlist is left alone: the method returns
                    // without handing this one over.
                    if (!old.isSameAs(playlist)) {
                        return;
                    }
                    // The old current index is kept when it still points at the item the service
                    // is playing. Otherwise the playing item is searched in the new list, first as
                    // an item, then by its source URL. For example, old index -1 with the playing
                    // item at position 2 of the new list gives 2. With nothing playing the index
                    // becomes -1 and stays unapplied.
                    int index = old.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUrl(current.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so rows and saved state
                // show what the service is doing.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns false without a cache service or for a null or empty path. Otherwise it maps the
     * path through getLocalPath and checks that the file exists. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, apply the repeat and shuffle modes from preferences, hand it to the service and
     * redraw. LOADED also saves and refreshes the controls, while EXPANDED stops the refresh
     * spinner. NOT_LOADED falls back to expansion. ERROR stops the spinner only for
     * ERROR_EXPANDING. PLAYLIST_SAVED is registered but takes no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the screen's previous one. True when the service has no playlist
                // or holds that previous playlist.
                boolean pendingAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist playlist = Audio467070_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.playlistMode = shuffle;
                    updateServicePlaylist(currentPlaylist);
                    updateListView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // In that case the new playlist is handed over again without conditions,
                    // replacing whatever updateServicePlaylist left, and playback will start from
                    // position 0.
                    if (pendingAutoPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist starts the blinking of the time label, as
                    // the Paused state broadcast does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pendingAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist playlist = Audio467070_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.playlistMode = shuffle;
                    updateServicePlaylist(currentPlaylist);
                    updateListView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (pendingAutoPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the outcome of setting a ringtone is not shown
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast.
     */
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
     * Drops every broadcast while the service is not bound or not playing this screen's playlist,
     * so another playlist's events never touch these controls. STATE_CHANGED maps the state to
     * buttons, seek bar, title and blinking. POSITION_CHANGED moves the seek bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the message as the title. TRACK_CHANGED
     * is registered but has no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.dev.app.hala.turq.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.hala.turq.extra.STATE");
                intent.getIntExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                // The extra must hold a PlayerState name: valueOf throws for null or unknown text.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While preparing, the pause button already shows and the seek bar and time
                    // restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it may need looking up again here.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears a real track title but leaves the no_track text
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so the row marks for the playing track
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hala.turq.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.hala.turq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string. A non-empty text while the player
                // is stopped blanks the title instead, unless it already shows no_track; for
                // example, "Song A" arriving while stopped with "Song B" shown gives an empty
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dev.app.hala.turq.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which must branch on the button; back or a touch outside
     * calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play or pause. "Playing" counts only when the service is playing this
     * screen's playlist, so another playlist's playback shows the play button here. Both buttons
     * are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than the last failed one. For example, after a failure on URL
     * U, isNewHtml(U) is false and any other URL gives true; null always gives false.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package. Request code 50 brings the return to onActivityResult, which moves on to the
     * storage permission only if writing is now allowed. Dismissing the dialog clears the pending
     * fields.
     */
    private void showWriteSettingsPermission(final int req, int trackIndex) {
        pendingRequest = req;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.hala.turq"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses a single Toast, so quick presses replace its text instead of stacking messages. Null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The value 0xffffffff, which equals -1 as onCreate passes, means "take the active color from
     * the toolbar_theme attribute". Any other value becomes activeColor. When the value is -1 and
     * the theme attribute is missing, activeColor keeps its previous value. The inactive color is
     * then derived from the theme and the active one. Controls are tinted with the active color,
     * and the shuffle and repeat indicators with the inactive one.
     */
    private void applyToolbarTheme(int toolbar) {
        if (toolbar == 0xffffffff) {
            int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbar = ThemeAttributes.getActiveColor(ThemeAttributes.wrapTheme(this, theme));
                activeColor = toolbar;
            }
        } else {
            activeColor = toolbar;
        }
        inactiveColor = activeColor;

        int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrapTheme(this, theme), activeColor);
        }

        // apply theme overrides
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(activeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(activeColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) text.setTextColor(activeColor);
    }

    /**
     * -1 in both means nothing pending. The permission flows set them, and onActivityResult,
     * onRequestPermissionsResult or the dialogs consume and clear them.
     */
    private int pendingRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * btn is a track index. The checks run in order: external storage mounted, a playlist present,
     * a valid index, not a live stream, and telephony for ringtones. Each failure shows a long
     * toast and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the sound type; its broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int btn, int type) {
        boolean available = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
        }
        if (!available) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(btn)) {
            item = currentPlaylist.getItem(btn);
        }
        if (item != null) {
            if (item.media.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Time labels are looked up lazily; when the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels. Any other value throws
     * IllegalArgumentException; the callers pass only these three.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case android.media.RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case android.media.RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Moves the playlist's current index, then takes the item from the list adapter. Only with
     * both an item and a service does it hand the playlist over with start 0, resume off, and send
     * the play intent with the index. Without a service only the index moves.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // An unbound service is bound with the same intent and marked pending;
            // onServiceConnected then refreshes the controls. When already bound they refresh at
            // once.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the no_track
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of showWriteSettingsPermission. The decision rests on
        // canWriteSettings, not on resultCode. When writing is now allowed and a request is
        // pending, it goes on to the storage permission; otherwise the pending fields are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    retryStoragePermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False without a service or a playlist. Most playback controls and the service receiver use
     * it to tell this screen's playback from another playlist's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the playlist shell with the fixed key, automatic updates, the stored modes and the
     * class name as id. It registers this shell as the manager's current playlist before sending
     * EXPAND, and the resource array ids travel in the intent. The manager saves after expanding
     * and answers with PLAYLIST_EXPANDED or ERROR. The refresh spinner starts here and stops in
     * the receiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.hala.turq.Audio467070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467070_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio467070/playlist_895165_532887_467070";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio467070_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467070_track_files);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467070_track_titles);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467070_track_descriptions);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467070_track_types);
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467070_playlist.json");
        expandIntent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, passing this activity as click and menu listener; later
     * calls swap the playlist in. Each call starts a cache sync and scrolls back to the row saved
     * under listIndex by savePlaybackState.
     */
    private void updateListView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio467070));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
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

        // Without a service, autoplay waits for onServiceConnected, which runs the same
        // launch-index and autoPlayPending steps.
        if (currentPlaylist == null || audioService == null) return;
        // A track index from the launch intent takes precedence over autoPlayPending. It plays
        // only while the service is stopped, or is paused on another playlist. The index is
        // consumed even when it does not play.
        if (autoPlayTrack >= 0) {
            boolean pendingAutoPlay = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !pendingAutoPlay)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean pendingAutoPlay = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !pendingAutoPlay)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached after either branch, so the pending autoplay is cleared after one attempt
        // whether or not it played.
        autoPlayPending = false;
    }

    /**
     * A named preference file holding the shuffle and repeat modes; the scroll position goes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dev.app.hala.turq.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE decides, with OFF when nothing is stored; valueOf throws for a stored
     * name that is not a RepeatMode. The chain below is used only when no preference value was
     * read: the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (currentPlaylist != null) {
                value = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL when nothing is stored.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode value = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            value = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (currentPlaylist != null) {
                value = currentPlaylist.playlistMode;
            } else if (audioService != null) {
                value = audioService.getPlaylistMode();
            } else {
                value = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state and current index when a playlist exists. commit writes at once, so the values are on
     * disk before the activity may be stopped. Without a layout manager nothing is saved.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0; // no completely visible item, so start at the top
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Play sends the playlist's current index (0 without a playlist). Prev and next go to the
     * service when it plays this playlist; otherwise they only move the playlist's own cursor and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio467070.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio467070.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, shuffling this one first.
     * The service's playlist is shuffled on its own only when there is no screen playlist or the
     * two orders differ. The mode is then shown, stored in preferences and announced by a toast
     * when a message is given.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if ((currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist))) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
     * told apart by the active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist when present, then updates the icon and stores
     * it. The options-menu entries pass a null message, so no toast shows for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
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
     * The item id carries the row position and the group id the action, as set in
     * onCreateItemContextMenu; id -1 goes to the superclass. Group 6 only records the track and
     * shows the progress dialog, whose onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == 6) { // track info
            if (currentPlaylist != null) {
                AudioItem track = currentPlaylist.getItem(position);
                if (track != null) {
                    track.media.isLive();
                    pendingTrackInfo = track;
                    showDialog(DIALOG_TRACK_LOAD);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            // Groups 1 to 3 check write-settings first and storage second: with write-settings
            // allowed they go straight to retryStoragePermission, otherwise through the settings
            // screen, which resumes in onActivityResult.
            case 1: // ringtone
                if (ringtoneMenu) {
                    if (canWriteSettings()) {
                        retryStoragePermission(1, position);
                    } else {
                        showWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        retryStoragePermission(2, position);
                    } else {
                        showWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        retryStoragePermission(3, position);
                    } else {
                        showWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the row's describeTrack text as plain text; a missing playlist or item shows
            // an error toast instead.
            case 4: // share
                if (shareMenu) {
                    int messageId = 0;
                    String msg = "";
                    Intent intent = null;
                    AudioItem track = null;
                    if (currentPlaylist != null) {
                        track = currentPlaylist.getItem(position);
                        if (track != null) {
                            msg = describeTrack(track);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // download and play
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.media.isLive()) {
                        // Each download gets a fresh request code, because PendingIntents with
                        // equal intents and equal request codes would stand for the same intent,
                        // and a later track would replace an earlier one.
                        int downloadReqCode = IdGenerator.next();
                        Playlist playlistToPlay = currentPlaylist;
                        String title = track.title;

                        // The deferred play request names the track index, the playlist id, the
                        // manager's action prefix and the title. It also carries a PendingIntent
                        // wrapping the manager intent built for the saved playlist file name.
                        Intent playIntent = new Intent("com.dev.app.hala.turq.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_MANAGER_PREFIX", Audio467070_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.hala.turq.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio467070_PlaylistManager.createLoadIntent(this, "Audio467070_playlist.json");
                        playIntent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, downloadReqCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly with the play
                            // PendingIntent. Otherwise a DOWNLOAD intent with the autoplay extras
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.source, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", track.source);
                                intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                // Download only: the same checks as group 11, with no play request attached.
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.media.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.source);
                        } else {
                            Intent intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", track.source);
                            intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.source);
                    }
                }
                break;
            case 14: // play
            case 15: // play track
            {
                playTrackAt(position);
                logEvent = true;
                break;
            }
            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; other rows do nothing.
                if (audioService != null && currentPlaylist != null) {
                    // determine if current playlist is active (in the controller)
                    boolean isActive = (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position));
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && currentPlaylist != null) {
                    // determine if current playlist is active (in the controller)
                    boolean isActive = (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position));
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // restart
                // Restart rewinds the active track to 0 and resets the saved progress under the
                // row's item key. For a row that is not playing, only the saved progress is reset,
                // and that needs the cache service. The rows redraw only when something changed.
                if (audioService != null && currentPlaylist != null) {
                    // determine if current playlist is active (in the controller)
                    boolean updateListWhenDone = false;
                    boolean isActive = (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position));
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(currentPlaylist.getItemKey(position), 0);
                        }
                        updateListWhenDone = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(currentPlaylist.getItemKey(position), 0);
                        updateListWhenDone = true;
                    }
                    if (updateListWhenDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedItem(track.source);
                        } else {
                            Intent intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", track.source);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play and download-and-play actions set logEvent.
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Share is shown as an action when enabled and removed otherwise. The refresh item stays only
     * when needRefreshAction is set, and a spinner requested before the menu existed is applied
     * now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels a running lookup and drops references; unbinding from the service already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // With a track in the service the caption is listening_to of the now-playing text
                // (unless that is empty or the no_track string), followed by a space and the
                // source when the item has a URL. For example, text T and source S give
                // listening_to(T) then " S". Otherwise it is the playlist's current track through
                // describeTrack, and as a last resort the label.
                String caption = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (caption.length() > 0) caption += " ";
                        caption += track.source;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    caption = describeTrack(currentPlaylist.getCurrentItem());
                }
                if (caption.length() == 0) {
                    caption = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, caption);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before re-expanding, so updateListView can restore
                // it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // The shuffle entries leave handled false, so the superclass also receives them
                // after the mode changes.
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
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
        if (handled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the scroll position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is about to show, so the track-info lookup starts here
     * rather than in the menu handler.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the title, with a fallback string when empty. Artist, album, year, stream
            // stats and description each show their heading, divider and text when non-empty, and
            // all three are hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View h = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (h != null) h.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                h = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (h != null) h.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                h = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (h != null) h.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                h = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (h != null) h.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                h = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out; ScrollView clamps
                            // scrollTo to its content size, so an earlier call could not reach the
                            // saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (h != null) h.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_LOAD) {
            // Live streams fetch stream metadata unless their URL failed before, in which case
            // title-only info shows at once. Assets are read through a file descriptor, and other
            // tracks are looked up remotely by URL. Each task is kept in trackLoadTask so
            // cancelling the progress dialog can stop it.
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                if (item.media.isLive()) {
                    if (isNewHtml(item.source)) {
                        pendingTrackInfo = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onStatsLoaded(StreamStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembering the failed URL makes isNewHtml false for it, so
                                // reopening the info for the same stream skips the fetch. The
                                // title-only info follows from onStatsLoaded(null).
                                lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackLoadTask = metadataTask;
                        // The task receives only the stream URL; the listener above carries the
                        // item to showTrackInfo.
                        metadataTask.execute(new String[]{item.source});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                pendingTrackInfo = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                        trackLoadTask = null;
                        pendingTrackInfo = null;
                        removeDialog(DIALOG_TRACK_LOAD);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }

                    @Override
                    public void onTrackInfoFailed() {
                        showTrackInfo(item, StreamStats.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(listener);
                    trackLoadTask = assetTask;
                    try {
                        String fileName = item.source;
                        // For example, folder "audio" and source "a.mp3" give "audio/a.mp3", while
                        // an empty or null folder, or a playlist still loading after a recreation,
                        // gives just "a.mp3".
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // For example, folder "audio" and source "a.mp3" give "audio/a.mp3".
                        String fullName = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, such as a missing file.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackLoadTask = null;
                        pendingTrackInfo = null;

                        // On failure the title-only info is posted, closing the progress dialog on
                        // the main thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackLoadTask = remoteTask;
                remoteTask.execute(new String[]{item.source});
            } else {
                // With no pending item, for example after a recreation with nothing to load, the
                // progress dialog is removed on the next turn of the main thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_LOAD);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int checkId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemCheck = modeMenu.findItem(checkId);
                if (itemCheck != null) {
                    itemCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem itemCheck = repeatMenu.findItem(checkId);
                if (itemCheck != null) {
                    itemCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from retryStoragePermission. A grant sets the sound for pendingTrackIndex;
     * a denial or an empty result does nothing. The pending fields are cleared on every path,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. The manager's stored status decides: EXPANDED
     * expands again, SAVED loads the file when it is at most a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio467070_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads. The info dialog's scroll offset is read from the view
     * now, so a reopened dialog returns to it. refreshAnimating is saved as
     * StartProgressWhenActionReady.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putInt("AutoPlayTrack", autoPlayTrack);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent once per start, binds the cache service, and
     * registers the four local receivers. Each receiver is created only when its field is null, so
     * a second onStart without an onStop does not register twice. The controls refresh at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.dev.app.hala.turq.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService reports whether the binding began; recording that keeps onStop from
            // unbinding a connection that was never bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hala.turq.Audio467070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the cache sync, unbinds both services
     * and unregisters every receiver. Views are dropped so they are looked up afresh, and the
     * spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio467070_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind must be unbound too, because bindService has already registered the
        // connection even before onServiceConnected runs.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

    /**
     * A toolbar color other than 0xffffffff paints the controls bar; the text color goes to
     * applyToolbarTheme, where 0xffffffff means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int text) {
        if (toolbar != 0xffffffff) {
            toolbarColor = toolbar;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The progress dialog is indeterminate. Cancelling it stops the running lookup, clears the
     * pending track and removes the dialog, but only when a task exists. The info dialog's view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_TRACK_LOAD) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    if (trackLoadTask != null) {
                        trackLoadTask.cancel(true);
                        trackLoadTask = null;
                        pendingTrackInfo = null;
                        removeDialog(DIALOG_TRACK_LOAD);
                    }
                }
            });
            return progressDialog;
        }
        else if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        } else {
            return super.onCreateDialog(id);
        }
    }
    /**
     * True when no telephony manager is returned, or the phone type is not PHONE_TYPE_NONE. A
     * device without a phone radio gives false, which hides the ringtone entry and blocks setting
     * a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M there is no such permission, so the result is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the service from the binder's reference, refreshes the controls and resumes blinking
     * when it is paused on this playlist. A service with no or an empty playlist receives this
     * one. A service already holding the same playlist has its instance adopted, so screen and
     * service share one object and the adapter shows it. The launch index, or else
     * autoPlayPending, then starts playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist old = audioService.getPlaylist();
                if (old == null || old.size() == 0) {
                    // the service has no playlist yet, so give it the current one
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (currentPlaylist.isSameAs(old)) {
                        currentPlaylist = old;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(old);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Stores the service and uses it as cacheListener. It calls switchFile with the shared cache
     * file name and queueMergeAndDelete with this screen's own file name, then starts a row sync
     * now that the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheListener = audioCacheService;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio467070_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    private AudioCacheListener cacheListener;

    /**
     * Brings the rows' cache state in line with the cache service in the background.
     */
    private void startCacheSync() {
        // A fresh task for each call, since an AsyncTask runs only once; the field holds the
        // latest one so onStop can cancel it. The activity reference must be set before execute.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Stops the timer and leaves the time label visible; does nothing while the label has not been
     * looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each run flips the time label between visible and invisible, giving the blink that marks a
     * paused track.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * With the menu item present, the progress layout becomes its action view and the flag clears.
     * Without it the flag stays true, so onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Updates the seek bar and time from the service once per run, and reschedules itself after
     * 1000 ms only while the service is playing, so updates end when playback pauses or stops. A
     * position of -1 shows "0:00", and SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private boolean blinkVisible = false;
    /**
     * Looks up the seek bar again each time. While the service plays this playlist the bar is
     * enabled: with a track it takes the duration as maximum, position and total time, and the
     * one-second updater starts when playing. Drags call seekTo only on user moves. Otherwise
     * everything resets to zero, no_track shows and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown or the
                    // no_track text is, so a newer broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The manager reads the playlist from its static current value, so it must be set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.dev.app.hala.turq.Audio467070.PlaylistManager.action.SAVE", null, this, Audio467070_PlaylistManager.class);
        save.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467070_playlist.json");
        Audio467070_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(save);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as item id and an action number as group id, matching the
     * cases in onContextItemSelected. Invalid positions or a missing playlist give an empty menu.
     * The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries, each offered where its handler in onContextItemSelected
            // acts. Without the cache service only download and play are offered.
            if (item != null) {
                boolean downloadable = item.isDownloadable() && !item.media.isLive();
                CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty());
                // A queued or running download counts as downloading: it hides the download
                // entries and, with the cache service bound, offers cancel.
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                if (downloadable && !cacheItem.cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (audioCacheService != null) {
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Current means the service plays this playlist and this row is its current
                    // track; resume shows only when paused, pause and stop whenever current.
                    boolean current = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position);
                    if (current && audioService.isPaused()) {
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    }
                    if (current) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    if (cacheItem.cached) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467070_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentResolver whether the parent screen is reachable for the "material"
        // key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views and list, restores saved state, and takes the launch track index on a
     * fresh start. If the manager is not already loading or expanding, an expandable playlist is
     * loaded (or expanded when no file exists) and any other is built at once. When the manager is
     * busy this screen waits for its broadcast and shows the spinner while expanding. Volume keys,
     * the ad, the rotation and the theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467070_activity_title);
        // The controls bar is a ViewStub replaced by the music_controls layout; the play and other
        // buttons exist only after this inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }
        // The layout must contain the recycler view; rows keep a fixed size, so content changes do
        // not relayout the list itself.
        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AudioLabels.getLabelId(this);
        }

        boolean loadingTrackInfo = false;
        // Restores the fields saved by onSaveInstanceState. A restored pendingTrackInfo means a
        // lookup was under way, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            loadingTrackInfo = (pendingTrackInfo != null);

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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        // A recreated screen takes a launch track still pending from its saved state instead.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested at launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio467070_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467070_track_types, R.array.Audio467070_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // DateUtils.DAY_IN_MILLIS (24 h) is passed as the maximum age of
                // the saved playlist. A value of 0 is passed instead when the track info dialog
                // was showing or a lookup was pending.
                loadPlaylist(showingTrackInfo || loadingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built from the resource arrays right away, without
                // the manager. Its key and id are the same values that expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467070/playlist_895165_532887_467070";
                expander = expander.withResources(this, R.array.Audio467070_track_files, R.array.Audio467070_track_titles, R.array.Audio467070_track_descriptions, R.array.Audio467070_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                currentPlaylist = expander.build();
                updateListView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy the expandable flag is computed here;
                // after recreation the saved value stands.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio467070_track_types, R.array.Audio467070_track_files);
            }
            if (Audio467070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 equals 0xffffffff, so the colors come from the theme until onToolbarSwatchReady
        // supplies a text color.
        applyToolbarTheme(-1);
    }

    private int rotation = -1;
    /**
     * -1 means no launch track pending; updateListView or onServiceConnected consumes it,
     * whichever first has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * A titled item gives the title, then the non-empty artist, album and year in brackets joined
     * by ", ", then a space and the source when the item has a URL. For example, title "T", album
     * "B", year "Y" and no URL give "T (B, Y)". An untitled item falls back to its source. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String content = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String when = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasWhen = (when != null && when.length() > 0);
                if (hasArtist || hasAlbum || hasWhen) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasWhen) {
                            title += ", " + when;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasWhen) {
                            title += ", " + when;
                        }
                    } else if (hasWhen) {
                        title += when;
                    }
                    title += ")";
                }
                content = title;
                if (item.hasUrl()) {
                    if (content.length() > 0) content += " ";
                    content += item.source;
                }
            }
            else {
                String source = item.source;
                if (source != null && source.length() > 0) content = item.source;
            }
        }
        return getString(R.string.listening_to, content);
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on storage
     * and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields
         * directly from the background thread.
         */
        Audio467070 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, each row is checked against storage and the
                // player. A cached flag whose file is missing or whose storage setting is off is
                // cleared. A DOWNLOADED state gains the flag when the file exists and falls back
                // to NONE otherwise. Queued rows start downloading when auto-download is allowed,
                // and a row marked playing or streaming that is not the current track becomes
                // STOPPED.
                if (activity.audioService != null) {
                    boolean playingThis = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent is used only together with playingThis, so the empty item merely
                    // fills the slot when the service plays another playlist.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String source = track.source;
                            boolean isCurrent = track.matches(current);
                            if (activity.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read before any update above decides this step.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.media.isLive()) {
                                        activity.audioCacheService.downloadFile(track.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its state when the player is neither.
                            if (playingThis && isCurrent) {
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
                                activity.audioCacheService.setItemState(source, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag and file checks run; rows already in
                    // line skip ahead without counting as a change.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String source = track.source;
                            if (activity.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows redraw only when something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
