/*
 * Keeps the app's audio download cache as a named map and coordinates the background services that
 * download files and that load, save and update cache maps, starting each with an intent and
 * learning its outcome from local broadcasts caught by four inner receivers registered in onCreate
 * and unregistered in onDestroy. The current map lives in the cache field and is registered under
 * its name in a static registry before the saver is started with only that name; loader replies
 * are matched against the same registry by name. Status changes stamp lastChangeTime and are
 * rebroadcast, and saveIfChanged compares that stamp with lastSaveTime. Each started download
 * raises activeCount and puts the service in the foreground; downloader and updater replies lower
 * it, and at zero the service saves any changes and leaves the foreground. savingName and
 * loadingName hold the save and load in flight, so repeated requests and replies for other names
 * are skipped.
 */
package com.dev.app.hala.turq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for layer between load/save services and application.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of current cache.
     */
    private String currentName = "";

    /**
     * Receiver for downloading.
     */
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Receiver for saving.
     */
    private AudioCacheSaverReceiver saveReceiver;

    /**
     * Receiver for loading.
     */
    private AudioCacheLoaderReceiver loadReceiver;

    /**
     * Receiver for flag updates.
     */
    private AudioCacheUpdaterReceiver updateReceiver;

    /**
     * Time stamp for last state change.
     */
    private long lastChangeTime;

    /**
     * Time stamp for last save time.
     */
    private long lastSaveTime;

    /**
     * Name of cache being saved.
     */
    private String savingName;

    /**
     * Name of queued cache.
     */
    private String queuedName = "";

    /**
     * Name of cache being loaded.
     */
    private String loadingName;

    /**
     * Number of active actions.
     */
    private int activeCount;

    /**
     * URLs with a download in flight, added when a download starts or the downloader reports
     * DOWNLOADING, and removed on a DOWNLOADED, CANCELLED or ERROR reply. The set is created
     * lazily and set back to null when its last URL is removed, so null means nothing is pending
     * and isPending checks for it.
     */
    private Set<String> pendingUrls;

    /**
     * Map of map names to cache maps.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Broadcaster to interested parties.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * Notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Status change listener used to notify everyone interested.
     */
    private AudioCacheListener.StatusCallback listener;

    /**
     * Register a cache under a name, or remove the name if the cache is null.
     *
     * @param name  Name of cache.
     * @param cache Cache to register.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        // Null or empty names are ignored, so nothing can be stored under "". The registry is
        // static, so it outlives any one service instance and is built lazily on first use.
        // ConcurrentHashMap rejects null values, and a null cache here removes the name instead of
        // being stored.
        if ((null != name) && (name.length() > 0)) {
            if (null == caches) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != caches) {
                if (null != cache) {
                    caches.put(name, cache);
                } else {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Get the requested cache from the caches.
     *
     * @param name Name of cache.
     * @return Registered cache, or null if there is none.
     */
    public static AudioCacheMap getCache(String name) {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // registered under the name; setCurrentCache and the loader receiver use that null to tell
        // "not loaded yet" from a loaded map.
        AudioCacheMap answer = null;
        if ((null != name) && (name.length() > 0)) {
            if (null != caches) {
                answer = caches.get(name);
            }
        }
        return (answer);
    }

    /**
     * Save the cache, but only if there are changes.
     */
    private void saveIfChanged() {
        // Only the current name is saved, paired with the current map. If currentName is still
        // empty, startSave ignores the call, so an unnamed cache is never written.
        if (hasUnsavedChanges()) {
            startSave(currentName, cache);
        }
    }

    /**
     * Marks a name in the private "AudioCacheService" preferences under "notfound_" plus the name;
     * queueMergeAndDelete reads the same key and skips such names, so a merge source that is gone
     * or already merged is not requested again. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String name) {
        if ((null != name) && (name.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start an asynchronous save operation for a given file name.
     *
     * @param name Name of cache to save.
     */
    private void startSave(String name, AudioCacheMap cache) {
        // A save is skipped when the same name is already being saved; savingName is cleared again
        // by every SAVED, CANCELLED or ERROR reply for that name. The map is registered before the
        // saver starts because the intent carries only the name. Example: saving "a" twice in a
        // row starts one saver; after its SAVED reply a new save of "a" may start.
        if ((null != name) && (name.length() > 0) && (null != cache) && !name.equals(savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, cache);
            intent.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
            savingName = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Set the current cache based on name.
     *
     * @param name Name of cache.
     */
    private void setCurrentCache(final String name, boolean merge) {
        // If a map is already registered under the name (for example by the loader), it becomes
        // current and its callbacks are rewired to this service. Otherwise a placeholder is
        // registered and an asynchronous load starts. When the loader reports LOADED, this method
        // runs again with merge set.
        AudioCacheMap loadedCache = getCache(name);
        if (null != loadedCache) {
            loadedCache.deleteCallback = deleteCallback;
            loadedCache.statusCallback = statusCallback;
            // With merge set, the map that was current until now (the placeholder or an unnamed
            // cache) has its items merged into the loaded map, so items added while loading are
            // kept.
            if (merge) {
                if ((null != cache) && (loadedCache != cache)) {
                    loadedCache.merge(cache);
                }
            }
            cache = loadedCache;
        } else {
            // The placeholder is registered before the loader starts, so it can collect status
            // changes while the load runs. When merging, the current map is the placeholder, so
            // its items are kept.
            if (!merge || (null == cache)) {
                cache = new AudioCacheMap(deleteCallback);
            }
            cache.statusCallback = statusCallback;
            registerCache(name, cache);
            startLoader(name);
        }
        // currentName changes only after the map is chosen and any load started, so a LOADED reply
        // for this name arriving later is matched against it by the loader receiver.
        currentName = name;
    }

    /**
     * Check if there are any unsaved changes to the cache map.
     *
     * @return True if changes made since last save.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so a new service reports no changes until the first status
        // change or load. Example: a change at 1000 and a save reply at 1200 give false; another
        // change at 1300 makes it true again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Get the notification builder
     *
     * @return Builder for notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is made once and reused, so content text and progress set by one build stay
        // on it for the next. Its channel id "audio_cache" matches the channel created in onCreate
        // on Android O and later.
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return (notificationBuilder);
    }

    /**
     * Whatever name is passed, it is paired with the current map, so the map saved under that name
     * is the one in the cache field at the time of the call.
     */
    private void saveCache(String name) {
        startSave(name, cache);
    }

    /**
     * ArraySet stores each URL once, so a URL added both when its download starts and again on the
     * DOWNLOADING reply is still one entry and one removal clears it.
     */
    private void addPendingUrl(String url) {
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Declared before the cache field because field initializers run in source order, and the
     * cache initializer passes this callback to its map. Each map this service creates or adopts
     * gets it, and it turns delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String name, String path, boolean success) {
            if (success) {
                broadcastDeleted(name, path);
            } else {
                broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current cache.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Status change callback routine - to notify everyone.
     */
    private AudioCacheListener.StatusCallback statusCallback = new AudioCacheListener.StatusCallback() {
        // Attached to each map the service makes current. Every state change stamps
        // lastChangeTime, which makes hasUnsavedChanges true until the next SAVED reply, then
        // broadcasts the change and forwards it to the optional listener.
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // Always broadcast for interested parties.
            Intent response = new Intent();
            response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.STATUS_CHANGE");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name, so a receiver can turn it back with
            // CacheState.valueOf.
            response.putExtra("com.dev.app.hala.turq.extra.STATUS", status.name());
            response.putExtra("com.dev.app.hala.turq.extra.FILE", url);
            broadcaster.sendBroadcast(response);

            // Notify anyone else interested in this callback.
            if (null != listener) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Announces a finished delete with the item's URL and the path of the file removed.
     */
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent response = new Intent();
        response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.FROM_URI", fromUrl);
        response.putExtra("com.dev.app.hala.turq.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Generic error with an empty FILE extra, used when a saver or loader fails or a downloader
     * error carries no message.
     */
    final void broadcastError() {
        Intent response = new Intent();
        response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.FILE", "");
        broadcaster.sendBroadcast(response);
    }

    /**
     * Error with a readable message; the FILE extra carries the item or cache name it relates to.
     */
    final void broadcastErrorMessage(String name, String message) {
        Intent response = new Intent();
        response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE", message);
        response.putExtra("com.dev.app.hala.turq.extra.FILE", name);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Sent when a save or load of the named cache was cancelled.
     */
    final void broadcastCancelled(String name) {
        Intent response = new Intent();
        response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Sent when the named cache has been loaded, or when a merge source has been merged into the
     * current map.
     */
    final void broadcastLoaded(String name) {
        Intent response = new Intent();
        response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.LOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Sent when a URL's file is on disk at the given path, either from the downloader reply or
     * after the updater has recorded it in another cache.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent response = new Intent();
        response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.FROM_URI", url);
        response.putExtra("com.dev.app.hala.turq.extra.TO_PATH", path);
        broadcaster.sendBroadcast(response);
    }

    /**
     * A load of the name already loading is not started again; loadingName is cleared by the
     * loader's LOADED reply for the current name and by its CANCELLED, FILE_NOT_FOUND and ERROR
     * replies. Starting the name that was queued also clears queuedName so the saver receiver does
     * not start it a second time.
     */
    final void startLoader(String name) {
        if ((null != name) && (name.length() > 0)) {
            if (!name.equals(loadingName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
                loadingName = name;
                startService(intent);
                if (name.equals(queuedName)) {
                    queuedName = "";
                }
            }
        }
    }

    /**
     * False for a null URL or when nothing is pending, since pendingUrls is null then.
     */
    final boolean isPending(String url) {
        return ((null != pendingUrls) && (null != url) && pendingUrls.contains(url));
    }

    /**
     * Binder interface to service.
     *
     * @param intent Binding information.
     * @return Binder to service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, so bound clients call the public
        // methods of this service directly.
        return (new ServiceBinder<AudioCacheService>(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken first because every broadcast and receiver registration below goes through it.
        this.broadcaster = LocalBroadcastManager
                .getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen and without badge, lights or vibration, and its id must match the one
        // in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Downloads go to the app's external music folder, or to its private files without one.
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        AudioCacheMap.setDirectory((null != musicDir) ? musicDir : getFilesDir());
        // The field initializer already made a map; it is replaced only when it is null or the
        // shared EMPTY_CACHE, so the shared empty map never gets this service's callbacks.
        if ((null == this.cache) || (this.cache == AudioCacheMap.EMPTY_CACHE)) {
            this.cache = new AudioCacheMap(deleteCallback);
        }
        // The initializer passes only the delete callback, so status reporting for the first map
        // is wired here.
        this.cache.statusCallback = statusCallback;

        // Create the receiver for downloading.
        if (null == this.downloadReceiver) {
            // The action strings must equal those the downloader broadcasts; each receiver is
            // registered only once even if onCreate ran with it already set.
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.hala.turq.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dev.app.hala.turq.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dev.app.hala.turq.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.hala.turq.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloadReceiver = new FileDownloaderReceiver();
            if (null != this.downloadReceiver) {
                broadcaster.registerReceiver(this.downloadReceiver, filter);
            }
        }

        // Create the receiver for saving.
        if (null == this.saveReceiver) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dev.app.hala.turq.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dev.app.hala.turq.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saveReceiver = new AudioCacheSaverReceiver();
            if (null != this.saveReceiver) {
                broadcaster.registerReceiver(this.saveReceiver, filter);
                // Starting with "" means no save counts as in flight, so the first startSave for
                // any name goes ahead.
                this.savingName = "";
            }
        }

        // Create the receiver for loading.
        if (null == this.loadReceiver) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dev.app.hala.turq.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dev.app.hala.turq.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.hala.turq.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loadReceiver = new AudioCacheLoaderReceiver();
            if (null != this.loadReceiver) {
                broadcaster.registerReceiver(this.loadReceiver, filter);
                // Starting with "" means no load counts as in flight, so the first startLoader for
                // any name goes ahead.
                this.loadingName = "";
            }
        }

        // Create the receiver for flag changes.
        if (null == this.updateReceiver) {
            IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updateReceiver = new AudioCacheUpdaterReceiver();
            if (null != this.updateReceiver) {
                broadcaster.registerReceiver(this.updateReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first so no worker reply touches the map while it is torn down. savingName is
     * reset before saveIfChanged, so an earlier save of the same name does not block this final
     * one, and startSave registers the map by name so the saver can still find it after the cache
     * field is nulled. Callbacks are cleared so the registered map stops reporting to this
     * service.
     */
    @Override
    public void onDestroy() {
        // Unregister the download receiver.
        if (null != this.downloadReceiver) {
            broadcaster.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        // Unregister the save receiver.
        if (null != this.saveReceiver) {
            broadcaster.unregisterReceiver(this.saveReceiver);
            this.saveReceiver = null;
            this.savingName = "";
        }

        // Unregister load receiver.
        if (null != this.loadReceiver) {
            broadcaster.unregisterReceiver(this.loadReceiver);
            this.loadReceiver = null;
            this.loadingName = "";
        }

        // Unregister update receiver.
        if (null != this.updateReceiver) {
            broadcaster.unregisterReceiver(this.updateReceiver);
            this.updateReceiver = null;
        }

        // Now force a save on exit.
        saveIfChanged();

        // Clear up memory.
        if (null != this.cache) {
            this.cache.statusCallback = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Only the default behavior; the cache map is not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only start the service. SAVE_CACHE
        // and LOAD_CACHE fall back to currentName when no name is given, and a name that stays
        // empty is then ignored by startSave or startLoader.
        String action = intent.getAction();
        if (action.equals("com.dev.app.hala.turq.AudioCache.action.START")) {
        } else if (action.equals("com.dev.app.hala.turq.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
            if ((null == name) || (name.length() == 0)) {
                if ((null != currentName) && (currentName.length() > 0)) {
                    name = currentName;
                }
            }
            // Example: with ONLY_IF_CHANGED false the save always starts; with it true and
            // lastChangeTime at or below lastSaveTime nothing is saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dev.app.hala.turq.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || hasUnsavedChanges()) {
                saveCache(name);
            }
        } else if (action.equals("com.dev.app.hala.turq.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
            if ((null == name) || (name.length() == 0)) {
                if ((null != currentName) && (currentName.length() > 0)) {
                    name = currentName;
                }
            }
            startLoader(name);
        } else if (action.equals("com.dev.app.hala.turq.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dev.app.hala.turq.AudioCache.action.DOWNLOAD")) {
            // The download request takes the URL, whether to skip the on-disk check, and an
            // optional autoplay pending intent that is sent once the file is available.
            String url = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dev.app.hala.turq.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT");
            downloadItem(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dev.app.hala.turq.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
            // Delete requests carry only the URL; the result comes back as a DELETED or ERROR
            // broadcast.
            deleteCachedItem(url);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // deliver a null intent.
        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return (true);
    }

    /**
     * Proxy routines for the current cache map.
     */
    public final boolean downloadFile(String url) {
        // Plain download: keeps an existing file and plays nothing when done.
        return (downloadItem(url, false, false, null));
    }

    /**
     * These proxies act on whichever map is current; after onDestroy the cache field is null, and
     * the getters return defaults: CacheItem.empty(), false or "".
     */
    public final void setItemState(String url, CacheItem.CacheState state) {
        if (null != this.cache) {
            cache.setState(url, state);
        }
    }

    public final void setItemFlag(String url, boolean value) {
        if (null != this.cache) {
            cache.setFlag(url, value);
        }
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers can read an item without a null
     * check.
     */
    public final CacheItem getItem(String url) {
        if (null != this.cache) {
            return (this.cache.getItem(url));
        }
        return (CacheItem.empty());
    }

    public final boolean hasItem(String url) {
        if (null != this.cache) {
            return (this.cache.contains(url));
        }
        return (false);
    }

    public final boolean isCached(String url) {
        if (null != this.cache) {
            return (this.cache.isCached(url));
        }
        return (false);
    }

    /**
     * Empty string when there is no map, the same value callers get for an unknown URL only if the
     * map also returns it.
     */
    public final String getLocalPath(String url) {
        if (null != this.cache) {
            return (this.cache.getLocalPath(url));
        }
        return ("");
    }

    /**
     * Three cases decide what happens to the map in use. Same name: nothing. A different named
     * cache: it is registered and saved, then the new name becomes current. No name yet: the
     * unnamed map is merged into the new cache. Example: current "a", switch to "b" saves "a" and
     * loads "b"; current "", switch to "b" keeps the unnamed items inside "b".
     */
    public final void switchFile(String name) {
        if (name.length() > 0) {
            boolean isLoaded = false;
            boolean merge = false;
            if (null != cache) {
                if (name.equals(currentName)) {
                    // Do nothing if already loaded.
                    isLoaded = true;
                } else if ((null != currentName) && (currentName.length() > 0)) {
                    // Always save current name.
                    registerCache(currentName, cache);
                    // Registration keeps the old map reachable under its name after the cache
                    // field moves on, so the saver started here still writes that map.
                    saveCache(currentName);
                } else {
                    // No current name yet, so merge the unnamed cache into the new one.
                    merge = true;
                }
            }

            // Only reload cache if it's a new current name.
            if (!isLoaded) {
                setCurrentCache(name, merge);
            }
        }
    }

    /**
     * Asks the loader to load another cache with MERGE_AND_DELETE set; the loader receiver then
     * merges the current items into it, makes the merged map current under currentName and deletes
     * the old file. Names marked not found and the current name are skipped.
     */
    public final void queueMergeAndDelete(String name) {
        if (name.length() > 0) {
            boolean isNotFound = false;
            if (name.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (null != prefs) {
                    isNotFound = prefs.getBoolean("notfound_" + name, false);
                }
            }
            if (!isNotFound && !name.equals(currentName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
                intent.putExtra("com.dev.app.hala.turq.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Progress is stored on the current map item; the notification is updated separately from
     * downloader PROGRESS broadcasts.
     */
    public final void updateProgress(String url, int progress) {
        if (null != this.cache) {
            this.cache.setProgress(url, progress);
        }
    }

    /**
     * Returns true if the URL is already pending, already on disk, or a download was started.
     * Returns false for a null or empty URL, a null cache, or when CacheSettings is disabled.
     * Every download started raises activeCount. The count falls only on downloader or updater
     * replies, and foreground ends when it reaches 0.
     */
    public final boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already downloading returns true at once without starting a second download or
        // raising activeCount.
        if (isPending(url)) {
            return (true);
        }
        boolean answer = false;
        if (null != this.cache) {
            if ((null != url) && (url.length() > 0)) {
                boolean downloadNeeded = true;
                // Without overwrite, an item marked cached whose file still exists is answered
                // from disk: its state goes to READY, ALREADY_IN_CACHE is broadcast and autoplay
                // runs. If the file is gone, the code falls through and downloads it again.
                if (!overwrite) {
                    if (cache.isCached(url)) {
                        String toPath = cache.getLocalPath(url);
                        if (new File(toPath).exists()) {
                            cache.setState(url, CacheItem.CacheState.READY);
                            Intent response = new Intent();
                            response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.ALREADY_IN_CACHE");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.dev.app.hala.turq.extra.FROM_URI", url);
                            response.putExtra("com.dev.app.hala.turq.extra.TO_PATH", toPath);
                            broadcaster.sendBroadcast(response);
                            if (autoplay && (null != autoplayIntent)) {
                                try {
                                    // A cancelled pending intent only means nothing is played; the
                                    // cache answer still stands.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                            downloadNeeded = false;
                            answer = true;
                        }
                    }
                }

                if (downloadNeeded) {
                    // With caching disabled nothing is queued and the method returns false.
                    if (CacheSettings.isEnabled()) {
                        // Setting QUEUED fires statusCallback, so listeners see the item before
                        // the downloader starts.
                        this.cache.setState(url, CacheItem.CacheState.QUEUED);

                        // Start the download.
                        File dir = new File(cache.getDirectory());
                        // The directory is made before the path is built; the result of mkdirs is
                        // not checked.
                        dir.mkdirs();
                        // The path is stored in the map first, so getLocalPath below returns the
                        // same path sent to the downloader and later lookups find the file there.
                        String path = cache.createPath(url);
                        cache.setPath(url, path);
                        Intent intent = new Intent(AudioCacheService.this,
                                FileDownloader.class);
                        intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", url);
                        intent.putExtra("com.dev.app.hala.turq.extra.TO_PATH", cache.getLocalPath(url));
                        intent.putExtra("com.dev.app.hala.turq.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY", autoplay);
                        // The current cache name travels with the download so the reply can be
                        // matched to it; if the user has switched caches meanwhile, the downloader
                        // receiver hands the result to the updater for that cache.
                        intent.putExtra("com.dev.app.hala.turq.extra.AUDIO_CACHE_FILENAME", currentName);
                        intent.putExtra("com.dev.app.hala.turq.extra.TIMESTAMP", System.currentTimeMillis());
                        if (null != autoplayIntent) {
                            intent.putExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets OVERWRITE false; the overwrite parameter here
                        // only decides whether the on-disk check above is skipped.
                        intent.putExtra("com.dev.app.hala.turq.extra.OVERWRITE", false);
                        ArrayList<String> list = new ArrayList<String>();
                        list.add("text/html");
                        intent.putStringArrayListExtra("com.dev.app.hala.turq.extra.UNACCEPTABLE_MIME_TYPES", list);
                        startService(intent);
                        answer = true;
                        // The count rises before startForeground, and every download reuses one
                        // notification id, so several downloads share one foreground notification.
                        // Example: two downloads leave activeCount at 2; the first finished reply
                        // drops it to 1 and keeps the foreground, the second drops it to 0, saves
                        // and stops it.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        activeCount++;
                        startForeground(R.id.audio_download_notification, notification);

                        // Remember URL is being downloaded.
                        addPendingUrl(url);
                    }
                }
            }
        }
        return (answer);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the state change and activeCount drop happen
     * later when the downloader sends CANCELLED.
     */
    public final void cancelDownload(String url) {
        if ((null != this.cache) && (null != url) && (url.length() > 0)) {
            CacheItem.CacheState state = this.cache.getState(url);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.dev.app.hala.turq.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dev.app.hala.turq.extra.FROM_URI", url);
                intent.putExtra("com.dev.app.hala.turq.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dev.app.hala.turq.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached URL when caching is enabled, even when there is no path or no
     * file to remove. A missing file just clears the flag and sets READY, with no broadcast; an
     * existing file is removed by FileDeleteTask, whose callback updates whichever map is in the
     * cache field when it runs.
     */
    public final boolean deleteCachedItem(String url) {
        boolean answer = false;
        if (null != this.cache) {
            if ((null != url) && (url.length() > 0)) {
                if (CacheSettings.isEnabled() && this.cache.isCached(url)) {
                    final String localPath = this.cache.getLocalPath(url);
                    final String uri = url;
                    if ((null != localPath) && (localPath.length() > 0)) {
                        File file = new File(localPath);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setFlag(uri, false);
                                        cache.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, localPath);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, localPath));
                                    }
                                }
                            });
                            task.execute(new String[]{localPath});
                        } else {
                            cache.setFlag(uri, false);
                            cache.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    answer = true;
                }
            }
        }
        return (answer);
    }

    /**
     * Downloader receiver retrieves broadcasts from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each reply is matched to the current cache either by the cache name it carries or by the
         * current map holding the URL; replies for neither are ignored, except that DOWNLOADED for
         * another cache is passed on to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if downloaded file fits in current cache map.
            boolean isCurrent = false;
            String name = intent.getStringExtra("com.dev.app.hala.turq.extra.AUDIO_CACHE_FILENAME");
            if ((null != name) && name.equals(currentName)) {
                isCurrent = true;
            }

            if ("com.dev.app.hala.turq.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get URI and make sure it's part of the cache.
                String url = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
                if ((null != url) && (url.length() > 0)) {
                    String path = "";
                    if (isCurrent || cache.contains(url)) {
                        // Mark URI being downloaded in cache.
                        path = intent.getStringExtra("com.dev.app.hala.turq.extra.TO_PATH");
                        // Re-adding the URL covers downloads started by other code paths, so their
                        // later replies are counted as pending.
                        cache.setState(url, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(url);

                        // Broadcast progress.
                        Intent response = new Intent();
                        response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.DOWNLOADING");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.dev.app.hala.turq.extra.FROM_URI", url);
                        response.putExtra("com.dev.app.hala.turq.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(response);
                    }
                }
            }

            if ("com.dev.app.hala.turq.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get URI downloaded.
                String url = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
                if ((null != url) && (url.length() > 0)) {
                    String path = "";
                    boolean cacheChanged = false;
                    // The flag marks the item as cached and DOWNLOADED records the finished state;
                    // both fire statusCallback, so the change also counts as unsaved.
                    if (isCurrent || cache.contains(url)) {
                        // Mark URI as downloaded in cache.
                        path = intent.getStringExtra("com.dev.app.hala.turq.extra.TO_PATH");
                        cache.setFlag(url, true);
                        cache.setState(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT");
                            if (null != pending) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Only downloads started or tracked here lower the count, so a reply for
                        // an unknown URL of another cache cannot push activeCount below what was
                        // started.
                        if (isCurrent || isPending(url)) {
                            cacheChanged = true;
                        }

                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Broadcast URI downloaded message.
                        broadcastDownloaded(url, path);
                    }

                    // At zero the count is clamped, the cache is saved if changed, and the
                    // foreground notification is removed. Example: activeCount 1 and this reply
                    // gives 0, so the save starts and stopForeground(true) removes the
                    // notification.
                    if (cacheChanged) {
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // The updater gets every original extra, including autoplay, plus the cache
                    // name, key and path; its SAVED reply reaches the updater receiver, which
                    // sends autoplay and DOWNLOADED.
                    if (!isCurrent) {
                        // It's not part of current cache, so start the updater to update a
                        // different cache after the file has downloaded.
                        path = intent.getStringExtra("com.dev.app.hala.turq.extra.TO_PATH");
                        if ((null != name) && (name.length() > 0) &&
                                (null != url) && (url.length() > 0) &&
                                (null != path) && (path.length() > 0)) {
                            Intent updateIntent = new Intent("com.dev.app.hala.turq.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.dev.app.hala.turq.extra.AUDIO_CACHE_FILENAME", name);
                            updateIntent.putExtra("com.dev.app.hala.turq.extra.KEY", url);
                            updateIntent.putExtra("com.dev.app.hala.turq.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // Each branch returns after handling, so one broadcast is handled by one branch
                // only.
                return;
            }

            if ("com.dev.app.hala.turq.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get URI in progress.
                String uri = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
                if ((null != uri) && (uri.length() > 0)) {
                    if (isCurrent || cache.contains(uri)) {
                        long progressBytes = intent.getLongExtra("com.dev.app.hala.turq.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dev.app.hala.turq.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dev.app.hala.turq.extra.TO_PATH");
                        String toFile = "";
                        if (null != toPath) {
                            // The file name is the part after the last '/' or, failing that, the
                            // last '\'. Example: "/music/song.mp3" gives "song.mp3"; a path with
                            // no separator is used whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                toFile = toPath.substring(slash + 1);
                            } else {
                                toFile = toPath;
                            }
                        }
                        // The same notification id as the foreground notification is updated, so
                        // progress replaces the earlier empty text; progressBytes is drawn out of
                        // totalBytes.
                        Notification notification = getNotificationBuilder().setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // A cancelled item gets CANCELLED and, if it was tracked here, leaves pendingUrls and
            // lowers activeCount the same way as a finished download.
            if ("com.dev.app.hala.turq.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get URI cancelled.
                String url = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
                if ((null != url) && (url.length() > 0)) {
                    if (isCurrent || cache.contains(url)) {
                        // Mark URI as cancelled in cache.
                        cache.setState(url, CacheItem.CacheState.CANCELLED);

                        if (isCurrent || isPending(url)) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // A failed item gets ERROR; the downloader's message, if any, is forwarded in the FILE
            // extra of the ERROR broadcast, otherwise the generic error is sent.
            if ("com.dev.app.hala.turq.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get URI that failed.
                String url = intent.getStringExtra("com.dev.app.hala.turq.extra.FROM_URI");
                if ((null != url) && (url.length() > 0)) {
                    if (isCurrent || cache.contains(url)) {
                        // Mark URI as failed in cache.
                        cache.setState(url, CacheItem.CacheState.ERROR);

                        // Forward message to my listeners.
                        String message = intent.getStringExtra("com.dev.app.hala.turq.extra.ERROR_MESSAGE");
                        if ((null != message) && (message.length() > 0)) {
                            Intent response = new Intent();
                            response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.ERROR");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.dev.app.hala.turq.extra.FILE", message);
                            broadcaster.sendBroadcast(response);
                        } else {
                            broadcastError();
                        }

                        // Failures end a tracked download too, so they lower activeCount and can
                        // end the foreground state.
                        if (isCurrent || isPending(url)) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Saver receiver retrieves broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only replies for the name in savingName are handled; each outcome clears it so the next
         * save of that name can start, and each then starts any load waiting in queuedName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.hala.turq.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
                if ((null != name) && (name.equals(savingName))) {
                    long now = System.currentTimeMillis();
                    // The save time is the reply time, so hasUnsavedChanges turns false until a
                    // later status change.
                    lastSaveTime = now;

                    // Broadcast a save message for interested parties.
                    Intent response = new Intent();
                    response.setAction("com.dev.app.hala.turq.AudioCache.broadcast.SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
                    broadcaster.sendBroadcast(response);
                    savingName = "";
                    if ((null != queuedName) && (queuedName.length() > 0)) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }

            if ("com.dev.app.hala.turq.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
                if ((null != name) && (name.equals(savingName))) {
                    broadcastCancelled(name);
                    savingName = "";
                    if ((null != queuedName) && (queuedName.length() > 0)) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }

            if ("com.dev.app.hala.turq.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
                if ((null != name) && (name.equals(savingName))) {
                    broadcastError();
                    savingName = "";
                    if ((null != queuedName) && (queuedName.length() > 0)) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Loader receiver retrieves broadcasts from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED replies either merge a MERGE_AND_DELETE source into the current cache or install
         * the current name's loaded map; LOADED for any other name is ignored. Failure replies
         * clear loadingName only for normal loads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.hala.turq.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
                if ((null != name) && (name.length() > 0)) {
                    if (intent.getBooleanExtra("com.dev.app.hala.turq.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // The merge source must differ from the current name; its map is found in
                        // the registry by name.
                        if ((null != name) && (name.length() > 0) && !name.equals(currentName)) {
                            AudioCacheMap loadedCache = getCache(name);
                            if (null != loadedCache) {
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusCallback = statusCallback;
                                // The current items are merged into the loaded map, which then
                                // becomes current under currentName. Example: current "b" and
                                // source "old" leave one map holding both, registered as "b".
                                if ((loadedCache != cache) && (null != cache)) {
                                    loadedCache.merge(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentName, cache);
                                // The source cache file is looked up in the app's private files
                                // directory and deleted in the background; the result is not
                                // checked.
                                File file = getFileStreamPath(name);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(new String[]{path});
                                }
                                // Marking the source not found stops queueMergeAndDelete from
                                // asking for it again, and removing it from the registry drops the
                                // stale entry.
                                markNotFound(AudioCacheService.this, name);
                                if (null != caches) {
                                    caches.remove(name);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map differs from the last save, so the change stamp makes
                            // the next save write it under currentName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else if (name.equals(currentName)) {
                        // Assign to current cache map, forcing anything already there to merge with it.
                        setCurrentCache(name, true);
                        if (name.equals(queuedName)) {
                            queuedName = "";
                        }
                        // Stamping a change makes the loaded map count as unsaved, so the next
                        // saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        loadingName = "";
                    }
                }
                return;
            }

            if ("com.dev.app.hala.turq.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
                if ((null != name) && (name.equals(loadingName))) {
                    broadcastCancelled(name);
                    loadingName = "";
                }
                return;
            }

            if ("com.dev.app.hala.turq.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
                // For a merge source a missing file only marks the name not found; for a normal
                // load it is an error only when it matches the load in flight.
                if (intent.getBooleanExtra("com.dev.app.hala.turq.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if ((null != name) && (name.equals(loadingName))) {
                        broadcastError();
                        loadingName = "";
                    }
                }
                return;
            }

            if ("com.dev.app.hala.turq.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
                // Errors while loading a merge source are ignored, since no load of that name is
                // tracked in loadingName.
                if (!intent.getBooleanExtra("com.dev.app.hala.turq.extra.MERGE_AND_DELETE", false)) {
                    if ((null != name) && (name.equals(loadingName))) {
                        broadcastError();
                        loadingName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Updater receiver retrieves broadcasts from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Replies from the updater end downloads that finished for a cache other than the current
         * one; a pending URL lowers activeCount the same way as a downloader reply.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.dev.app.hala.turq.extra.KEY");
                if ((null != url) && (url.length() > 0)) {
                    String path = intent.getStringExtra("com.dev.app.hala.turq.extra.PATH");
                    // Autoplay is sent here only after the updater has recorded the file in its
                    // cache.
                    boolean autoplay = intent.getBooleanExtra("com.dev.app.hala.turq.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.dev.app.hala.turq.extra.AUTOPLAY_INTENT");
                        if (null != pending) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Check if cache was pending for this URI.
                    if (isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the URL was pending; only pending
                        // URLs lower the count.
                        broadcastDownloaded(url, path);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
                return;
            }

            // A cancelled update lowers activeCount only for a pending URL, so the count falls
            // once per tracked download.
            if ("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dev.app.hala.turq.extra.KEY");
                if ((null != uri) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // A failed update also ends a pending download, so activeCount can reach zero and the
            // service can leave the foreground.
            if ("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dev.app.hala.turq.extra.KEY");
                if ((null != uri) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
