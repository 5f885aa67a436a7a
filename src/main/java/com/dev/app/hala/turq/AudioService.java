package com.dev.app.hala.turq;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer. The screens bind to it and also
 * start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents, so playback goes on after they
 * unbind. Every change is broadcast locally; the screens ignore the broadcasts while the service
 * holds another screen's playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.dev.app.hala.turq.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dev.app.hala.turq.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dev.app.hala.turq.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dev.app.hala.turq.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dev.app.hala.turq.audio.action.NEXT";

    /**
     * Name the current cache is registered under by AudioCacheService.
     */
    private static final String CACHE_NAME = "audio_cache.dat";

    /**
     * Position in ms a prepared track starts at, used only while resumePlayback is on.
     */
    public int startPosition;

    private boolean resumePlayback;

    private Playlist playlist;

    /**
     * Repeat mode used while there is no playlist to keep it.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private MediaPlayer player;

    /**
     * True once the player has prepared the current item.
     */
    private boolean prepared;

    /**
     * A PAUSE arrived while preparing; the prepared track then waits paused.
     */
    private boolean pauseRequested;

    /**
     * True when the current item plays from its URL.
     */
    private boolean streaming;

    private AudioItem currentItem;

    private PlayerState state = PlayerState.Stopped;

    private boolean bound;

    private LocalBroadcastManager broadcaster;

    /**
     * Receiver of a download-and-play request that waits for its playlist's manager.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Id of the playlist a download-and-play request waits for, and that playlist once its
     * manager has loaded it. Written on the managers' worker threads.
     */
    private static volatile boolean awaitingPlaylist;
    private static volatile String awaitedPlaylistId;
    private static volatile Playlist loadedPlaylist;

    /**
     * Called by every playlist manager after a successful load, on its worker thread and before it
     * broadcasts PLAYLIST_LOADED. Only a playlist that a download-and-play request waits for is
     * kept; nothing starts here.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        if (awaitingPlaylist && (null != loaded) && TextUtils.equals(awaitedPlaylistId, loaded.id)) {
            loadedPlaylist = loaded;
        }
    }

    /**
     * Called by every playlist manager after an expansion, with the expanded playlist.
     * The screen hands the expanded replacement over with setPlaylist, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return (new ServiceBinder<AudioService>(this));
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (PlayerState.Stopped == state) {
            stopSelf();
        }
        return (true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (null != intent) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.dev.app.hala.turq.extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra("com.dev.app.hala.turq.extra.PLAYLIST_LOAD_INTENT");
            if (null == loadIntent) {
                play(index);
            } else if ((null != playlist) && TextUtils.equals(playlist.id, intent.getStringExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID"))) {
                startTrack(index);
            } else {
                requestPlaylist(intent.getStringExtra("com.dev.app.hala.turq.extra.PLAYLIST_ID"),
                        intent.getStringExtra("com.dev.app.hala.turq.extra.PLAYLIST_MANAGER_PREFIX"), index, loadIntent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            if (!bound) {
                stopSelf();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (null != playlist) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (null != playlist) {
                if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        }
        return (START_NOT_STICKY);
    }

    @Override
    public void onDestroy() {
        cancelRequest();
        releasePlayer();
        setState(PlayerState.Stopped);
        super.onDestroy();
    }

    /**
     * Plays track index of the playlist; -1 means its current index, or 0 when it has none. The
     * paused current track resumes instead of starting again.
     */
    private void play(int index) {
        if (null == playlist) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if ((PlayerState.Paused == state) && prepared && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(index);
        }
    }

    /**
     * Prepares track index of the playlist from its source; playback starts once it is prepared.
     */
    private void startTrack(int index) {
        AudioItem item = (null != playlist) ? playlist.getItem(index) : null;
        if (null == item) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlayerState.Preparing);
        Intent changed = new Intent("com.dev.app.hala.turq.broadcast.TRACK_CHANGED");
        broadcaster.sendBroadcast(changed);
        Intent text = new Intent("com.dev.app.hala.turq.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.dev.app.hala.turq.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(text);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = ((null == folder) || (folder.length() == 0)) ? item.source : folder + "/" + item.source;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_NAME);
                if ((null != cache) && cache.isCached(item.source)) {
                    player.setDataSource(cache.getLocalPath(item.source));
                } else {
                    streaming = true;
                    player.setDataSource(item.source);
                }
            }
            player.prepareAsync();
        } catch (Exception ex) {
            error(ex.toString());
        }
    }

    private void pause() {
        if (PlayerState.Playing == state) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (PlayerState.Preparing == state) {
            pauseRequested = true;
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void error(String message) {
        releasePlayer();
        Intent intent = new Intent("com.dev.app.hala.turq.broadcast.ERROR");
        intent.putExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (null != player) {
            player.release();
            player = null;
        }
        prepared = false;
        pauseRequested = false;
        streaming = false;
    }

    /**
     * Sets the state, writes it into the playlist and broadcasts it.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (null != playlist) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.dev.app.hala.turq.broadcast.STATE_CHANGED");
        intent.putExtra("com.dev.app.hala.turq.extra.STATE", newState.name());
        intent.putExtra("com.dev.app.hala.turq.extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Waits for the playlist a download-and-play request names: listens to its manager, sends
     * the load intent and plays index once the manager has handed the playlist over.
     */
    private void requestPlaylist(String playlistId, String prefix, final int index, PendingIntent loadIntent) {
        cancelRequest();
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        awaitedPlaylistId = playlistId;
        loadedPlaylist = null;
        awaitingPlaylist = true;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (loadedAction.equals(intent.getAction())) {
                    Playlist loaded = loadedPlaylist;
                    if (null != loaded) {
                        cancelRequest();
                        setPlaylist(loaded);
                        startTrack(index);
                    }
                } else {
                    cancelRequest();
                    error(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException ex) {
            cancelRequest();
            error(getString(R.string.error_no_playlist));
        }
    }

    private void cancelRequest() {
        if (null != loadReceiver) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        awaitingPlaylist = false;
        loadedPlaylist = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumePlayback && (startPosition > 0)) {
            mp.seekTo(startPosition);
        }
        if (pauseRequested) {
            pauseRequested = false;
            setState(PlayerState.Paused);
        } else {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * A track ended: the playlist moves on as its repeat mode says (ONE_TRACK keeps the track,
     * ALL_TRACKS wraps) and its next track plays; after the last one with OFF playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((null != playlist) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error("MediaPlayer error " + what + " (" + extra + ")");
        return (true);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.dev.app.hala.turq.broadcast.POSITION_CHANGED");
        intent.putExtra("com.dev.app.hala.turq.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return (playlist);
    }

    /**
     * Holds the playlist; playback is neither started nor stopped.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return (currentItem);
    }

    public PlayerState getState() {
        return (state);
    }

    public String getNowPlayingText() {
        if ((null != currentItem) && (null != currentItem.title)) {
            return (currentItem.title);
        }
        return ("");
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean hasTrack() {
        return ((null != player) && prepared);
    }

    public int getPosition() {
        return (hasTrack() ? player.getCurrentPosition() : -1);
    }

    /**
     * Length of the track in ms; -1 before it is prepared and for live streams.
     */
    public int getDuration() {
        return ((hasTrack() && !currentItem.media.isLive()) ? player.getDuration() : -1);
    }

    public boolean isPlaying() {
        return (PlayerState.Playing == state);
    }

    public boolean isPaused() {
        return (PlayerState.Paused == state);
    }

    public boolean isStopped() {
        return (PlayerState.Stopped == state);
    }

    public boolean isPreparing() {
        return (PlayerState.Preparing == state);
    }

    public boolean isStreaming() {
        return (streaming);
    }

    public void seekTo(int ms) {
        if (hasTrack() && !currentItem.media.isLive()) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return ((null != playlist) ? playlist.repeatMode : repeatMode);
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return ((null != playlist) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL);
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public String getPlayAction() {
        return (ACTION_PLAY);
    }

    public String getPauseAction() {
        return (ACTION_PAUSE);
    }

    public String getStopAction() {
        return (ACTION_STOP);
    }

    public String getPreviousAction() {
        return (ACTION_PREVIOUS);
    }

    public String getNextAction() {
        return (ACTION_NEXT);
    }
}
