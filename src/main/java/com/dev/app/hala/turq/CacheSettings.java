package com.dev.app.hala.turq;

import android.os.Environment;

/**
 * When the audio cache may be used.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Cached files are kept and trusted only while external storage is mounted.
     */
    public static boolean isEnabled() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Queued downloads are started again whenever the cache is checked.
     */
    public static boolean isAutoDownloadEnabled() {
        return (true);
    }
}
