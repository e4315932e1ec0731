/*
 * Loads a saved cache map on an IntentService worker thread and announces the outcome with a local
 * broadcast. The map is registered with AudioCacheService before the broadcast goes out, so a
 * receiver of LOADED can fetch it by the same filename straight away. The static load method is
 * shared with AudioCacheUpdater, which uses it when no map is registered.
 */
package com.ValraDex.MaareekMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder (FILENAME) into a new map, registers the map with
 * {@link AudioCacheService#putCacheMap} under that name and then broadcasts LOADED. A missing
 * file gives FILE_NOT_FOUND and an unreadable one ERROR. Every result carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for a failed read, for example a file whose
        // version tag is not the expected one.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = load(this, filename);
                if (map != null) {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                } else {
                    result = "FILE_NOT_FOUND";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in the result, e.g.
        // com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND; because
        // CATEGORY_DEFAULT is added, receiving filters must list that category to match.
        Intent broadcast = new Intent("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Put even when null, so the broadcast for a request without a name carries no name back.
        broadcast.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", filename);
        broadcast.putExtra("com.ValraDex.MaareekMp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map saved in the files-folder file filename, or null when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file is reported as null rather than an exception, which is how onHandleIntent
        // tells FILE_NOT_FOUND from ERROR.
        if (!context.getFileStreamPath(filename).exists()) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(context.openFileInput(filename))) {
            // The capacity comes from the service, so reading a file with more entries than that
            // evicts the oldest ones and deletes their downloaded files.
            return AudioCacheMap.read(in, AudioCacheService.getCacheCapacity());
        }
    }
}
