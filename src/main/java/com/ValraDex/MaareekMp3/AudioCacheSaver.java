/*
 * Writes a registered cache map to private app storage on an IntentService worker thread and
 * reports the outcome through a local broadcast. onStartCommand raises the foreground notification
 * before handing the intent to the queue, and IntentService stops the service once its queue is
 * empty. AudioCacheUpdater reuses both static helpers: save for the file and buildNotification for
 * its own foreground notice.
 */
package com.ValraDex.MaareekMp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with {@link AudioCacheService#putCacheMap} under FILENAME to the file
 * of that name in the app's files folder and broadcasts SAVED, or ERROR when writing fails, or
 * CANCELLED when no map is registered under the name. Each result carries FILENAME. It is started
 * with startForegroundService, so every start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before super, which only queues the intent: a service started with
        // startForegroundService has to call startForeground promptly, or the system stops the
        // app.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays CANCELLED when nothing is registered under the name, which includes a request
        // without FILENAME.
        String result = "CANCELLED";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in the result, e.g.
        // com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent("com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes map to the files-folder file filename, replacing it. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates any existing file; try-with-resources closes the buffered stream,
        // which pushes out any bytes left after write's flush.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            map.write(out);
        }
    }

    /** The notification shown while a cache file is written, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
