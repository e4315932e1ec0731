/*
 * Marks one URL as downloaded in a cache file that may not be the one in memory, then writes that
 * file, all on an IntentService worker thread behind a foreground notification. The map comes from
 * AudioCacheService if registered, else from disk through AudioCacheLoader.load, else a fresh one,
 * so a registered map is the one that gets changed. The reply broadcast copies every extra of the
 * request, so receivers get back what they sent, autoplay settings included.
 */
package com.ValraDex.MaareekMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download finished for a cache file other than the current one (action
 * SET_DOWNLOADED): in that file's map (AUDIO_CACHE_FILENAME), registered or read from disk, the
 * entry KEY gets the file PATH, its pinned flag and the DOWNLOADED status, and the file is saved.
 * The result, SAVED or ERROR, carries all extras of the request, AUTOPLAY and AUTOPLAY_INTENT
 * among them. It is started with startForegroundService, so every start puts it in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same rule as the saver: startForeground runs before the intent is queued. The separate
        // notification id lets both services hold the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.KEY");
        String path = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.PATH");
        String result = "ERROR";
        // An empty path is accepted; only a missing one is refused.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                // Preferring the registered map keeps the copy held in memory in step with the
                // file written below.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = AudioCacheLoader.load(this, filename);
                }
                if (map == null) {
                    // No file yet: a new map with the service's capacity, which the save below
                    // writes as a new file.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                // Set last, so a statusListener on a registered map sees the entry with its path
                // and flag already in place.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in the result, e.g.
        // com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast.ERROR for a request without KEY.
        Intent broadcast = new Intent("com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
