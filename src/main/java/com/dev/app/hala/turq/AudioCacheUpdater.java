/*
 * Marks one key of a named cache map as downloaded and saves the map. It takes the map
 * AudioCacheService has registered under that name, else reads the saved file, else starts an
 * empty map, then sets the key's path, flag and DOWNLOADED state and writes the whole map back to
 * the file. Each intent is handled in turn on the IntentService worker thread after onStartCommand
 * has gone to the foreground. The outcome is broadcast locally as SAVED or ERROR.
 */
package com.dev.app.hala.turq;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one. Started as a
 * foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 4670202;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.dev.app.hala.turq.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("com.dev.app.hala.turq.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dev.app.hala.turq.extra.KEY");
        Intent response;
        try {
            // The registered map if there is one, else the saved file, else a new map.
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (null == map) {
                try {
                    InputStream in = openFileInput(name);
                    try {
                        map = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException ex) {
                    // Only a missing file starts a fresh map; any other read failure reaches the
                    // outer catch and is reported as ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.dev.app.hala.turq.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(name, MODE_PRIVATE);
            try {
                AudioCacheMap.write(map, out);
            } finally {
                out.close();
            }
            response = new Intent("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.SAVED");
            // Copies every request extra, so listeners get the file name, key and path back; the
            // ERROR reply carries only the key.
            response.putExtras(intent.getExtras());
        } catch (IOException ex) {
            response = new Intent("com.dev.app.hala.turq.AudioCacheUpdater.broadcast.ERROR");
            response.putExtra("com.dev.app.hala.turq.extra.KEY", key);
        }
        response.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
