/*
 * Keeps one AudioCacheMap of audio items as the current cache, tied to a cache file name, and
 * drives the helper services that load, save, download and update it. Requests come in as calls
 * through the binder or as start intents handled by onStartCommand. Results come back as local
 * broadcasts to the four receivers registered in onCreate, which update the map and send
 * AudioCache broadcasts on to listeners. Maps are passed to the loader and saver by file name
 * through the static sCacheMaps registry. The three timestamps decide whether a save is due, and
 * activeDownloadCount with pendingDownloads decides when the foreground notification is removed.
 */
package com.ValraDex.MaareekMp3;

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

public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Keys of downloads started or reported as downloading. The set is null rather than empty when
     * nothing is pending, so every branch that removes a key sets the field back to null after the
     * last removal.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes only the
     * text and progress bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Turns an AudioCacheMap delete result into a DELETED or an ERROR broadcast. This listener is
     * given to every map this service creates or adopts.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String filename, String path, boolean result) {
            if (result) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Made at construction with the capacity from getCacheCapacity; onCreate attaches
     * statusListenerInstance to it, which is what makes status changes mark the cache as changed.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);

    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Stamped by each status change and by each finished load; hasPendingChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started; a successful save has written the changes made before it. */
    private long saveStartTime;
    /**
     * Outside listener that statusListenerInstance forwards each status change to, after its own
     * broadcast, when it is non-null.
     */
    private CacheStatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, or empty; saver broadcasts naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty; loader CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts naming any other file are ignored.
     */
    private String loadingFileName;
    /**
     * Empty until the first switchFile; while it is empty, saveIfChanged and startSaver do nothing
     * because they skip an empty name.
     */
    private String currentFileName = "";
    /**
     * A load to start once the running save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and loadFile clears it when it starts that file anyway.
     */
    private String pendingLoadFileName = "";
    /**
     * Raised once per download started through showForegroundNotification and lowered when a
     * counted download ends; reaching zero triggers a save and stopForeground. It is clamped back
     * to zero so stray decrements can't leave it negative.
     */
    private int activeDownloadCount;
    /**
     * Registry of maps by cache file name, created on first put. ConcurrentHashMap rejects null
     * keys and values, which is why putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;


    /**
     * Capacity handed to each AudioCacheMap created here.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * With a live service it saves directly through saveIfChanged. Otherwise it sends a SAVE_CACHE
     * start intent with ONLY_IF_CHANGED and no FILENAME, so onStartCommand falls back to
     * currentFileName and saves only when hasPendingChanges is true.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * A null or empty filename is ignored. A null map unregisters the name instead of being
     * stored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(filename, map);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for a name that was
     * never registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
            map = sCacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Reads the boolean stored under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences, defaulting to false; loadAndMerge uses it to skip files
     * already merged or found missing.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                String key = "notfound_" + filename;
                markedNotFound = settings.getBoolean(key, false);
            }
        }
        return markedNotFound;
    }

    /**
     * Sets that flag to true; apply commits it in the background. Nothing in this class sets it
     * back to false, so a marked name is skipped by loadAndMerge from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the current map under its name before saving, so the saver, which is given only
     * the name, can look the map up. switchFile calls this before leaving a file.
     */
    private void saveCurrentMap() {
        putCacheMap(currentFileName, currentMap);
        saveFile(currentFileName);
    }

    /**
     * Saves currentMap under filename whether or not anything changed; onStartCommand uses it for
     * SAVE_CACHE.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Saves only when something changed since the last successful save, and always under
     * currentFileName.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Both stamps start at zero, so a fresh service has nothing pending. The test is strictly
     * greater: a change stamped in the same millisecond as the start of a successful save counts
     * as saved.
     */
    private boolean hasPendingChanges() {
        boolean result = false;
        if (lastChangeTime > lastSaveTime) {
            result = true;
        }
        return result;
    }


    /**
     * Makes filename the current cache file. With no map registered under that name, a new map is
     * registered and a load is started to fill it. With one registered, it is reused. On both
     * paths, when caching is true, the previous map's entries are merged into it. Listeners are
     * attached on both paths because onDestroy detaches them from a map that stays in the registry.
     */
    private void switchToFile(String filename, boolean caching) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previousMap = currentMap;
            // A fresh map of the standard capacity stands in until the load fills it.
            currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
            // Without this listener, status changes on the new map would not stamp lastChangeTime,
            // and hasPendingChanges would never see them.
            currentMap.statusListener = statusListenerInstance;
            if (caching && previousMap != null) {
                // Example: items added while currentFileName was still empty are carried into the
                // first file when switchFile passes caching true.
                currentMap.mergeFrom(previousMap);
            }
            // Registered before loadFile so that when LOADED arrives, switchToFile finds a map
            // under filename and takes the reuse branch.
            putCacheMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListenerInstance;
            // Carry the entries of the previous map over into the one being switched to.
            if (caching) {
                if (!(currentMap == null || map == currentMap)) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        // The name changes only after the map is in place, so both fields always describe the same
        // cache.
        currentFileName = filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" id matches the channel made in onCreate. Ongoing keeps the
            // notification from being swiped away, and only-alert-once keeps progress updates from
            // alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Ends a save started by startSaver. Each of its three outcomes clears savingFileName and then
     * starts any load parked in pendingLoadFileName, so a load waits for the save of the file
     * being left.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                if (filename != null) {
                    // A broadcast for a save replaced by a later startSaver call under another
                    // name fails this test and is dropped.
                    if (filename.equals(savingFileName)) {
                        // Only a successful save moves lastSaveTime forward, to the time it started,
                        // so changes made while it ran are saved next time. After a cancel or an
                        // error hasPendingChanges stays true, so the next saveIfChanged retries.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFileName = "";
                        // The parked load starts only after savingFileName is cleared, and the
                        // field is emptied afterward so the load is not started a second time.
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // A cancelled save leaves lastSaveTime alone, so the changes still count
                        // as pending.
                        broadcastCancelled(filename);
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // Listeners get the generic error with an empty FILE; the saver's details
                        // are not passed on.
                        broadcastError();
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load fills the current file. A MERGE_AND_DELETE load,
     * started by loadAndMerge, folds another cache file into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The source map is taken only for a file other than the current one, from
                        // the registry; with no map registered under that name, the broadcast
                        // changes nothing.
                        AudioCacheMap sourceMap = null;
                        if (!filename.equals(currentFileName)) {
                            sourceMap = getCacheMap(filename);
                        }
                        if (sourceMap != null) {
                            if (sourceMap != null) {
                                sourceMap.mapListener = mapListener;
                                sourceMap.statusListener = statusListenerInstance;
                                // Example: the current cache holds A and the loaded file held X.
                                // The current entries are merged into the loaded map, which then
                                // becomes currentMap and is registered under currentFileName, so
                                // it holds X and A.
                                if (!(sourceMap == currentMap || currentMap == null)) {
                                    sourceMap.mergeFrom(currentMap);
                                }
                                currentMap = sourceMap;
                                putCacheMap(currentFileName, currentMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs as a FileDeleteTask whose result is not
                            // used.
                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                });
                                task.execute(filePath);
                            }
                            // The merged file is gone; remember it so it is not merged again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (sCacheMaps != null) {
                                    // Dropping the old name from the registry stops its map from
                                    // being found under that name again.
                                    sCacheMaps.remove(filename);
                                }
                            }
                            // Stamping a change makes the merged entries due for the next
                            // saveIfChanged under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load counts only if its file is still current; a load for a file
                        // left meanwhile is dropped.
                        if (filename.equals(currentFileName)) {
                            // switchToFile with the current name reuses the registered map. It
                            // merges the in-memory map into it only when the registry holds a
                            // different object than currentMap.
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load being tracked is reported as cancelled and cleared.
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so loadAndMerge won't request it again. A
                // missing plain load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.MERGE_AND_DELETE", false);
                // A failed merge is neither reported nor marked, so a later loadAndMerge for that
                // file is still sent to the loader.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips an empty name and a null map, and also skips a save already running for the same name.
     * A save for a different name takes over savingFileName, so the earlier save's broadcasts are
     * then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFileName)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(filename, cacheMap);
                    saveIntent.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", filename);
                    savingFileName = filename;
                    // Stamped before the saver starts. A successful save then covers changes up to
                    // this moment, and later changes remain pending.
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat uses startForegroundService on Android O and later and
                    // startService before that.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Each helper below sends a local broadcast with CATEGORY_DEFAULT, the category the receivers'
     * filters in onCreate also add.
     */
    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The file goes in both FILE and FROM_URI, so listeners reading either extra get it.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FILE", file);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no message and an empty FILE, used when the failing step gave no detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries the source key as FROM_URI and the local file as TO_PATH, the same pair that
     * DOWNLOADING, DELETED and ALREADY_IN_CACHE use.
     */
    final void broadcastDownloaded(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", file);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", file);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the cached file already exists on disk.
     */
    private void broadcastAlreadyInCache(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", file);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true as soon as a cached item is found and external storage is available, before any
     * delete finishes; the outcome arrives later as DELETED or ERROR. When the local file is
     * already gone, the item is reset at once and nothing is broadcast. When the local path is
     * empty, it still returns true and changes nothing.
     */
    public final boolean deleteCachedFile(String file) {
        boolean result = false;
        if (currentMap != null && file != null && file.length() > 0) {
            if (StorageUtils.isExternalStorageAvailable()) {

                if (currentMap.isCached(file)) {
                    final String localPath = currentMap.getLocalPath(file);
                    if (localPath != null && localPath.length() > 0) {
                        File localFile = new File(localPath);
                        if (localFile.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // Clearing the cached flag and setting READY lets
                                        // downloadWithOptions fetch the item again.
                                        currentMap.setFlag(file, false);
                                        currentMap.setStatus(file, CacheItem.Status.READY);
                                        broadcastDeleted(file, localPath);
                                    } else {
                                        String message = getString(R.string.unable_to_delete_file, localPath);
                                        broadcastErrorMessage(file, message);
                                    }
                                }
                            });
                            task.execute(localPath);
                        } else {
                            currentMap.setFlag(file, false);
                            currentMap.setStatus(file, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * The set is created lazily, and a key added twice is kept once.
     */
    private void addPending(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(file);
    }

    /**
     * Null-safe: a null set or a null key counts as not pending.
     */
    final boolean isPending(String file) {
        boolean result = false;
        if (pendingDownloads != null && file != null) {
            if (pendingDownloads.contains(file)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handles downloader progress for any cache file. The AUDIO_CACHE_FILENAME extra names the
     * cache file the download was started for; events for other files are still applied when
     * currentMap holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentList = false;
            if (filename != null && filename.equals(currentFileName)) {
                isCurrentList = true;
            }
            if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    // Marks the item, records the key as pending and tells listeners; the
                    // foreground count is not touched here.
                    if (isCurrentList || currentMap.hasItem(file)) {
                        String path = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.TO_PATH");
                        currentMap.setStatus(file, CacheItem.Status.DOWNLOADING);
                        addPending(file);
                        broadcastDownloading(file, path);
                    }
                }
            }
            if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    boolean releaseForegroundNotification = false;
                    if (isCurrentList || currentMap.hasItem(file)) {
                        String path = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.TO_PATH");
                        // The flag marks the item as cached, which is what isCached and
                        // downloadWithOptions check later.
                        currentMap.setFlag(file, true);
                        currentMap.setStatus(file, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // The caller's PendingIntent starts playback; one already
                                    // cancelled by its owner throws CanceledException, which is
                                    // ignored.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only a download this service counted lowers activeDownloadCount: one for
                        // the current list, or a key still pending.
                        if (isCurrentList || isPending(file)) {
                            releaseForegroundNotification = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(file, path);
                        if (releaseForegroundNotification) {
                            activeDownloadCount--;
                            // When the last counted download ends, the map is saved so the new
                            // flags reach the file, and the notification is removed with the
                            // foreground state.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded by the updater service.
                    if (!isCurrentList) {
                        String path = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (file != null && !file.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.ValraDex.MaareekMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // The updater gets every original extra, including
                                        // AUTOPLAY and AUTOPLAY_INTENT, plus the cache file name,
                                        // key and path under its own names.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.ValraDex.MaareekMp3.extra.KEY", file);
                                    updaterIntent.putExtra("com.ValraDex.MaareekMp3.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (isCurrentList || currentMap.hasItem(file)) {
                        long length = intent.getLongExtra("com.ValraDex.MaareekMp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ValraDex.MaareekMp3.extra.TOTAL_BYTES", 0);
                        String displayName = "";
                        String path = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.TO_PATH");
                        if (path != null) {
                            displayName = path;
                            // The display name is the part after the last '/', or after the last
                            // '\\' when there is none. Example: "/sdcard/Music/song.mp3" becomes
                            // "song.mp3".
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = displayName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                ++pos;
                                displayName = displayName.substring(pos);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) length, false);
                        Notification notification = builder.build();
                        // Posting with the same id as startForeground updates the foreground
                        // notification in place rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (isCurrentList || currentMap.hasItem(file)) {
                        // The key leaves the pending set and the count drops as in DOWNLOADED, but
                        // no broadcast other than the status change is sent.
                        currentMap.setStatus(file, CacheItem.Status.CANCELLED);
                        if (isCurrentList || isPending(file)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(file);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (isCurrentList || currentMap.hasItem(file)) {
                        currentMap.setStatus(file, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when it has one; otherwise
                        // listeners get the generic error.
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentList || isPending(file)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(file);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The count rises before startForeground. All downloads share one notification id, so each
     * call reposts the same notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final void broadcastDownloading(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", file);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the updater, which records downloads belonging to cache files other than the current
     * one. These broadcasts name the item by KEY rather than FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.KEY");
                if (file != null && file.length() > 0) {
                    String path = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key pending here was counted by this service, so it is removed and the
                    // count lowered. A key not pending still gets DOWNLOADED, but the count is
                    // left alone.
                    if (isPending(file)) {
                        boolean releaseForegroundNotification = false;

                        if (isPending(file)) {
                            releaseForegroundNotification = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(file, path);
                        if (releaseForegroundNotification) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        broadcastDownloaded(file, path);
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.KEY");
                if (file != null && file.length() > 0) {
                    // Cancelled and failed updates are not broadcast; they only release the count
                    // for a pending key.
                    if (isPending(file)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.KEY");
                if (file != null && file.length() > 0) {
                    if (isPending(file)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A key already pending returns true without touching the notification or the count. Otherwise
     * the foreground notification is shown only when a download is started. Returns true when the
     * item is already in cache or a download was started. Returns false for an empty key, for no
     * current map, or when StorageUtils disallows downloads.
     */
    public final boolean downloadWithOptions(String file, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(file)) {
            return true;
        }
        boolean result = false;
        if (currentMap != null && file != null && file.length() > 0) {
            boolean alreadyInCache = false;
            String localPath = null;
            // With overwrite set, the cache check is skipped. A cached item whose file is missing
            // from disk is downloaded again.
            if (!overwrite && currentMap.isCached(file)) {
                localPath = currentMap.getLocalPath(file);
                File target = new File(localPath);
                if (target.exists()) {
                    alreadyInCache = true;
                }
            }
            if (alreadyInCache) {
                currentMap.setStatus(file, CacheItem.Status.READY);
                broadcastAlreadyInCache(file, localPath);
                result = true;
            } else if (StorageUtils.isExternalStorageAvailable()) {
                // The notification and count increase come before the download starts, so the
                // matching decrement in the receivers always has an increment to balance.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentMap.setStatus(file, CacheItem.Status.QUEUED);
                // Creates the cache directory and any missing parents; a directory that already
                // exists is left as it is.
                File f = new File(currentMap.getCurrentPath());
                f.mkdirs();
                String path = currentMap.getTempPath(file);
                // The temporary path is stored on the item first, and TO_PATH below is whatever
                // getLocalPath returns after that.
                currentMap.setPath(file, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", file);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.TO_PATH", currentMap.getLocalPath(file));
                intent.putExtra("com.ValraDex.MaareekMp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether the result belongs to the current list,
                // even after switchFile has moved on.
                intent.putExtra("com.ValraDex.MaareekMp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.ValraDex.MaareekMp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableList = new ArrayList<>();
                // Names text/html as a MIME type the downloader is to refuse.
                unacceptableList.add("text/html");
                intent.putStringArrayListExtra("com.ValraDex.MaareekMp3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableList);
                startService(intent);
                // The key is marked pending right after the request, so a second call for the same
                // key returns true at the top without counting again.
                addPending(file);
                result = true;
            }
        }
        return result;
    }

    public final boolean download(String file, boolean autoplay) {
        // Plain download: cached copies are reused, and there is no autoplay PendingIntent.
        return downloadWithOptions(file, false, autoplay, null);
    }

    /**
     * Each status change stamps lastChangeTime, which makes hasPendingChanges true. It then sends
     * STATUS_CHANGE with the enum name and calls the outside listener, if one is set.
     */
    private final CacheStatusListener statusListenerInstance = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ValraDex.MaareekMp3.extra.STATUS", status.name());
            intent.putExtra("com.ValraDex.MaareekMp3.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };


    /**
     * Error carrying only a message, with no file extra.
     */
    final void broadcastErrorMessage(String error) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE", error);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips an empty name and the load already running. A parked load for the same file is
     * cleared, so the saver receiver won't start it a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Starts a MERGE_AND_DELETE load for another file, unless that file is marked not found or is
     * the current file. loadingFileName is not set, so this runs alongside a plain load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.FILENAME", filename);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The first switch (empty current name) keeps the entries held so far and saves nothing. Later
     * switches save the current file and start the new one without merging. Example: moving from
     * "a" to "b" saves "a", then reuses the map registered for "b" or loads "b" into an empty map.
     * After onDestroy, currentMap is null and the switch skips the save.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrentMap();
            }
            switchToFile(filename, false);
        }
    }

    @Override
    public final int getProgress(String file) {
        // Returns -1 when there is no current map.
        if (currentMap != null) {
            return currentMap.getProgress(file);
        }
        return -1;
    }

    public final void setProgress(String file, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(file, progress);
        }
    }

    public final void setProgress(String file, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgress(file, progress, status);
        }
    }

    public final void setStatus(String file, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(file, status);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String file) {
        if (currentMap != null) {
            return currentMap.getStatus(file);
        }
        // Returns NONE when there is no current map.
        return CacheItem.Status.NONE;
    }

    public final String getCurrentPath() {
        if (currentMap != null) {
            return currentMap.getCurrentPath();
        }
        return "";
    }

    public final void setFlag(String file, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(file, flag);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. This method changes neither the count
     * nor the pending set; those change only when a CANCELLED broadcast is received.
     */
    public final void cancelDownload(String file) {
        if (currentMap != null && file != null && file.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(file);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.ValraDex.MaareekMp3.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", file);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ValraDex.MaareekMp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final CacheItem getItem(String file) {
        if (currentMap != null) {
            return currentMap.getItem(file);
        }
        // Returns CacheItem.empty() rather than null when there is no current map.
        return CacheItem.empty();
    }

    public final boolean hasItem(String file) {
        if (currentMap != null) {
            return currentMap.hasItem(file);
        }
        return false;
    }

    public final boolean isCached(String file) {
        if (currentMap != null) {
            return currentMap.isCached(file);
        }
        return false;
    }

    public final String getLocalPath(String file) {
        if (currentMap != null) {
            return currentMap.getLocalPath(file);
        }
        return "";
    }

    public final String getFileName(String file) {
        if (currentMap != null) {
            return currentMap.getFileName(file);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance, no lights, vibration
        // or badge, and hidden on the lock screen keep download notices quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY one, with a map of its own before the
        // listener is attached.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
        }
        currentMap.statusListener = statusListenerInstance;
        // The null checks register each receiver only once per instance. Resetting savingFileName
        // and loadingFileName lets the first save and load start.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.MaareekMp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.MaareekMp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.MaareekMp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast reaches a service being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged keeps startSaver from skipping the
            // final save as a duplicate. Its SAVED broadcast then finds no receiver here.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in sCacheMaps. Detaching the listeners stops it from calling into this
        // service; switchToFile attaches them again when the map is reused.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        // With currentMap null, the public getters return their fallbacks, such as -1, NONE and
        // empty strings.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only starts the service, and SET_ITEM is ignored. Any action not listed also falls
        // through to the return.
        if (!action.equals("com.ValraDex.MaareekMp3.AudioCache.action.START")) {
            if (action.equals("com.ValraDex.MaareekMp3.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                // SAVE_CACHE and LOAD_CACHE use currentFileName when the intent names no file.
                // SAVE_CACHE without ONLY_IF_CHANGED saves even when nothing changed.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                if (!intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                    saveFile(filename);
                }
            } else if (action.equals("com.ValraDex.MaareekMp3.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                loadFile((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0
                        ? currentFileName : filename);
            } else if (!action.equals("com.ValraDex.MaareekMp3.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD")) {
                    downloadWithOptions(intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI"),
                            intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.ValraDex.MaareekMp3.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless more
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }
}
