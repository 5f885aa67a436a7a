/*
 * Shows one playlist of audio tracks with player controls and keeps it in step with a bound
 * AudioService, a bound AudioCacheService and the Audio467071_PlaylistManager service, which
 * loads, expands and saves the playlist file. The playlist is either built at once from resource
 * arrays in onCreate or delivered later through a manager broadcast. Either way it is adopted by
 * attachToService and shown through a PlaylistAdapter in the RecyclerView. User actions become
 * startService intents to the audio or cache service, and the local broadcasts those services send
 * back drive the seek bar, play/pause buttons, title line and row redraws. The playlist,
 * audioService and the auto-play fields are shared by the connection callbacks, the receivers and
 * the lifecycle methods. Binding and receiver registration happen in onStart and are undone in
 * onStop, so every handler allows for a missing service or view.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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

public class Audio467071 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener
{
    /**
     * -1 means not yet resolved; onCreate fills it with the app label's string resource.
     */
    int labelId = -1;
    /**
     * Static, so one resolver is shared by every instance of this screen; isParentReachable is its
     * only caller here.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * The two pending fields hold -1 when no ringtone, notification or alarm request is waiting on
     * a permission answer; each permission path sets both together and clears both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean flagEnabled = true;
    /**
     * Replaced in onStart by the value from PodcastPreferences; STREAM holds only until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick taps on shuffle or repeat replace the
     * visible text instead of queueing new toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Default ARGB tint for the main controls until applyThemeColors derives one from the toolbar
     * theme or swatch.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators; applyThemeColors sets it from the theme's
     * inactive color, so an indicator drawn with it reads as switched off.
     */
    private int accentIconColor = 0xdfffffff;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack and onStart read
     * it to decide whether a bind is still needed.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value from onStart, is set again on connect, and tells onStop
     * whether to unbind the cache connection.
     */
    private boolean cacheBound;
    /**
     * Marks a bind that has been asked for but may not have connected yet, so onStart does not
     * bind twice and onStop still unbinds a connection that never reported in.
     */
    private boolean bindRequested = false;
    /**
     * The four menu flags gate both the context menu entries and their handlers in
     * onContextItemSelected; the share-action flag decides in onCreateOptionsMenu whether share is
     * pinned to the toolbar or removed.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Each receiver is non-null only while registered; onStart creates and registers it if null
     * and onStop unregisters and nulls it, which keeps registration to one per start.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started sync so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on each blink tick; it says whether the next tick shows or hides the current-time
     * label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * the dialogs are touched on the main thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open; saved with the trackInfo fields so a
     * recreated screen can restore the dialog contents.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description; captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running; onPrepareDialog for dialog 3 reads it to choose the
     * lookup, and it is saved as a Parcelable so a lookup can be restarted after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Source of the last live stream whose stats came back null or empty; isNewHtml compares
     * against it so that stream is not fetched again. Volatile because the metadata listener
     * writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager
     * service; then loading, expanding and saving go through that service and the refresh menu
     * entry is kept.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to start once both playlist and service are ready, or -1 for none; taken from
     * the launch intent or from saved state and consumed by onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no autoPlayTrack is waiting, the first ready point plays track 0; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True after onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean wasRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item when the options menu has one; showRefreshButton swaps its action view
     * for a progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * apply it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle, even if no view was found; several places compare it
     * with the no_track string to tell the idle title from real text.
     */
    private String statusText;
    /**
     * The playlist this screen shows. It may be replaced by the service's own instance in
     * onServiceConnected or by a manager-loaded one in PlaylistManagerReceiver, and is null until
     * one of the build paths runs.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles this
     * screen's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is taken from the binder's serviceRef; the null checks that follow allow
            // for get() yielding no service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // On a rebind to a player already paused on this playlist, the blinking time is
            // started here so the paused look shows at once.
            if(audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlayerState ps = audioService.getState();
                if(ps == AudioService.PlayerState.Paused)
                {
                    if(blinker != null)
                        blinker.start();
                }
            }

            // If the service holds a non-empty playlist that isSameAs ours, its instance is
            // adopted so both sides share one object with one current index and state. If the
            // service has none or an empty one, ours is handed over. If it holds a different
            // playlist, neither branch runs and both keep their own.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Playback started from this screen begins at the start of a track, not at
                        // a saved resume point.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // An auto-play request from the launching intent runs once, then resets to -1 so a
                // later rebind does not restart it. autoPlayPending is cleared too, so track 0 is
                // not played as well.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which may differ from the modes
            // of the playlist just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value, so later code still
            // sees a non-null reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. It points the service at the shared cache file,
     * queues the older per-screen cache file to be merged in and removed, and runs a first cache
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The cache service also serves as the cache listener; it is cleared again on
            // disconnect.
            cacheListener = audioCacheService;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio467071_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the label from blinkVisible and then flips it, so
            // successive ticks alternate; stopBlinking leaves the label visible.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It stops reposting itself as soon as
     * isPlaying is false, so it must be restarted by updatePlaybackUi when playback resumes.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // seekBar is nulled in onStop, so a post that runs after the screen stopped ends here.
            if(audioService == null || seekBar == null)
                return;
            int pos = audioService.getPosition();
            // A position of -1 means none is known; setProgress keeps progress within the bar's
            // range and the label falls back to 0:00.
            if(pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates. Registered in onStart for state, position,
     * now-playing text, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is ignored unless the service is playing this screen's playlist, so
            // another playlist's broadcasts never touch this screen.
            if(!isPlayingThisPlaylist())
                return;
            if("com.dev.app.hala.turq.broadcast.STATE_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.dev.app.hala.turq.extra.STATE");
                intent.getIntExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlayerState constant; valueOf throws for
                // anything else, including null.
                AudioService.PlayerState pstate = AudioService.PlayerState.valueOf(s);
                switch(pstate)
                {
                    // Preparing shows the pause button and resets progress and time so the new
                    // track does not show the old position.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // seekBar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only if it is not already the no_track text, so the
                        // idle message is kept.
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;

                    // A pause keeps the last position and blinks the current time until playing
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows show player state, so every state change redraws the list. recyclerView is
                // set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.dev.app.hala.turq.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position comes straight from the broadcast, so the bar and label follow
                    // seeks made elsewhere, such as from a notification.
                    int pos = intent.getIntExtra("com.dev.app.hala.turq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. When the player is stopped
                // and the title is not already no_track, the title is blanked: a stopped player
                // with "Song" showing ends with an empty title, while one already showing no_track
                // keeps it.
                if(s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        s = "";
                setTrackTitle(s);
            }
            else if("com.dev.app.hala.turq.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.dev.app.hala.turq.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title line; a missing message leaves the
                // title unchanged.
                String s = intent.getStringExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE");
                if(s != null)
                    setTrackTitle(s);
            }
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE action and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A change in the cache redraws the rows, which show whether a track is downloaded.
            if(recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dev.app.hala.turq.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from Audio467071_PlaylistManager: a loaded or expanded playlist is taken
     * from the manager's shared slot, a failed load falls back to expansion, and an expansion
     * error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is on one that isSameAs the old one, meaning the new playlist should
                // also become the service's.
                boolean playing = false;
                if(audioService != null)
                    playing = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) == true;
                // Modes are read from preferences before the swap and written onto the loaded
                // playlist, so the user's stored shuffle and repeat settings win over whatever the
                // file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio467071_PlaylistManager.getSharedPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    // Copies the service's position and state into the loaded playlist and hands
                    // it to the service when their identities match.
                    attachToService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written straight back through the manager; the expanded
                    // branch below skips this step.
                    savePlaylist();
                    // playing can only be true when audioService was non-null above, so the
                    // service is present here.
                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if(audioService != null)
                    {
                        // As on connect, a player already paused on this playlist gets the
                        // blinking time at once.
                        if(isPlayingThisPlaylist())
                        {
                            AudioService.PlayerState ps = audioService.getState();
                            if(ps == AudioService.PlayerState.Paused)
                            {
                                if(blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no stored playlist to load, the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case except for the save, since the expand intent asks
                // the manager to save after expanding; the spinner is hidden even when no playlist
                // came back.
                boolean playing = false;
                if(audioService != null)
                    playing = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) == true;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio467071_PlaylistManager.getSharedPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    attachToService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();
            }
            else if("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dev.app.hala.turq.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, ending the spinner started by expandPlaylist.
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch(pstatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's record for each playlist row in line with the files on disk and,
     * when the audio service is bound, with what is playing. doInBackground runs on a worker
     * thread reading the activity's fields; onPostExecute runs on the main thread and redraws the
     * list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio467071 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            // Both the playlist and the cache service are needed; without either the task reports
            // no change.
            if(activity.playlist == null || activity.audioCacheService == null)
            {
                if(activity.playlist != null)
                {
                    AudioCacheService acs = activity.audioCacheService;
                }
            }
            else
            {
                // With caching disabled every local file counts as missing, so cached flags are
                // cleared and DOWNLOADED records go back to NONE.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                // With the audio service, play states are reconciled too; the else branch below
                // only checks files.
                if(activity.audioService != null)
                {
                    // audioItem is the service's current item only when this playlist is the one
                    // playing; otherwise an empty item stands in for the comparison with each row.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = (playing == true) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    for(int count = activity.playlist.size(); i < count; i++)
                    {
                        if(isCancelled() == true)
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.source;
                            boolean now_playing = item.matches(audioItem);

                            // Only items the cache service already has a record for get their
                            // cache state checked; the play-state step below runs for every row.
                            if(activity.audioCacheService.hasItem(key) == true)
                            {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                // A record flagged cached is kept only if its file exists at the
                                // path from getLocalPath; a missing file or an empty stored path
                                // clears the flag.
                                if(ci.cached == true)
                                {
                                    boolean cached = false;
                                    if(cacheEnabled && activity.audioCacheService != null)
                                    {
                                        String s = ci.localPath;
                                        if(s != null)
                                        {
                                            if(s.length() > 0)
                                            {
                                                s = activity.audioCacheService.getLocalPath(s);
                                                File f = new File(s);
                                                cached = f.exists();
                                            }
                                        }
                                    }
                                    if(cached == false)
                                    {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                }
                                else if(ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = false;
                                    if(cacheEnabled && activity.audioCacheService != null)
                                    {
                                        String s = ci.localPath;
                                        if(s != null)
                                        {
                                            if(s.length() > 0)
                                            {
                                                s = activity.audioCacheService.getLocalPath(s);
                                                File f = new File(s);
                                                cached = f.exists();
                                            }
                                        }
                                    }
                                    if(cached == true)
                                        activity.audioCacheService.setItemFlag(key, true);
                                    else
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    modified = true;
                                }

                                // The state tested here is the one on the record read at the top
                                // of this row.
                                CacheItem.CacheState s = ci.state;
                                // With auto-download on, queued rows that can be downloaded and
                                // are not live streams have their download started.
                                if(prefetch && s == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.media.isLive())
                                        activity.audioCacheService.downloadFile(item.source);
                                }
                                else if(s == CacheItem.CacheState.PLAYING ||
                                    s == CacheItem.CacheState.STREAMING)
                                {
                                    if(!playing || !now_playing)
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current row of the playing playlist gets STREAMING or PLAYING
                            // while playing and PAUSED while paused; this counts as a change on
                            // every sync while playback runs, so the rows redraw each time.
                            if(playing && now_playing)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; continue skips to the
                    // next row once a record is settled.
                    int i = 0;
                    for(int count = activity.playlist.size(); i < count; i++)
                    {
                        if(isCancelled() == true)
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.source;
                            if(activity.audioCacheService.hasItem(key) == true)
                            {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                if(ci.cached == true)
                                {
                                    boolean cached = false;
                                    if(cacheEnabled && activity.audioCacheService != null)
                                    {
                                        String s = ci.localPath;
                                        if(s != null)
                                        {
                                            if(s.length() > 0)
                                            {
                                                s = activity.audioCacheService.getLocalPath(s);
                                                File f = new File(s);
                                                cached = f.exists();
                                            }
                                        }
                                    }
                                    if(cached == true)
                                        continue;
                                    activity.audioCacheService.setItemFlag(key, false);
                                    modified = true;
                                    continue;
                                }

                                if(ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean cached = false;
                                if(cacheEnabled && activity.audioCacheService != null)
                                {
                                    String s = ci.localPath;
                                    if(s != null)
                                    {
                                        if(s.length() > 0)
                                        {
                                            s = activity.audioCacheService.getLocalPath(s);
                                            File f = new File(s);
                                            cached = f.exists();
                                        }
                                    }
                                }
                                if(cached == true)
                                    activity.audioCacheService.setItemFlag(key, true);
                                else
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                        }
                    }
                }

            }
            // The Boolean result tells onPostExecute whether any record changed.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or one that changed nothing leaves the list as it is.
            if(isCancelled() == false && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
            // Keeps the outer activity; doInBackground reaches all its state through this field.
            activity = Audio467071.this;
        }
    }

    /**
     * Builds the share text for one item: the title followed by whichever of artist, album and
     * year are set, in brackets and comma-separated, then the source URL if the item has one. With
     * no title only the source is used. The result is always put into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String s = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean noArtist = false;
                boolean noAlbum = false;
                boolean noYear = false;

                if(artist == null || artist.length() == 0)
                    noArtist = true;
                if(album == null || album.length() == 0)
                    noAlbum = true;
                if(year == null || year.length() == 0)
                    noYear = true;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // only album "B" gives "Song (B)"; with none of the three set, the title is kept
                // without brackets.
                if(noArtist == false || noAlbum == false || noYear == false)
                {
                    String text = title + " (";
                    if(noArtist == false)
                    {
                        text += artist;
                        if(noAlbum == false)
                            text += ", " + album;
                        if(noYear == false)
                            text += ", " + year;
                    }
                    else if(noAlbum == false)
                    {
                        text += album;
                        if(noYear == false)
                            text += ", " + year;
                    }
                    else if(noYear == false)
                        text += year;
                    title = text + ")";
                }
                // When the item has a URL it follows after a space, for example "Song (A) "
                // followed by the source.
                if(item.hasUrl() == true)
                {
                    if(title.length() > 0)
                        title += " ";
                    title += item.source;
                }
                s = title;
            }
            else
            {
                String url = item.source;
                if(url != null && url.length() > 0)
                    s = item.source;
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. The pending code and track index
     * are kept while the permission answer is outstanding, because onRequestPermissionsResult
     * reads the track index from them. They are reset to -1 on refusal, on cancel, and after direct
     * handling.
     */
    private void requestStorageAndSave(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage access the request is either explained first or made directly; the
        // answer comes back in onRequestPermissionsResult under the same request code.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog comes first. Only OK goes
            // on to the permission request; any other button falls through to the negative case
            // and clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio467071.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // The direct request leaves the pending fields set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // With access already granted, the code picks the sound type at once: 1 ringtone, 2
            // notification, 3 alarm. Any other code does nothing, and the pending fields are
            // cleared either way.
            switch(requestCode)
            {
                default:
                    break;
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants write-settings access to this package.
     * The result returns to onActivityResult under request code 50, which goes on to
     * requestStorageAndSave with the pending code and track index kept here.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dev.app.hala.turq"));
                            startActivityForResult(intent, 50);
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Asks the manager service to load the stored playlist file, giving it a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled in PlaylistManagerReceiver.
     */
    private void startLoad(long maxMilliSecs)
    {
        Intent intent = new Intent("com.dev.app.hala.turq.Audio467071.PlaylistManager.action.LOAD",
            null, this, Audio467071_PlaylistManager.class);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467071_playlist.json");
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliSecs);
        startService(intent);
    }

    /**
     * Shows the track info dialog for an item. It may be called from a lookup callback, so the
     * work is posted to the main-thread handler; the progress dialog (3) is removed before the
     * info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if(handler == null)
            return;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                String info;
                // StreamStats.empty() is compared by reference, so only that shared empty value,
                // or null, counts as no stats; then only the title is shown and the stream block
                // stays empty.
                if(stats != null && stats != StreamStats.empty())
                {
                    String spacer = System.getProperty("line.separator");
                    // A current song title from the stream is shown under the item title after a
                    // blank line.
                    trackInfoTitle = stats.getSongTitle().length() > 0 ?
                        item.title + spacer + spacer + stats.getSongTitle() : item.title;
                    // The stream block is one line each for online status, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate, joined with the
                    // platform line separator.
                    info = getString((stats.status != 0) ? R.string.metadata_status_online :
                        R.string.metadata_status_offline) + spacer +
                        getString(R.string.metadata_current_listeners,
                        Integer.valueOf(stats.currentListeners),
                        Integer.valueOf(stats.uniqueListeners)) + spacer +
                        getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(stats.peakListeners)) + spacer +
                        getString(R.string.metadata_max_listeners,
                        Integer.valueOf(stats.maxListeners)) + spacer +
                        getString(R.string.metadata_bitrate,
                        Integer.valueOf(stats.bitrate));
                }
                else
                {
                    trackInfoTitle = item.title;
                    info = "";
                }
                trackInfoShoutcast = info;
                // Artist, album and year are blanked so onPrepareDialog hides their sections.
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

    /**
     * Track-info steps shared with the extracted callbacks: the lookup has ended, the shown info
     * has changed, and the info dialog is about to be shown.
     */
    void onTrackInfoWaitFinished()
    {
        pendingTask = null;
        pendingTrackItem = null;
    }

    void onTrackInfoChanged()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    /**
     * Brings the rows' cache state in line with the cache service in the background.
     */
    private void startCacheSync()
    {
        // Each call starts a new task and replaces the stored reference.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so another playlist's playback still shows play here. Buttons
     * are looked up lazily because the fields may not be set yet.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean visible = (playing == true) && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(visible == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(visible == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon with the accent color, which reads as off; SHUFFLE keeps
     * the current icon in the normal color. The default branch does the same as SEQUENTIAL and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleState)
    {
        ImageButton shuffleViews = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleViews != null)
        {
            int icon = iconColor;
            switch(shuffleState)
            {
                case SEQUENTIAL:
                    shuffleViews.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon = accentIconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleViews.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon = accentIconColor;
                    shuffleViews.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleViews.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it when turning shuffle on, and then on the
     * service's playlist. The service's list is shuffled only when its order differs from ours, so
     * a shared or mirrored playlist is not shuffled a second time. The mode is stored under
     * PLAYLIST_MODE and a non-empty toast text is shown.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleState, String toast)
    {
        if(playlist != null)
        {
            playlist.playlistMode = shuffleState;
            if(shuffleState == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.playlistMode = shuffleState;
            if(shuffleState == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean same_playlist = false;
                if(playlist != null)
                    same_playlist = servicePlaylist.hasSameOrder(playlist);
                if(!same_playlist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleState);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", shuffleState.name());
                editor.commit();
            }
        }
        if(toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF draws the plain repeat icon with the accent color; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain repeat icon, both ending with the normal icon color. The
     * default branch matches OFF and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatState)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int icon = iconColor;
            switch(repeatState)
            {
                case OFF:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon = accentIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon = accentIconColor;
                    repeatView.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then to this playlist, and is stored under REPEAT_MODE
     * so getRepeatMode and the menus see it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatState, String toast)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatState);
        if(playlist != null)
            playlist.repeatMode = repeatState;
        updateRepeatIndicator(repeatState);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatState.name());
                editor.commit();
            }
        }
        if(toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * False for null or for the source last recorded in lastBadHtml, meaning that stream's stats
     * lookup is skipped.
     */
    private boolean isNewHtml(String s)
    {
        if(s == null || s.equals(lastBadHtml))
            return false;
        return true;
    }

    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String s)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * A swatch of -1 means none was given, so the icon color is taken from the toolbar theme's
     * active color; otherwise the given color is used. The accent starts equal to it and becomes
     * the theme's inactive color when the toolbar theme attribute resolves. If the attribute does
     * not resolve, the previous iconColor is kept and the accent matches it.
     */
    private void applyThemeColors(int swatch)
    {
        if(swatch == -1)
        {
            int id = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if(id != 0)
                iconColor = ThemeAttributes.getActiveColor(ThemeAttributes.wrapTheme(this, id));
        }
        else
            iconColor = swatch;

        accentIconColor = iconColor;
        int id = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if(id != 0)
            accentIconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrapTheme(this, id), iconColor);
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if(iconView != null)
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.pause);
        if(iconView != null)
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(iconColor);
        iconView = (ImageView)findViewById(R.id.prev);
        if(iconView != null)
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.next);
        if(iconView != null)
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iconView != null)
            iconView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if(iconView != null)
            iconView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(iconColor);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for a ringtone, that the device has a
     * phone. Only then is SetRingtoneService started with the item, the playlist folder and the
     * sound type. Each failed check shows its own long toast.
     */
    private void setItemAsSound(int id, int ringtone_type)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;

                if(playlist.isValidIndex(id))
                    audioItem = playlist.getItem(id);
                if(audioItem != null)
                {
                    if(audioItem.media.isLive() == true)
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtone_type)),
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    // A device whose telephony reports no phone type cannot take a ringtone,
                    // though notification and alarm sounds still go ahead.
                    if(isPhoneCapable() == false && ringtone_type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                    startService(intent);
                }
                else
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).
                        show();
            }
            else
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).
                    show();
        }
        else
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtone_type)),
                Toast.LENGTH_LONG)
                .show();
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the local current index, then asks the service to play the track only if the adapter
     * has an item at that index and the service is known. With no service nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
            adapter.getItem(trackIndex) : null;
        if(item != null)
            if(audioService != null)
            {
                // The service is given this screen's playlist first, so the track index in the
                // intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If not yet bound, the play intent is also used to bind and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed now.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other type.
     */
    private String getSoundTypeName(int id)
    {
        int resId = -1;
        switch(id)
        {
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
                throw new IllegalArgumentException("Invalid type: " + id);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view is found, so comparisons with no_track
        // still work.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist carrying the key, update mode, stored modes and class name as id is placed in the
     * manager's shared slot. The intent passes the array resource ids and asks for a save
     * afterwards. PLAYLIST_EXPANDED then reads the shared slot back, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dev.app.hala.turq.Audio467071.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio467071_PlaylistManager.class);
        Playlist.PlaylistExpander factory = new Playlist.PlaylistExpander(this);
        factory.key = "Audio467071/playlist_895165_532887_467071";
        factory.updateMode = Playlist.UpdateMode.AUTOMATIC;
        factory.playlistMode = getShuffleMode();
        factory.repeatMode = getRepeatMode();
        factory.id = getClass().getName();
        Audio467071_PlaylistManager.setSharedPlaylist(factory.build());
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio467071_track_files);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio467071_track_titles);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio467071_track_descriptions);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio467071_track_types);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467071_playlist.json");
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or gives
     * the existing adapter the current playlist. It then starts a cache sync and scrolls to the
     * row saved by savePlaylistState.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio467071);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int firstVisiblePos = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePos);
        }

        boolean currently_playing;
        // Auto-play needs both a playlist and a bound service. A waiting autoPlayTrack plays only
        // if the service is stopped, or paused on another playlist, and is cleared either way. For
        // example, with the service paused on this playlist the track is not started but
        // autoPlayTrack still becomes -1.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                currently_playing = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() == true && currently_playing == false))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no auto-play track and none pending, autoPlayPending is left as it is.
                if(!autoPlayPending)
                    return;
                currently_playing = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() == true && currently_playing == false))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    // Matches the loaded playlist's position and state to what the service is playing
    private void attachToService(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist service_playlist = audioService.getPlaylist();
            if(service_playlist != null)
            {
                Playlist.prepare();
                // When the service's playlist isEqualTo the current field, its position is left as
                // is. If the service is on a playlist that does not match the new one by isSameAs,
                // the method returns without handing the new playlist over.
                if(!service_playlist.isEqualTo(playlist))
                {
                    if(!service_playlist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only if the item at that index is its current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // as an item, then by URL. Example: the service reports index 3, but row 3 is
                    // another track and the current track sits at row 5 of the new list, so the
                    // new index is 5.
                    int service_position = service_playlist.getCurrentIndex();
                    if(service_position == -1 ||
                        AudioItem.areSame(service_playlist.getItem(service_position), audioService.getCurrentItem()) == false)
                    {
                        AudioItem service_item = audioService.getCurrentItem();
                        if(service_item != null)
                        {
                            service_position = newPlaylist.indexOf(service_item);
                            if(service_position == -1)
                                service_position = newPlaylist.indexOfUrl(service_item.source);
                        }
                        else
                            service_position = -1;
                    }
                    // A position of -1 or out of range leaves the new playlist's index unchanged.
                    if(newPlaylist.isValidIndex(service_position) == true)
                        newPlaylist.setCurrentIndex(service_position);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from getPreferences, which
     * holds list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dev.app.hala.turq.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored string that names no RepeatMode makes
     * valueOf throw. The playlist, service and OFF fallbacks are reached only when no preference
     * file is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatState = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatState = Playlist.RepeatMode.valueOf(value);
        }
        if(repeatState == null)
        {
            if(playlist != null)
                repeatState = playlist.repeatMode;
            else if(audioService != null)
                repeatState = audioService.getRepeatMode();
            else repeatState = Playlist.RepeatMode.OFF;
        }
        return repeatState;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, on the same terms as getRepeatMode.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleState = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE",
                Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleState = Playlist.PlaylistMode.valueOf(value);
        }
        if(shuffleState == null)
        {
            if(playlist != null)
                shuffleState = playlist.playlistMode;
            else if(audioService != null)
                shuffleState = audioService.getPlaylistMode();
            else shuffleState = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleState;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and the playlist's player
     * state and current index, in the activity's own preferences. refreshAdapter reads listIndex
     * back to restore the scroll. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePos);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;
        // Identity is decided by Playlist.isSameAs; a null service playlist is passed to it as is.
        if(audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) == true)
            isPlaying = true;
        return isPlaying;
    }

    private boolean canWriteSettings()
    {
        boolean canRequest = true;

        // Before Android M write-settings access is granted at install, so this is true; from M on
        // it is Settings.System.canWrite.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            canRequest = Settings.System.canWrite(this);
        return canRequest;
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE reports false.
        if(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * With the refresh item present, its action view becomes the progress layout at once.
     * Otherwise progressWhenReady records the request, and onCreateOptionsMenu calls back here
     * once the item exists.
     */
    private void showRefreshButton()
    {
        boolean start = true;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            start = false;
        }
        progressWhenReady = start;
    }

    /**
     * Restores the plain refresh icon and drops any waiting spinner request.
     */
    private void hideRefreshButton()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Redraws the whole player bar from the service. The seek bar is looked up on every call
     * because onStop nulls it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // With no service or another playlist playing, the bar is disabled and shows 0:00,
            // 0:00 and the no_track title.
            if(audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when none is shown or it reads
                    // no_track, so an error message or other text set by a broadcast stays.
                    if(trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    pos = audioService.getDuration();
                    String text = "0:00";
                    if(pos != -1)
                        text = TimeFormat.format(pos);
                    setTotalTime(text);
                    // The once-a-second updater is started only while playing; it stops itself
                    // when playback stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek. The service is asked to seek only when it
                        // is playing this playlist, but the time label follows the drag either
                        // way.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist() == true)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Places the current playlist in the manager's shared slot, then asks the manager to write it
     * to the playlist file; the slot must be set before the service runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dev.app.hala.turq.Audio467071.PlaylistManager.action.SAVE",
            null, this, Audio467071_PlaylistManager.class);
        intent.putExtra("com.dev.app.hala.turq.PlaylistManager.extra.FILENAME", "Audio467071_playlist.json");
        Audio467071_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        // The label is made visible again so a blink that ended hidden does not leave it missing.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // A negative index from the adapter means no row, and nothing is played.
        if(trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the player bar buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play hands this playlist to the service and starts its current index, or
                    // track 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", track);
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // Previous and next go to the service while it plays this playlist. Otherwise only
                // the local current index moves and the rows are redrawn; without a playlist a
                // toast is shown.
                if(isPlayingThisPlaylist() == true)
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist() == true)
                {
                    intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.PlaylistMode shuffleState = getShuffleMode();
                if(shuffleState == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatState = getRepeatMode();
                switch(repeatState)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. The grant
     * is read from canWriteSettings, not from resultCode; if granted, the pending request goes on
     * to the storage step, and otherwise both pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings() == true)
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSave(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id holds
     * the track index, which onContextItemSelected reads back: 1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14
     * play, 15 resume, 16 pause, 17 stop, 18 restart, 19 delete download.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is also left off on devices without a phone, matching the check
            // in setItemAsSound.
            if(showRingtoneMenu == true && isPhoneCapable() == true)
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationMenu == true)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarmMenu == true)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(showShareMenu == true)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);

            // Cache and playback entries, each offered where its handler in onContextItemSelected
            // acts. Without the cache service only download and play are offered.
            if(audioItem != null)
            {
                boolean downloadable = audioItem.isDownloadable() && !audioItem.media.isLive();
                // Without the cache service an empty record stands in, so the row counts as not
                // cached and not downloading.
                CacheItem ci = (audioCacheService != null) ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
                boolean downloading = ci.state == CacheItem.CacheState.QUEUED || ci.state == CacheItem.CacheState.DOWNLOADING;
                if(downloadable && !ci.cached && !downloading)
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                if(audioCacheService != null)
                {
                    if(downloading)
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    // Resume, pause and stop are offered only for the current row of the playlist
                    // the service is playing; resume also needs the service paused.
                    boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
                    if(current && audioService.isPaused())
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                    if(current)
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
                    if(ci.cached)
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio467071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Runs the entry chosen in the row context menu. An item id of -1 did not come from
     * onCreateItemContextMenu and goes to super; so does any unknown group. Every known group
     * returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if(position == -1)
            return super.onContextItemSelected(menuItem);
        int type = menuItem.getGroupId();
        AudioItem audioItem;
        String selectedItem;
        Intent intent;
        boolean handled;
        boolean notify_changed;

        switch(type)
        {
            default:
                return super.onContextItemSelected(menuItem);
            // Setting a sound first needs the system write-settings grant, then storage access.
            // Both paths end in setItemAsSound with the same request code and track index.
            case 1:
                if(showRingtoneMenu == true)
                {
                    if(canWriteSettings())
                        requestStorageAndSave(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;
            case 2:
                if(showNotificationMenu == true)
                {
                    if(canWriteSettings())
                        requestStorageAndSave(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;
            case 3:
                if(showAlarmMenu == true)
                {
                    if(canWriteSettings())
                        requestStorageAndSave(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;
            // Shares the row's text as plain text through ACTION_SEND; the app label string is the
            // fallback when the built text is empty.
            case 4:
                if(showShareMenu == true)
                {
                    intent = null;
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            selectedItem = buildNowPlayingText(audioItem);
                            if(selectedItem.length() == 0)
                                selectedItem = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, selectedItem);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        audioItem.media.isLive();
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play applies only to downloadable items that are not live streams.
            case 11:
                handled = false;
                audioItem = null;
                if(playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable())
                    {
                        if(audioItem.media.isLive() == false)
                            handled = true;
                    }
                }
                if(handled)
                {
                    // The play intent is wrapped in a PendingIntent the cache service fires after
                    // the download. Separate ids from IdGenerator for it and for the load
                    // PendingIntent keep Android from matching them to earlier PendingIntents with
                    // the same request code.
                    int playIntentId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    intent = new Intent("com.dev.app.hala.turq.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null)
                        intent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio467071_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        intent.putExtra("com.dev.app.hala.turq.extra.TITLE", title);
                    // A PendingIntent for reloading the playlist file travels with the play
                    // intent.
                    Intent loadIntent = Audio467071_PlaylistManager.createLoadIntent(this, "Audio467071_playlist.json");
                    intent.putExtra("com.dev.app.hala.turq.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent =
                        PendingIntent.getService(this, playIntentId, intent, 0);
                    // Without a PendingIntent the download is not started, and a toast reports the
                    // failure.
                    if(playPendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service takes the download directly. Otherwise a DOWNLOAD
                    // intent carries the same source, auto-play flag and play PendingIntent to the
                    // service.
                    if(audioCacheService != null)
                        audioCacheService.downloadItem(audioItem.source, false, true, playPendingIntent);
                    else
                    {
                        Intent downloadIntent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", audioItem.source);
                        downloadIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Download only: same eligibility as above, with auto-play off.
            case 12:
                handled = false;
                audioItem = null;
                if(playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable())
                    {
                        if(audioItem.media.isLive() == false)
                            handled = true;
                    }
                }
                if(handled)
                {
                    selectedItem = audioItem.source;
                    if(audioCacheService != null)
                        audioCacheService.downloadFile(selectedItem);
                    else
                    {
                        Intent downloadIntent = new Intent("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", selectedItem);
                        downloadIntent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                handled = false;
                audioItem = null;
                if(playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null)
                        handled = true;
                }
                if(handled)
                {
                    selectedItem = audioItem.source;
                    audioCacheService.cancelDownload(selectedItem);
                }
                break;
            // Play and resume both go through playTrack, which hands this playlist to the service
            // and plays the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current row of the playlist the service is playing.
            case 16:
                if(audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if(audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart on the playing row seeks the player to 0 and resets the row's stored
            // progress. On any other row it resets only the stored progress, which needs the cache
            // service. The rows are redrawn when either happened.
            case 18:
                notify_changed = false;
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getItemKey(position), 0);
                        notify_changed = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getItemKey(position), 0);
                        notify_changed = true;
                    }
                    if(notify_changed == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's downloaded file through the bound cache service, or through a
            // DELETE intent when it is not bound.
            case 19:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        String s = audioItem.source;
                        if(audioCacheService != null)
                            audioCacheService.deleteCachedItem(s);
                        else
                        {
                            intent = new Intent("com.dev.app.hala.turq.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", s);
                            startService(intent);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Wires the player bar, list and saved state, then gets a playlist in one of three ways. An
     * expandable playlist is loaded by the manager service. Any other playlist is built at once
     * from resources. If the manager is already busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467071_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden.
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        // recyclerView is set here before any receiver or connection can use it; later code calls
        // it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(labelId == -1)
            labelId = AudioLabels.getLabelId(this);

        boolean gettingTrackInfo;
        if(savedInstanceState != null)
        {
            // A saved lookup item means a track info lookup was under way, and it counts like a
            // showing dialog when choosing the load age below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if(statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        // A recreated screen takes a launch track still pending from its saved state instead.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no new load is started.
        if(!Audio467071_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467071_track_types,
                R.array.Audio467071_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The load normally accepts a stored playlist up to one day old. When a track info
                // dialog or lookup is being restored, a max age of 0 is passed instead.
                startLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the resource arrays with the
                // stored modes, and the list is shown at once.
                Playlist.PlaylistExpander factory = new Playlist.PlaylistExpander(this);
                factory.key = "Audio467071/playlist_895165_532887_467071";
                Playlist.PlaylistExpander loaded = factory.withResources(this, R.array.Audio467071_track_files,
                    R.array.Audio467071_track_titles,
                    R.array.Audio467071_track_descriptions,
                    R.array.Audio467071_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a first launch while the manager is busy, the expandable and refresh flags are
            // recomputed; a recreated screen keeps the values read from saved state.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467071_track_types, R.array.Audio467071_track_files);
            if(Audio467071_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 derives icon colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown during a lookup. Other ids
     * go to super.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog)
    {
        switch(whichDialog)
        {
            default:
                return super.onCreateDialog(whichDialog);
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            // Both the OK button and cancel clear showingTrackInfo so a recreated
                            // screen does not restore the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress stops the running lookup, clears it, and
                        // discards the dialog so a later lookup gets a fresh one.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    /**
     * Pins the share action when it is enabled and otherwise removes it. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is applied once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction == true)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady == true)
                showRefreshButton();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled so it does not deliver to a destroyed screen; the service
        // reference is dropped too.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs the options menu entries. Entries that set handled are consumed; any others also go to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;

        switch(item.getItemId())
        {
            default:
                break;
            // The list position is saved before the playlist is rebuilt so the scroll can be
            // restored afterwards.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service's now-playing text and the current item's URL
                // while the service has a track; otherwise from this playlist's current row; and
                // last from the app label.
                if(audioService != null && audioService.hasTrack() == true)
                {
                    String npt = audioService.getNowPlayingText();
                    if(npt != null && npt.length() > 0 && npt.equals(getString(R.string.no_track)) == false)
                        text = getString(R.string.listening_to, npt);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasUrl() == true)
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += audioItem.source;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AudioLabels.getLabel(this, labelId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode is set the item is also
            // passed to super.
            case R.id.shuffle_mode_off:
                Playlist.PlaylistMode shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // The repeat entries act only when a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll and current track for the next refreshAdapter even if the
        // screen is not shown again.
        savePlaylistState();
        wasRetained = false;
    }

    /**
     * For dialog 2, fills the info view from the trackInfo fields and hides each section whose
     * value is empty. For dialog 3, starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog)
    {
        super.onPrepareDialog(whichDialog, dialog);

        if(whichDialog == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                int visibility;
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    String text;
                    // An empty or missing title shows the track_has_no_title text.
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        text = getString(R.string.track_has_no_title);
                    else
                        text = trackInfoTitle;
                    tv.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each hide heading, divider and
                // text together when their value is empty.
                if(trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                if(artistHeading != null)
                    artistHeading.setVisibility(visibility);
                if(artistLine != null)
                    artistLine.setVisibility(visibility);
                if(tv != null)
                {
                    if(visibility == View.VISIBLE)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                    else
                        tv.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                if(albumHeading != null)
                    albumHeading.setVisibility(visibility);
                if(albumLine != null)
                    albumLine.setVisibility(visibility);
                if(tv != null)
                {
                    if(visibility == View.VISIBLE)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                    else
                        tv.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() <= 0)
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                if(yearHeading != null)
                    yearHeading.setVisibility(visibility);
                if(yearLine != null)
                    yearLine.setVisibility(visibility);
                if(tv != null)
                {
                    if(visibility == View.VISIBLE)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                    else
                        tv.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(visibility);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(visibility);
                if(tv != null)
                {
                    if(visibility == View.VISIBLE)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                    else
                        tv.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(visibility);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(visibility);
                if(tv != null)
                {
                    if(visibility == View.VISIBLE)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll is applied after layout through post, since scrolling
                        // before the text is measured has no effect.
                        if(sv != null)
                            sv.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                    else
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if(whichDialog == 3)
        {
            final AudioItem audioItem = pendingTrackItem;
            if(audioItem != null)
            {
                // Live streams fetch stream stats, unless this source is the one recorded in
                // lastBadHtml; that one shows the title-only info at once.
                if(audioItem.media.isLive() == true)
                {
                    if(isNewHtml(audioItem.source))
                    {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                        {
                            @Override
                            public void onStatsLoaded(StreamStats stream_stats)
                            {
                                String html = audioItem.source;
                                // A null or empty stats result records the source, so the next
                                // info request for this stream skips the fetch.
                                boolean bad7 = stream_stats == null || stream_stats == StreamStats.empty();
                                if(bad7 && isNewHtml(html))
                                    lastBadHtml = html;
                                showTrackInfo(audioItem, stream_stats);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                            }
                        };
                        MetadataFetchTask statsTask = new MetadataFetchTask(listener);
                        pendingTask = statsTask;
                        statsTask.execute(new String[] {audioItem.source});
                        return;
                    }
                    showTrackInfo(audioItem, StreamStats.empty());
                    return;
                }

                // Non-live items look up title, artist, album and year, from the asset file or
                // from the remote source.
                pendingTrackItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String artist, final String album,
                        final String year)
                    {
                        pendingTask = null;
                        pendingTrackItem = null;
                        if(handler == null)
                            return;
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                if(title != null && title.length() > 0)
                                    trackInfoTitle = title;
                                else
                                    trackInfoTitle = audioItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }

                    @Override
                    public void onTrackInfoFailed()
                    {
                        // A failed lookup reuses the success path with no title and empty fields,
                        // so the item's own title and description are shown.
                        onTrackInfoLoaded(null, "", "", "");
                    }
                };
                if(audioItem.isAsset())
                {
                    AssetLoadTask assetTask = new AssetLoadTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String file = audioItem.source;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path puts the playlist folder in front when it is set: folder
                        // "audio" and file "a.mp3" give "audio/a.mp3"; an empty or null folder
                        // gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        // The title-only info is shown; showTrackInfo clears the pending fields.
                        showTrackInfo(audioItem, StreamStats.empty());
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] {audioItem.source});
            }
            else if(handler != null)
            {
                // With no item to look up, the progress dialog is removed in a posted run, after
                // this prepare call returns.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null)
        {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if(submenu != null)
            {
                Playlist.PlaylistMode shuffle = getShuffleMode();
                int menuItemId;
                if(shuffle == Playlist.PlaylistMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;
                MenuItem subMenu = submenu.findItem(menuItemId);
                if(subMenu != null)
                    subMenu.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null)
        {
            SubMenu submenu = repeatMenu.getSubMenu();
            if(submenu != null)
            {
                int menuItemId;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch(repeat)
                {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenu = submenu.findItem(menuItemId);
                if(subMenu != null)
                    subMenu.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSave. A grant sets the sound for the pending track
     * index, and the pending fields are cleared after any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to the screen, an EXPANDED status expands again and a SAVED one reloads with
     * a 24-hour (DateUtils.DAY_IN_MILLIS) max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on return; for any other manager status nothing is
        // started.
        if(playlistExpandable == true)
        {
            AdHelper.reset();
            PlaylistStatus audioStatus = Audio467071_PlaylistManager.readStatus(this);
            if(audioStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(audioStatus == PlaylistStatus.SAVED)
                startLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is being carried through a configuration change; onPause resets
        // the flag.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: track info fields, lookup item, lastBadHtml, spinner and
     * refresh flags, the waiting auto-play track and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read only while it is showing; otherwise no scroll value is saved
        // and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent unless bound or already requested, so
        // repeated starts do not stack binds.
        boolean started = serviceBound;
        if(started == false && bindRequested == false)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.hala.turq.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind is tried again on the next
        // start.
        if(cacheBound == false)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // All four receivers register on the local broadcast manager; the null checks keep each to
        // a single registration.
        if(cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hala.turq.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hala.turq.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hala.turq.Audio467071.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Shows the idle bar until the service connects and onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(playlistExpandable == true && Audio467071_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind was only requested, then resets both flags so onStart binds
        // again.
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * A swatch of -1 means none; otherwise it colors the player bar background. The icon colors
     * follow the title text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor)
    {
        if(swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies this screen's layout.
        setContentView(R.layout.audio_main);
    }
}
