/*
 * Plays playlist tracks with one MediaPlayer at a time and broadcasts state, track, position and
 * errors. Commands arrive as start intents handled in onStartCommand; bound screens call the
 * public methods directly and share the same Playlist object, whose current index and playerState
 * the service updates. A PLAY naming an unknown playlist parks the intent, sends the playlist's
 * load PendingIntent and waits for the manager's broadcast; the static awaited fields carry the
 * loaded playlist across, because managers hand it over from their own threads. With caching on,
 * each state change is also written to the audio_cache.dat map.
 */
package com.ValraDex.MaareekMp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. Screens start it with actions (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and
 * bind it to read the player and share its playlist instance. Every change is reported through
 * LocalBroadcastManager broadcasts. A PLAY that names a playlist the service does not hold asks
 * the screen's playlist manager to load the saved one and plays once it is loaded.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PREFIX = "com.ValraDex.MaareekMp3.audio.action.";
    private static final String EXTRA_PREFIX = "com.ValraDex.MaareekMp3.extra.";
    private static final String BROADCAST_PREFIX = "com.ValraDex.MaareekMp3.broadcast.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    /**
     * The manager's broadcasts put the playlist id under this key, not under EXTRA_PLAYLIST_ID.
     */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.ValraDex.MaareekMp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Position broadcasts go out once a second while playing.
     */
    private static final long POSITION_INTERVAL_MS = 1000;
    /** The cache map the podcast screens keep their downloads in. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** Id of the playlist a waiting PLAY needs, and that playlist once a manager has loaded it. */
    private static String awaitedPlaylistId;
    /**
     * Guarded by the class lock, because managers write it from worker threads while the receiver
     * reads it on the main thread.
     */
    private static Playlist awaitedPlaylist;

    /** Player type of the current playlist: 0 the audio list, 2 podcasts. */
    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /** Index in the service playlist of the track the player is on; -1 for none. */
    public int currentTrackIndex = -1;

    /**
     * The same object the screens hold, not a copy.
     */
    private Playlist playlist;
    private boolean cacheEnabled;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; position and duration are read only then.
     */
    private boolean prepared;
    /**
     * Set when the data source is a downloaded file; it decides between PLAYING and STREAMING in
     * the cache.
     */
    private boolean playingFromCache;
    private AudioItem currentItem = AudioItem.empty();
    /** Position to seek to once the player is prepared; -1 for none. */
    private int pendingSeek = -1;
    /** The PLAY that waits for its playlist, and the title it names meanwhile. */
    private Intent pendingPlay;
    private String pendingTitle;
    private LocalBroadcastManager broadcastManager;
    /**
     * A main-looper handler, so the ticker runs on the main thread alongside the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself; setState and releasePlayer remove it, so only one ticker runs at
            // a time.
            sendPosition(getPosition());
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    /**
     * Plays the waiting PLAY once its playlist manager reports that playlist loaded; a NOT_LOADED
     * or ERROR from that manager ends the wait with an error.
     */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only three actions, so anything else is NOT_LOADED or ERROR and
            // ends the wait with an error.
            if (!intent.getAction().endsWith(".PLAYLIST_LOADED")) {
                cancelWait();
                sendError(getString(R.string.error_loading_playlist));
                return;
            }
            // A broadcast for an id other than the awaited one gives null, and the wait goes on
            // for the right playlist.
            Playlist loaded = takeLoadedPlaylist(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID));
            if (loaded != null) {
                setPlaylist(loaded);
                // handlePlay unregisters this receiver and clears the wait, but the intent is
                // already passed in, and since the held playlist now has the requested id it plays
                // instead of waiting again.
                handlePlay(pendingPlay);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A pending seek of 0 is skipped because playback starts there anyway; live streams
            // never seek.
            if (pendingSeek > 0 && !currentItem.isLiveStream()) {
                mp.seekTo(pendingSeek);
            }
            // Cleared so that a later prepare does not reuse it.
            pendingSeek = -1;
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // When advance reports no next track for an automatic move, playback stops and the
            // state becomes Stopped.
            if (playlist != null && playlist.advance(Playlist.AddTrigger.AUTOMATIC)) {
                startTrack(playlist.getCurrentIndex(), -1);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true tells MediaPlayer the error is handled, so it does not also call the
            // completion listener.
            fail();
            return true;
        }
    };

    /**
     * Called by the playlist managers on their worker threads, before they broadcast
     * PLAYLIST_LOADED. Keeps the playlist only when a waiting PLAY needs its id.
     */
    public static synchronized void onPlaylistLoaded(Playlist playlist) {
        // A playlist for any other id, or one arriving with no wait pending, is dropped.
        if (playlist != null && playlist.id != null && playlist.id.equals(awaitedPlaylistId)) {
            awaitedPlaylist = playlist;
        }
    }

    /**
     * Called by the playlist managers with the expanded playlist. A waiting PLAY needs the saved
     * playlist, and the screens push the expanded one themselves, so nothing is kept.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    private static synchronized void awaitPlaylist(String id) {
        awaitedPlaylistId = id;
        awaitedPlaylist = null;
    }

    /** The awaited playlist if a manager has loaded it under this id, else null. */
    private static synchronized Playlist takeLoadedPlaylist(String id) {
        Playlist loaded = awaitedPlaylist;
        // Also null when the broadcast's id differs from the stored playlist's, so a broadcast for
        // another request cannot take it.
        if (loaded == null || !loaded.id.equals(id)) {
            return null;
        }
        // Clearing both ends the wait, so later loads are no longer kept.
        awaitedPlaylist = null;
        awaitedPlaylistId = null;
        return loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Binding never acts on the intent: a PLAY intent is also used to bind. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service may get a null intent; with no action, nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // Clears any waiting PLAY first, so a load finishing later cannot restart playback.
            cancelWait();
            stop();
            stopSelf();
        } else if (getPrevAction().equals(action)) {
            // When previous or advance reports no move, the current track keeps playing.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AddTrigger.MANUAL)) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        }
        // Not sticky: once the process is killed, the service is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops a waiting PLAY and releases the player, writing the last position to the cache
        // first.
        cancelWait();
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Takes this instance (not a copy): its current index and player state follow the player. The
     * item the player holds, found in it as the same item or else by URL, becomes its current index
     * and currentTrackIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With no player, only the reference changes and currentTrackIndex keeps its value.
        if (player != null && playlist != null) {
            int index = playlist.indexOf(currentItem);
            // Example: the new list holds the current URL at index 4 under another title; isSameAs
            // fails on the title, so indexOfUrl gives 4.
            currentTrackIndex = index >= 0 ? index : playlist.indexOfUrl(currentItem.url);
            // When neither search finds the item, the player keeps playing, currentTrackIndex
            // becomes -1 and the playlist's own index is left as it was.
            if (currentTrackIndex >= 0) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * True on the podcast screens: a downloaded copy of a remote item is played instead, and the
     * item's status and position are kept in the cache map.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** The current item plays from its remote URL. */
    public boolean isStreaming() {
        // A remote item playing from its downloaded copy reports false here.
        return player != null && currentItem.isRemote() && !playingFromCache;
    }

    /** The current item plays from its downloaded copy. */
    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    /** The player holds a prepared track, so position and duration are valid. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /** Position in milliseconds, -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        if (!TextUtils.isEmpty(currentItem.title)) {
            return currentItem.title;
        }
        // While a PLAY waits for its playlist, the title that PLAY carried is shown.
        return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    /** The item being played; AudioItem.empty() when idle, never null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Seeks now when prepared, or once prepared while preparing. Live streams do not seek. */
    public void seekTo(int millis) {
        if (currentItem.isLiveStream()) {
            return;
        }
        if (hasTrack()) {
            player.seekTo(millis);
            // Broadcast right away so that the screens' seek bars jump without waiting for the
            // next tick.
            sendPosition(millis);
        } else if (player != null) {
            // While preparing, onPrepared applies it; with no player at all the seek is dropped.
            pendingSeek = millis;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getSavedRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY: resumes the track the player holds when the index names it, else starts that track; a
     * negative index names the first track in play order. A PLAY naming another playlist than the
     * one held waits until its manager has loaded it.
     */
    private void handlePlay(Intent intent) {
        // Any earlier waiting PLAY is replaced by this one.
        cancelWait();
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id always uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId);
            return;
        }
        // A missing extra keeps the previous type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0 && playlist != null) {
            // No track named: the first in play order.
            playlist.setCurrentIndex(-1);
            // Only when a playlist is held; without one the index stays negative and startTrack
            // ends in a stop.
            playlist.advance(Playlist.AddTrigger.MANUAL);
            index = playlist.getCurrentIndex();
        }
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Same index and same item means the player already holds this track: a seek is applied, a
        // paused track resumes, and a playing or preparing one is left alone rather than
        // restarted.
        if (player != null && index == currentTrackIndex && playlist != null
                && currentItem.isSameAs(playlist.getItem(index))) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Otherwise a new player is built; seek -1 means from the beginning.
        startTrack(index, seek);
    }

    /** Sends the PLAY's load intent and keeps the PLAY until the manager reports the playlist. */
    private void waitForPlaylist(Intent play, String playlistId) {
        // Kept until loadReceiver plays it or cancelWait drops it.
        pendingPlay = play;
        pendingTitle = play.getStringExtra(EXTRA_TITLE);
        // Set before the load is triggered, so onPlaylistLoaded from the manager's thread already
        // knows which id to keep.
        awaitPlaylist(playlistId);
        String managerPrefix = play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so a fast load cannot broadcast before the
        // receiver is listening.
        broadcastManager.registerReceiver(loadReceiver, filter);
        PendingIntent load = play.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (load != null) {
            try {
                load.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                // Reported below, as a missing load intent is.
            }
        }
        // Reached when there is no load intent or sending it was cancelled.
        cancelWait();
        sendError(getString(R.string.error_loading_playlist));
    }

    /** Drops the PLAY that waits for its playlist, if any. */
    private void cancelWait() {
        // Also runs when nothing is registered; LocalBroadcastManager ignores a receiver it does
        // not hold.
        broadcastManager.unregisterReceiver(loadReceiver);
        pendingPlay = null;
        pendingTitle = null;
        awaitPlaylist(null);
    }

    /** Starts the track at index of the held playlist from the beginning, or at seek ms. */
    private void startTrack(int index, int seek) {
        // Runs before releasePlayer while the old player and currentItem are still set, so the
        // outgoing track's position is saved as STOPPED.
        updateCache(CacheItem.Status.STOPPED);
        releasePlayer();
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            // An index outside the playlist, or no playlist at all, ends in a plain stop.
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        pendingSeek = seek;
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // TRACK_CHANGED and the new text go out before Preparing, so screens show the track while
        // it loads.
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        setState(PlaybackState.Preparing);
        try {
            setDataSource(item);
            // Asynchronous: onPrepared later seeks, starts and sets Playing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Assets open under the playlist's folder. With caching enabled, a remote item with a
     * downloaded copy plays that file. Other files and URLs go to the player as they are.
     */
    private void setDataSource(AudioItem item) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Live streams and players without caching always use the URL; only a pinned cache entry
        // selects the local file.
        if (cacheEnabled && item.isRemote() && !item.isLiveStream()
                && cache != null && cache.isCached(item.url)) {
            playingFromCache = true;
            player.setDataSource(cache.getLocalPath(item.url));
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(
                    TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here on every path.
                afd.close();
            }
        } else {
            player.setDataSource(item.url);
        }
    }

    private void pause() {
        // Pausing while preparing or stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            // Called before setState, so the position saved with PAUSED is the one the player
            // stopped at.
            updateCache(CacheItem.Status.PAUSED);
            setState(PlaybackState.Paused);
            sendPosition(getPosition());
        }
    }

    private void stop() {
        updateCache(CacheItem.Status.STOPPED);
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Cleared after setState, so the Stopped broadcast still carries the track that just
        // stopped.
        currentItem = AudioItem.empty();
        currentTrackIndex = -1;
    }

    /** The current track cannot be played: tells the screens and stops. */
    private void fail() {
        // Taken before stop, which clears currentItem.
        String name = TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
        sendError(getString(R.string.error_playing_track, name));
        stop();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        playingFromCache = false;
        // Resets the pending seek too, so it cannot apply to the next track.
        pendingSeek = -1;
    }

    /** Sets the state on the service and its playlist, tells the screens, and runs the ticker. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Removing first keeps a single ticker however often Playing is set.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
            // Recorded as PLAYING for a local copy and STREAMING for the network.
            updateCache(playingFromCache ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // AudioItem is Parcelable, so the whole item travels in the broadcast.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        send(intent);
    }

    /**
     * With caching enabled (the podcast screens), writes the status of the current remote item to
     * the cache map they read, with its position when it pauses or stops.
     */
    private void updateCache(CacheItem.Status status) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // player == null covers the idle case; live streams have no position worth keeping.
        if (!cacheEnabled || cache == null || player == null || !currentItem.isRemote()
                || currentItem.isLiveStream()) {
            return;
        }
        // Example: pausing at 42000 ms stores progress 42000 with PAUSED; PLAYING and STREAMING,
        // or a track not yet prepared, update the status only.
        if (status != CacheItem.Status.PLAYING && status != CacheItem.Status.STREAMING && hasTrack()) {
            cache.setProgress(currentItem.url, getPosition(), status);
        } else {
            cache.setStatus(currentItem.url, status);
        }
    }

    private void sendPosition(int millis) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
        // Carries the URL so receivers can tell which track the position belongs to.
        intent.putExtra(EXTRA_PREFIX + "FILE", currentItem.url);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
