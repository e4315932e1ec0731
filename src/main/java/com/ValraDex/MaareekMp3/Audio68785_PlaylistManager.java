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

/**
 * Loads, expands and saves playlists on a background thread. Hands loaded and expanded playlists
 * to the AudioService, reports results with local broadcasts and keeps its status in shared
 * preferences.
 */
public class Audio68785_PlaylistManager extends IntentService {

    /**
     * Actions sent as explicit intents.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND_MANAGED_FILES = "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.action.CANCEL";

    // Parameters for explicit intents.
    private static final String
            PARAM_FILENAME =
            "com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = "com.ValraDex.MaareekMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String
            PARAM_TITLES_RES_ID =
            "com.ValraDex.MaareekMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String
            PARAM_SAVE_AFTER_EXPANDING =
            "com.ValraDex.MaareekMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Parameters for broadcasting notifications / statuses with local broadcast manager.
    private static final String
            PARAM_PLAYLIST_ID =
            "com.ValraDex.MaareekMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_STATUS = "com.ValraDex.MaareekMp3.PlaylistManager.extra.STATUS";
    // Statuses written to, and read from, com.ValraDex.MaareekMp3.Audio68785.PlaylistManager
    // shared preferences file in internal storage.
    private static final String PREFERENCES_NAME = "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
    // Actions broadcast over local broadcast manager.
    private static final String
            BROADCAST_PLAYLIST_LOADED =
            Audio68785_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio68785_PlaylistManager.
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String
            BROADCAST_PLAYLIST_EXPANDED =
            Audio68785_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String
            BROADCAST_PLAYLIST_SAVED =
            Audio68785_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Static, so the playlist outlives a destroyed service instance and is shared by every
     * instance in the process.
     */
    private static Playlist currentPlaylist;
    // Return status of playlist operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Cancellation flags.
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio68785_PlaylistManager() {
        super("Audio68785_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a previously saved playlist. If the service
     * is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio68785_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns off the staleness check.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast actions are built from this prefix. Receivers must filter on the full action
     * strings.
     */
    public static String getActionPrefix() {
        return "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.";
    }

    /**
     * Get the playlist most recently loaded or expanded by this service.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also used to seed the playlist that ACTION_EXPAND_MANAGED_FILES expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio68785_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the status of the PlaylistManager when it most recently wrote its status to shared
     * preferences.
     *
     * @param c interface to global information about an application context.
     * @return status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // PlaylistStatus constant. Renaming a constant therefore breaks reading a value saved
            // earlier.
            currentStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Static convenience utility to determine if expanding a managed list is in progress.
     *
     * @param c interface to global information about an application context.
     * @return true if managed list is expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }


    /**
     * Static convenience utility to determine if a playlist is being loaded or expanded.
     *
     * @param c interface to global information about an application context.
     * @return true if playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus currentStatus = readStatus(c);
        // Expansion counts as loading too, so callers waiting on either see true.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static convenience utility to determine if a playlist is being saved or expanded.
     *
     * @param c interface to global information about an application context.
     * @return true if playlist is being saved or a managed list is being expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus currentStatus = readStatus(c);
        // Expansion can end in a save, so it counts here as well.
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service has no Context before
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed. Only reads and
        // parses are stopped.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null &&
                    (playlistIo.isReading() || playlistIo.isParsing())) {
                playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isReading() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // The default of 86,400,000 ms (one day) applies only when the extra is absent.
                // createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename fails at once, without touching storage.
                if (filename != null && !"".equals(filename)) {
                    // Try to load a saved playlist. Helper returns null or a playlist, preserving
                    // status for differentiated errors if caller needs more than a boolean return.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked before success, so a cancel that arrives after a
                // successful load still reports CANCELLED_LOADING. This overwrites the FRESH
                // status.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled() || (
                        expander != null &&
                                expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }
                return;
            } else if (ACTION_EXPAND_MANAGED_FILES.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist managedFilesPlaylist = getCurrentPlaylist();
                if (managedFilesPlaylist != null) {
                    String playlistId = managedFilesPlaylist.id;
                    // Parse the explicit intent used to expand the playlist.
                    final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filenameForSave = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this check. In that case savePlaylist rejects it and
                    // the run ends with ERROR_SAVING after EXPANDED has already been broadcast.
                    final boolean saveWhenDone = !(("").equals(filenameForSave)) &&
                            intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, managedFilesPlaylist.id);
                        return;
                    } else if (managedFilesPlaylist != null) {
                        // Get all resources using the resource id arguments from the intent.
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                    managedFilesPlaylist.id, managedFilesPlaylist.name);
                            if (expander != null) {
                                final String[] filesResArray = resources.getStringArray(
                                        filesResId);
                                final String[] titlesResArray = resources.getStringArray(
                                        titlesResId);
                                final String[] descriptionsResArray = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypesResArray = resources.getStringArray(
                                        trackTypesResId);
                                expander.author = managedFilesPlaylist.author;
                                expander.description = managedFilesPlaylist.description;
                                expander.artUri = managedFilesPlaylist.artUri;
                                expander.copyright = managedFilesPlaylist.copyright;
                                expander.addMode = managedFilesPlaylist.addMode;
                                expandedPlaylist = expander.addTracks(
                                        filesResArray, titlesResArray, descriptionsResArray,
                                        trackTypesResArray).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // As with loading, a cancel during expansion wins over a playlist that build()
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null &&
                            expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE action
                        // writes the expanded version.
                        Audio68785_PlaylistManager.setCurrentPlaylist(
                                expandedPlaylist);
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving happens after the EXPANDED broadcast, so listeners see EXPANDED
                        // first, then SAVED or an error. The final stored status is SAVED or
                        // ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(expandedPlaylist, filenameForSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no playlist has been loaded or expanded in this process, so there
                // is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                // Saves whatever playlist was last loaded or expanded. If there is none, the
                // result is ERROR_SAVING.
                savePlaylist(playlist, filename);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread rather than in onHandleIntent. Queued
            // intents run one at a time on the worker thread, so a cancel placed in that queue
            // would wait behind the task it is meant to stop. This is why the flags and helpers
            // are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and queued, but onHandleIntent
        // matches no branch for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist with a loader helper class defined as a member of the Playlist class.
     * Updates the local shared preferences file with differentiated statuses.
     *
     * @param filename        name of the file from which to load a playlist
     * @param maxAgeMillisecs the maximum age of the saved playlist; older playlists are stale.
     *                        0 or less accepts any age
     * @return null or a playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Initialize this cancellable loader helper and hand off method calls
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                playlistIo.read(this, filename);
                // Nothing is parsed if the read was cancelled or failed.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    Playlist playlist = null;
                    // The clock is sampled before read(), so time spent reading does not count
                    // toward the playlist's age.
                    long age = currentTimeMillis - playlistIo.lastModified;
                    // A max age of 0 or less accepts any age. Otherwise the file must be at most
                    // maxAgeMillisecs old. For example, with a one-day limit (86,400,000 ms) a
                    // file written 90,000,000 ms ago is stale. A negative difference, meaning the
                    // file is dated after the current clock, also counts as stale.
                    if (maxAgeMillisecs <= 0 || (age >= 0 &&
                            age <= maxAgeMillisecs)) {
                        playlist = playlistIo.toPlaylist(
                                this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        // Playlist is stale based on maxAgeMillisecs param & age
                        setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so a stale file goes back to the caller as
                        // null with status STALE. That produces a PLAYLIST_NOT_LOADED broadcast
                        // carrying that status.
                        return playlist;
                    }
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;

    }

    /**
     * Saves a playlist with a saver helper class defined as a member of the Playlist class and
     * updates the local shared preferences file.
     *
     * @param playlist the playlist to save
     * @param filename name of the file to which to save a playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Status becomes SAVING only after the inputs pass, though onHandleIntent has already set
        // it for the SAVE action.
        if (playlist != null && filename != null && !(("").equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistFile(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.write(
                        this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast saved playlist using explicit broadcast intents
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Extras are added only when present, so receivers must allow for a missing filename or
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the playlist manager status and writes to shared preferences PREFERENCES_STATUS key.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCES_STATUS, status);
    }

    /**
     * Writes a status to shared preferences for this context.
     *
     * @param key        preference key
     * @param status     status to store
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. Blocking is acceptable because this runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

}
