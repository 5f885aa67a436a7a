/*
 * Takes an AudioItem, an optional asset folder and a sound type from the intent, and turns the
 * track into a system default sound. The steps run in a fixed order: open and copy the track to a
 * file, insert a media store row that points at that file, then hand the row's URI to
 * RingtoneManager. Any exception from these steps only switches the broadcast action to ERROR. The
 * broadcast is sent once for each intent, with no extras.
 */
package com.dev.app.hala.turq;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * directory for that sound type, adds it to the media store and sets it as the default. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the item extra is missing, item is null; the first use of it inside the try throws,
        // and the result becomes ERROR.
        AudioItem item = intent.getParcelableExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dev.app.hala.turq.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the sound is the ringtone; the same type picks the directory, the
        // media store flag and the default that is set.
        int type = intent.getIntExtra("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result stays as success unless the catch block replaces it.
        String result = "com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET";
        try {
            // Any type that is neither notification nor alarm uses the ringtones directory.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (RingtoneManager.TYPE_NOTIFICATION == type) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (RingtoneManager.TYPE_ALARM == type) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the directory cannot be made, creating the
            // output file fails and the result becomes ERROR.
            dir.mkdirs();
            // The file takes the last segment of the source, so a source of "sub/track1.wav"
            // becomes "track1.wav"; an existing file with that name is overwritten.
            File file = new File(dir, Uri.parse(item.source).getLastPathSegment());
            // copy closes both streams once it has finished.
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is looked up from the source's extension; an unknown extension puts
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.source)));
            // With a type of notification, ringtone or alarm, exactly one of these three flags is
            // true; any other type leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE == type);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION == type);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM == type);
            // The default is set to the new row's URI, not to the file path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception ex) {
            result = "com.dev.app.hala.turq.SetRingtoneService.ERROR";
        }
        // This runs after the try, so the caller hears an outcome for every intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Opens the track: a bundled asset, the cached copy of a remote file, or the file at its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths take the folder as a prefix when there is one: folder "a/b" and source
        // "t.wav" open "a/b/t.wav".
        if (item.isAsset()) {
            String path = ((null == folder) || (folder.length() == 0)) ? item.source : folder + "/" + item.source;
            return (getAssets().open(path));
        }
        // A copy already downloaded to the shared cache is read before the network is tried.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((null != cache) && cache.isCached(item.source)) {
            return (new FileInputStream(cache.getLocalPath(item.source)));
        }
        // A source that is not a valid URL throws here, and the result becomes ERROR.
        return (new URL(item.source).openStream());
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Copies in 8 KB chunks; read returns -1 at the end of the stream, and only the count
            // it reports is written.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed first, then the input.
            out.close();
            in.close();
        }
    }
}
