/*
 * Writes the cache map that AudioCacheService has registered under a file name into the
 * app-private file of that name, then reports the outcome by local broadcast. onStartCommand puts
 * the service in the foreground with the shared quiet notification before IntentService queues the
 * intent, and onHandleIntent then runs on the worker thread. The broadcast action ends in SAVED or
 * ERROR and carries the file name back.
 */
package com.dev.app.hala.turq;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. Started
 * as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from the updater's id, so each of the two services keeps its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 4670201;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater show while they write a cache file.
     */
    static Notification createNotification(Context context) {
        // Channels exist only from API 26 on; creating a channel with an id that already exists
        // does not add a second one, so doing it on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache_files",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return (new NotificationCompat.Builder(context, "audio_cache_files")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the intent is queued, as a service started in the
        // foreground must do promptly.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
        // Stays ERROR unless the map exists and both the write and the close succeed; any
        // IOException is swallowed and shows up only as the ERROR action.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(name);
        if (null != map) {
            try {
                OutputStream out = openFileOutput(name, MODE_PRIVATE);
                try {
                    AudioCacheMap.write(map, out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException ex) {
            }
        }
        Intent response = new Intent("com.dev.app.hala.turq.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
