package com.dev.app.hala.turq;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a saved cache map from the app's private files and registers it with AudioCacheService
 * under its file name. Requests are handled one at a time, in the order they arrive.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.dev.app.hala.turq.extra.FILENAME");
        String result;
        try {
            InputStream in = openFileInput(name);
            try {
                // Registered before LOADED goes out: the service looks the map up by name.
                AudioCacheService.registerCache(name, AudioCacheMap.read(in));
            } finally {
                in.close();
            }
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent response = new Intent("com.dev.app.hala.turq.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.dev.app.hala.turq.extra.FILENAME", name);
        response.putExtra("com.dev.app.hala.turq.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dev.app.hala.turq.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
