/*
 * Static checks made before audio is cached or downloaded: whether external storage is mounted and
 * writable, and whether queued downloads resume. The private constructor keeps the class from
 * being instantiated.
 */
package com.ValraDex.MaareekMp3;

import android.os.Environment;

/**
 * Storage checks for the audio cache and its downloads.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** Whether external storage can hold downloads: only MEDIA_MOUNTED counts, not read-only. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloads left queued are resumed on their own. The app has no setting for it, so
     * they always are.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
