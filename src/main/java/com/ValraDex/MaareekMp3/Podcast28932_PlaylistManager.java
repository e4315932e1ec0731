/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each job moves a PlaylistStatus through
 * steps such as LOADING then FRESH, STALE, NOT_FOUND or ERROR_LOADING, and setStatus stores every
 * step in private SharedPreferences so the static isLoading, isExpanding and isSaving checks can
 * read it without a service reference. A successful load or expand replaces the static
 * lastLoadedPlaylist, which later EXPAND and SAVE intents take as their input, so a load or
 * setLastLoadedPlaylist must supply a playlist first. Cancellation arrives through onStartCommand
 * on the calling thread and reaches a running job through the volatile cancelled, loader and
 * expander fields.
 */
package com.ValraDex.MaareekMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28932_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; the action and broadcast names below begin with it, while the
     * extra keys use a different prefix.
     */
    private static final String ACTIONS_PREFIX = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name of the current status.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.ValraDex.MaareekMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ValraDex.MaareekMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESC_RES_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.MaareekMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Written on the worker thread and read by onDestroy and broadcastError, so it always holds
     * the latest step also written to the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance and is shared by all instances in the process.
     */
    static private Playlist lastLoadedPlaylist;

    /**
     * Set to true on the calling thread by onStartCommand and read by the worker thread in
     * onHandleIntent; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Holds the file object of the latest read or write, so cancellation in onStartCommand and
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Podcast28932_PlaylistManager() {
        super("Podcast28932_PlaylistManager");
    }

    /**
     * A max age of 0 means loadPlaylist accepts the file whatever its modification time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on staleness, a missing file or an IO error, and sets the matching status. If
     * the loader reports itself cancelled or failed, it also returns null, with ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read, so the time the read itself takes does not count toward
                // the file's age.
                long retrievalTime = System.currentTimeMillis();
                loader.read(this, filename);
                // A loader cancelled from another thread during read ends here instead of being
                // converted to a playlist.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // With maxAge 86400000 and a file modified 90000000 ms before retrievalTime, age
                // is 90000000 and the playlist is STALE; a negative age, a modification time after
                // retrievalTime, is STALE too.
                long age = retrievalTime - loader.lastModified;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told only after status is FRESH, and only for a playlist that
                // passed both checks.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A missing key yields UNKNOWN; a present value is an enum name written by saveStatusPref.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * before any loader is created; otherwise the status goes SAVING then SAVED with a saved
     * broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status step is kept both in memory and in the preferences; commit writes
     * synchronously, so a static reader right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field's current name, which is why every caller sets the
     * status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before onHandleIntent receives its first
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled; a
        // read or parse in progress is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isParsing()) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isReading() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        // Status is LOADING from here until loadPlaylist or the checks below replace it.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means the one-day default.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_MILLISECS_DEFAULT);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Any cancellation, by the flag, the loader or an expander left from an earlier expand
            // on this instance, replaces the load's own status with CANCELLED_LOADING, even when a
            // playlist was read.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    // Only a successful, uncancelled load replaces the shared playlist.
                    lastLoadedPlaylist = playlist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so later changes to the static field do not affect this expansion.
            Playlist playlistToExpand = lastLoadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;
            // Each resource id defaults to 0 when missing, and getStringArray throws
            // Resources.NotFoundException for 0, so callers must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty filename turns saving off; a null filename still reads the flag, and
            // savePlaylist then ends with ERROR_SAVING.
            if (!"".equals(savedPlaylistFilename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before building so a cancel can call
                    // expander.cancel while addTracks runs.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Metadata is copied from the source playlist so the expanded one keeps
                        // its title, subtitle, description and author.
                        expander.title = playlistToExpand.title;
                        expander.subtitle = playlistToExpand.subtitle;
                        expander.description = playlistToExpand.description;
                        expander.author = playlistToExpand.author;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks or build reports CANCELLED_EXPANDING and discards any
            // expanded playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // Status becomes EXPANDED and AudioService is told before the playlist is
                // published and broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    lastLoadedPlaylist = expandedPlaylist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // The save moves the status on from EXPANDED to SAVING, then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    savePlaylist(expandedPlaylist, savedPlaylistFilename);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastLoadedPlaylist holds; when it is null, savePlaylist ends with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(lastLoadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // No-op
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    // The volatile flag and the loader or expander cancellation are what the
                    // worker thread checks after each step.
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
