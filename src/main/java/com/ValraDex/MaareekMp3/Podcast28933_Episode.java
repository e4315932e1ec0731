/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it through two bound services, an audio player service and an audio cache service.
 * onStart binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so service references and receivers
 * are live only between those two calls. The episode on screen is the one at trackIndex, and most
 * helpers reach it through playlist.getItem(trackIndex), comparing its URL with the URI in each
 * broadcast so that events for other files are ignored. Status text, seek bar, play/pause buttons
 * and menu visibility are recomputed whenever a connection completes, a broadcast arrives or
 * showTrack switches tracks.
 */
package com.ValraDex.MaareekMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Playback itself is driven by intents sent to AudioService; the bound instance is called directly
 * only to read state, set the playlist and seek. Toolbar, ad and analytics behaviour come from the
 * base activity and are tuned by the overrides near the end.
 */
public class Podcast28933_Episode extends AndromoActivity {

    //
    // static variables
    //
    // download entries in the menus are only offered when this is set
    private static boolean downloadsEnabled;

    /**
     * Static, so it is shared by every instance of this screen; only isParentReachable uses it.
     */
    private static ParentNavHelper navHelper = new ParentNavHelper();

    //
    // variables
    //
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until audioConnection delivers the service and null again after onStop or a disconnect,
     * so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set only after the binder yields a non-null service; onStart reads it to avoid a second
     * bind.
     */
    private boolean audioBound;
    /**
     * Set from cacheConnection and cleared in onStop; null means cache queries fall back to NONE
     * or false.
     */
    private AudioCacheService cacheService;
    /**
     * Set true on connection even when the binder's reference is empty, so check cacheService, not
     * this flag, before use.
     */
    private boolean cacheBound;
    /**
     * Set before the start and bind requests so that another onStart before the connection arrives
     * does not bind twice.
     */
    private boolean cacheStarted;
    /**
     * After the audio service connects, this may be replaced by the service's own Playlist
     * instance, so the current index reflects live playback.
     */
    private Playlist playlist;
    /**
     * Used only to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every blinker tick; it decides whether the current-time text is shown or hidden
     * next.
     */
    private boolean blinkVisible;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * True from the bind request until onStop; together with audioBound it stops onStart from
     * issuing a second bind.
     */
    private boolean audioBinding;
    /**
     * Tint for the control icons and texts; applyColor keeps this value when the theme supplies no
     * toolbar theme.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so refreshMenuItems,
     * updateGotoItem and onPrepareOptionsMenu test each one for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Cached views are looked up lazily with findViewById; statusText and seekBar are set back to
     * null in onStop and looked up again when next needed.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private View buttonsView;
    /**
     * -1 until onCreate resolves it from the podcast activity's class name.
     */
    int podcastId = -1;
    /**
     * Set only by showTrack, after the playlist confirms the index has an item, or restored from
     * the saved instance state.
     */
    private int trackIndex = -1;  // must be >=0 to be used (-1 means "not set")
    private boolean shareEnabled = false;
    /**
     * Replaced in onStart by the user's default play mode; the play button uses it, while the
     * context menu's stream entry forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Reconciles this screen's playlist with whatever the player service is already playing once
     * the bind completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; if it yields null, nothing is marked
            // bound and the screen stays unsynced.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // Runs before the playlist is reconciled, so the seek bar first reflects the service
            // as found and is updated again later by showTrack or broadcasts.
            setupSeekBar();
            if (playlist != null) {
                // make sure that the same playlist is being played
                // and update the playing state
                Playlist audioPlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist; player type 2 is
                // the same value this screen sends in its intents and requires in STATE_CHANGED
                // broadcasts.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.matches(audioPlaylist)) {
                    // Same list: adopt the service's instance so getCurrentIndex and
                    // getCurrentItem follow what the service is actually playing.
                    playlist = audioPlaylist;
                }
                else if (audioPlaylist.playerState != AudioService.PlaybackState.Preparing &&
                        audioPlaylist.playerState != AudioService.PlaybackState.Playing &&
                        audioPlaylist.playerState != AudioService.PlaybackState.Paused) {
                    // A different playlist is replaced only when it is not preparing, playing or
                    // paused, so playback started elsewhere is never cut off by opening this
                    // screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track entry depends on whether the service now plays this
                // playlist, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on the very item shown here, the blinker is stopped
                // so the time text stops flashing.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            // stop blinker
                            stopBlink();
                        }
                    }
                }
            }
            else {
                // look for an active playlist from the player
                Playlist activePlaylist = audioService.getPlaylist();
                // Without a local playlist, the screen adopts the service's active list only if it
                // was started by a player of type 2.
                if (activePlaylist != null && activePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast28933_Episode.this.getClass().getName();
                    // The list must belong to this screen: either its className equals this class
                    // name, or this class name contains its ownerKey; otherwise the screen keeps
                    // showing nothing.
                    if (!activityClassName.equals(activePlaylist.className) &&
                            !activityClassName.contains(activePlaylist.ownerKey)) {
                        return;
                    }
                    playlist = activePlaylist;
                    // Displays the track the service is on, which also sets trackIndex.
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the references are dropped; audioBinding stays as it is until onStop resets it.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache records when the cache service connects, then shows the stored status and
     * progress for the current track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // The shared cache file is selected first, then this podcast's own file is merged
                // into it; the same pair of calls is repeated in onStart when the service is
                // already bound.
                cacheService.switchFile("audio_cache.dat");
                String activityCacheFile = "Podcast28933_cache.dat";
                cacheService.loadAndMerge(activityCacheFile);

                if (playlist != null) {
                    // get file status for current track
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status text shows the stored cache status of the displayed item's
                        // URL.
                        updateCacheStatus(item.url);
                        // display progress from AudioCache if audioService isn't providing it
                        if (audioService == null || !playlist.matches(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
                            // Stored progress is shown only when the player is not on this exact
                            // track; otherwise setupSeekBar and the position broadcasts supply the
                            // live position.
                            restoreProgress(item.url);
                        }
                    }

                    // Menu entries depend on cache state, which was unknown until now.
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    //
    // receivers
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts; only state changes that match this screen's track alter the
         * controls, others reset them to an idle look.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE and CURRENT_ITEM describe the service after a transition; PLAYER_TYPE defaults
            // to 0 when absent, which fails the type-2 test below.
            if ("com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ValraDex.MaareekMp3.extra.CURRENT_ITEM");
                // All four checks must hold: player type 2, a loaded playlist, an item in the
                // broadcast, and the playlist's current index equal to the displayed track with
                // the same item.
                if (playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, since valueOf throws
                    // otherwise.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // Only Playing shows the pause button; every other state shows the play
                    // button.
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();

                        // start blinker for "Playing"
                        startBlink();
                        // A stored cache status such as DOWNLOADED takes priority; PLAYING is
                        // shown only when the cache reports NONE.
                        CacheItem.Status newStatus = resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING);
                        setStatusFromCache(newStatus);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        // stop blinker
                        stopBlink();
                        // PAUSED is written without consulting the cache, unlike Playing and
                        // Stopped.
                        setStatusFromCache(CacheItem.Status.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // reset progress, start blinker for "Stopped"
                        resetProgress();
                        startBlink();
                        CacheItem.Status newStatus = resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED);
                        setStatusFromCache(newStatus);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // start blinker for "Preparing"
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(
                                    currentItem.url))) {
                                // Buffering is reported only for remote items not yet in the
                                // cache; with no cache service every remote item counts as
                                // uncached.
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Same comparison as above, repeated after the branch so the goto item is
                    // refreshed only while playing.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // show current track MenuItem if playing another track
                        updateGotoItem();
                    }
                }
                else {
                    // The broadcast concerns another track, player or playlist, so this screen
                    // shows the play button, a zero position and a flashing time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILE");
                // Position updates for other files are ignored; an empty or null URI never
                // matches.
                if (isCurrentFile(uri)) {
                    // update time bar
                    int seekPosition = intent.getIntExtra("com.ValraDex.MaareekMp3.extra.SEEK_POSITION", 0);
                    if (cacheService != null) {
                        // The position is also stored as the file's progress, so leaving and
                        // reopening the screen resumes from it.
                        cacheService.setProgress(uri, seekPosition);
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    }
                }
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown on this screen
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // show new track info
                int trackIndex = intent.getIntExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", -1);
                // The local trackIndex hides the field here, so the field is reached through the
                // outer instance; the same track is not redrawn.
                if (trackIndex != Podcast28933_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while bound, as the ERROR cache status label.
                if (audioService != null) {
                    setStatusFromCache(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to downloader broadcasts for the displayed file: progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                // Each branch ignores broadcasts whose source URI is empty or belongs to another
                // file.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.ValraDex.MaareekMp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ValraDex.MaareekMp3.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows "x of y" and the bar is sized; with an
                    // unknown total of 0 only the byte count is shown.
                    if (totalBytes > 0) {
                        setStatusMessage(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion so they share one scale
                        // in the int-based ProgressBar.
                        int progressInt = FormatUtils.toProgressValue(progressBytes);
                        int totalInt = FormatUtils.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar hides itself once progress reaches the total, for example at
                            // 5,000,000 of 5,000,000 bytes.
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(FormatUtils.formatDownloadProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A running download changes which download, cancel and delete entries apply.
                    refreshMenuItems();
                }
            }
            else if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The progress bar is hidden and the menus refreshed, just as on an error.
                    setStatusFromCache(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
            else if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                    // A non-empty message from the sender is shown in the error format; otherwise
                    // the generic ERROR status label is used.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusFromCache(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about loading records and the lifecycle of cached
     * downloads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads trigger a menu refresh.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast28933_cache.dat")) {
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download entering the downloading state changes the menu entries for this
                    // file.
                    if (fromUri.equals(getCurrentFile())) {
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // DOWNLOADED and ALREADY_IN_CACHE end the same way: no progress bar,
                        // refreshed menus and the DOWNLOADED label.
                        hideDownloadProgress();
                        refreshMenuItems();
                        setStatusFromCache(CacheItem.Status.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            // -1 stays when no audio service is bound; only the status is stored
                            // then, keeping any saved progress.
                            int currentProgress = -1;
                            if (audioService != null) {
                                currentProgress = audioService.getPosition();
                            }
                            // With a bound service its current position is stored together with
                            // the new status.
                            if (currentProgress != -1) {
                                cacheService.setProgress(fromUri, currentProgress, CacheItem.Status.DOWNLOADED);
                            }
                            else {
                                cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" text is shown first and the real status is restored 4500 ms
                    // later by the posted task.
                    if (handler != null) {
                        // show the deleted status for a while before refreshing it
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Live player state wins over the cache: PLAYING or PAUSED if the
                                // service reports it, else the cache status for the file shown at
                                // that moment.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromCache(CacheItem.Status.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusFromCache(CacheItem.Status.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        CacheItem.Status newStatus = cacheService.getStatus(getCurrentFile());
                                        setStatusFromCache(newStatus);
                                    }
                                }
                                else if (cacheService != null) {
                                    CacheItem.Status newStatus = cacheService.getStatus(getCurrentFile());
                                    setStatusFromCache(newStatus);
                                }
                                // The delete entry must disappear now that the file is gone from
                                // the cache.
                                refreshMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast is shown right away, independently of the delayed refresh.
                    Toast.makeText(Podcast28933_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A cancelled cache download shows CANCELLED; the progress bar is left as it
                    // is here.
                    setStatusFromCache(CacheItem.Status.CANCELLED);
                    refreshMenuItems();
                }
            }
            else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                    // Same message-or-label choice as for downloader errors.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusFromCache(CacheItem.Status.ERROR);
                    }
                    refreshMenuItems();
                }
            }
            else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must name a CacheItem.Status constant, since valueOf throws
                        // otherwise.
                        CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                        // The status label for the file is replaced with the one named in the
                        // broadcast.
                        setStatusFromCache(status);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    //
    // nested classes
    //
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts playback with the user's default play mode, the same as the context menu's Play
         * entry.
         */
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            // The returned title is not used here.
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sends the pause request only when the player is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    //
    // activity
    //

    @Override
    public void onCreate(Bundle bundle) {
        // The base class is expected to set the content view through setContentView() below before
        // the lookups that follow.
        super.onCreate(bundle);

        // create objects
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The toolbar shows the podcast activity's title, not the episode title.
        setToolbarTitle(R.string.Podcast28933_activity_title);

        // The controls layout is inflated into the music_controls stub on first creation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, pause button and button area all open the same context menu, built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        // initialize podcast id
        if (podcastId == -1) {
            // get podcast id
            String className = "com.ValraDex.MaareekMp3.Podcast28933";
            // The id is looked up by the podcast activity's class name.
            podcastId = ActivityUtils.getActivityId(this, className);
        }

        // "Track" is the key written in onSaveInstanceState; showTrack runs only if a playlist is
        // already present, otherwise onStart shows the track.
        if (bundle != null) {
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no saved track, the index comes from the launching intent and the
        // playlist manager's loaded list.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast28933_PlaylistManager.getLoadedPlaylist();
                showTrack(track);
            }
        }

        // load ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is placed into contentAdLayout; onDelayedAdLoad repeats the call.
        AdLoader.loadBanner(this, layout);

        // volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // apply the toolbar theme color to the controls
        int textColor = -1;
        // -1 makes applyColor take the text color from the toolbar theme.
        applyColor(textColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keeps the new intent so later getIntent calls, such as in onStart, read its TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            // The currently loaded list replaces the local one only when present, so a null from
            // the manager keeps the old playlist.
            Playlist currentPlaylist = Podcast28933_PlaylistManager.getLoadedPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the intent named no track, and the screen keeps its current episode.
            if (track != -1) {
                showTrack(track);
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        // false leaves window colouring to the base activity's default.
        return false;
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch color; the backgrounds then keep their layout colors and only the
        // text tint is applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            
            // The controls and the episode header take the toolbar color as their background.
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
            
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        // Also runs with -1 text color, which falls back to the toolbar theme.
        applyColor(textColor);
    }
    
    /**
     * Tints the play and pause icons and the time, status, track and date texts with one color.
     */
    private void applyColor(int textColor) {
        // -1 means: take the color from the toolbar theme
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute (0), tintColor keeps its previous value.
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeValue(this, toolbarTheme));
                this.tintColor = textColor;
            }
        }
        else {
            this.tintColor = textColor;
        }
        
        // SRC_IN keeps each icon's shape and replaces its colour with the tint.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }
    
    @Override
    public void onStart() {
        // Order matters: the playlist and track are settled first, then services are bound and
        // receivers registered, and the seek bar is set up last.
        super.onStart();

        // check playlist
        if (playlist == null) {
            // A playlist kept from before onStop is reused; otherwise the one the playlist manager
            // has loaded is taken.
            playlist = Podcast28933_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A restored or earlier trackIndex wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read on every start so changes made on the preferences screen apply on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind audio service
        if (!audioBound && !audioBinding) {
            // audioBinding is set before bindService so a repeated onStart before the connection
            // does not bind again.
            audioBinding = true;
            // The START action with player type 2 creates the service if needed; BIND_AUTO_CREATE
            // keeps it alive while bound.
            Intent intent = new Intent("com.ValraDex.MaareekMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind audio cache service
        if (!cacheBound && !cacheStarted) {
            // Starting the cache service as well as binding it lets it keep running after unbind,
            // while downloads continue.
            cacheStarted = true;

            Intent intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound) {
            // Already bound: only the cache files are reloaded, as in cacheConnection.
            if (cacheService != null) {
                cacheService.switchFile("audio_cache.dat");
                String activityCacheFile = "Podcast28933_cache.dat";
                cacheService.loadAndMerge(activityCacheFile);
            }
        }
        
        // register receivers
        if (audioReceiver == null) {
            // Local broadcasts only; all three receivers are unregistered in onStop, which keeps
            // registrations paired.
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (fileReceiver == null) {
            // The downloader filter also includes DOWNLOADED, which FileDownloaderReceiver does
            // not branch on.
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            fileReceiver = new FileDownloaderReceiver();
            if (fileReceiver != null) {
                broadcastManager.registerReceiver(fileReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            // Covers every cache action that AudioCacheServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        
        // Looks the seek bar up again, since onStop clears the field.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only the track index is saved; onCreate reads it back under the same "Track" key.
        super.onSaveInstanceState(bundle);
        
        // save current track
        bundle.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cache records are saved before the service reference is cleared below.
        AudioCacheService.saveCache(this, cacheService);
        
        // unbind audio service
        if (audioBound || audioBinding) {
            // Unbinds even when only a bind is pending, since bindService was already called.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        // unbind audio cache download service
        if (cacheBound || cacheStarted) {
            // unbind service
            unbindService(cacheConnection);
            // Flags are reset so the next onStart binds and starts the cache service again.
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        
        // unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileReceiver != null) {
            broadcastManager.unregisterReceiver(fileReceiver);
            fileReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so later lookups run findViewById on the current view hierarchy.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Called by the base class to supply this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Lazy lookup; returns null when the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * The view is found on first use and reused afterwards.
     */
    private void setTotalTimeText(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Puts the seek bar and current-time text back to zero; the stored cache progress is not
     * touched.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // reset time played
        setCurrentTimeText("0:00");
    }
    
    /**
     * The seek bar doubles as the resume position: 0 when it is missing, otherwise whatever the
     * service, the cache or the user last set.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Always sends the intent; binds too if the service is not yet bound, otherwise refreshes the
     * seek bar from the already bound service.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            // audioConnection will run setupSeekBar once connected, so this branch returns without
            // doing it here.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }
    
    /**
     * A pause is sent only when the service plays this playlist at this screen's track index.
     */
    private void pausePlayback() {
        if (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex) {
                
            // update cache status to paused
            if (cacheService != null) {
                // PAUSED is stored before the intent goes out, so the cache status is already set
                // when the service reacts.
                cacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }

            Intent intent = new Intent("com.ValraDex.MaareekMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    
    /**
     * Picks how to play the displayed item: local file or asset, cached copy, stream, or
     * download-then-play, each branch ending at its own return.
     */
    private void startPlayback(PlayMode playMode) {
        // An invalid index or a missing playlist does nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        
        // get audio service and set playlist and player type
        if (audioService != null) {
            // The service is given this playlist first, so the TRACK_INDEX in the intent refers to
            // the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        Intent intent;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        else if (item.isFile() || item.isAsset()) {
            // play from file, no need to check cache
            intent = new Intent("com.ValraDex.MaareekMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO make up every play intent built here.
            intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 2);
            // get current progress and set seek position
            int seekPosition = getSeekPosition();
            // set seek position
            intent.putExtra("com.ValraDex.MaareekMp3.extra.SEEK_TO", seekPosition);
            
            // update cache with new progress value
            if (cacheService != null) {
                // The resume position is stored as the item's cache progress.
                cacheService.setProgress(item.url, seekPosition);
            }
            
            // set cache status to playing
            setStatusFromCache(CacheItem.Status.PLAYING);

            // start service
            startAndBind(intent);
            return;
        }
        
        // A live stream matches none of the branches below, so the method ends without sending an
        // intent.
        if (!item.isLiveStream() && item.isRemote()) {
            if (cacheService != null) {
                // A cached copy is always played, whatever playMode says.
                if (cacheService.isCached(item.url)) {
                    // play from downloaded file
                    intent = new Intent("com.ValraDex.MaareekMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 2);

                    // get current progress and set seek position
                    int seekPosition = getSeekPosition();
                    // set seek position
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.SEEK_TO", seekPosition);
                    
                    // update cache with new progress value
                    cacheService.setProgress(item.url, seekPosition);

                    // set cache status to playing
                    CacheItem.Status newStatus = CacheItem.Status.PLAYING;
                    // If the service is already streaming this same file, the label shows
                    // STREAMING even though the cached copy is being requested.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                        newStatus = CacheItem.Status.STREAMING;
                    }
                    setStatusFromCache(newStatus);

                    // start service
                    startAndBind(intent);
                    return;
                }

                // play based on default play mode
                if (playMode == PlayMode.STREAM) {
                    // stream from URL
                    intent = new Intent("com.ValraDex.MaareekMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 2);
                    // get current progress and set seek position
                    int seekPosition = getSeekPosition();
                    // set seek position
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.SEEK_TO", seekPosition);

                    // update cache with new progress value
                    cacheService.setProgress(item.url, seekPosition);
                    
                    // set cache status to streaming
                    CacheItem.Status newStatus = CacheItem.Status.STREAMING;
                    // The reverse case: if the service is already playing this file from the
                    // cache, the label shows PLAYING.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()) {
                        newStatus = CacheItem.Status.PLAYING;
                    }
                    setStatusFromCache(newStatus);
                
                    // start service
                    startAndBind(intent);
                    return;
                }

                // Any other mode downloads the file first; the true argument to download asks for
                // playback when done, and nothing happens if a download is queued, running or
                // finished.
                if (this.isDownloadable(item.url)) {
                    // download file and then play it
                    if (item.url == null || item.url.length() == 0) {
                        return;
                    }
                    if (!StorageUtils.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The seek position is stored before the download starts so playback can
                    // resume from it.
                    cacheService.setProgress(item.url, getSeekPosition());
                    if (!cacheService.download(item.url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Remote items need the cache service in every mode, so an unbound cache ends the
                // request with a toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prefers the stored cache status: a DOWNLOADED file stays labelled DOWNLOADED during
     * playback, while NONE, or no cache service, gives the fallback.
     */
    private CacheItem.Status resolveCacheState(String uri, CacheItem.Status fallback) {
        CacheItem.Status state = cacheService != null
            ? cacheService.getStatus(uri)
            : CacheItem.Status.NONE;
        return state != CacheItem.Status.NONE ? state : fallback;
    }

    /**
     * Returns the displayed item's URL, or "" with no playlist or item; isCurrentFile never
     * matches "", so broadcasts are then ignored.
     */
    private String getCurrentFile() {
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.url;
            }
        }
        return filename;
    }
    
    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.Status getCacheState(String filename) {
        return cacheService != null ? cacheService.getStatus(filename) : CacheItem.Status.NONE;
    }

    /**
     * Does nothing when the cache service is not bound, leaving the previous text.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            setStatusFromCache(cacheService.getStatus(filename));
        }
    }

    /**
     * Set status message to text related to requested cache state.
     */
    private void setStatusFromCache(CacheItem.Status status) {
        // change status
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text; every other status shows its label, for example
            // PAUSED shows the paused label.
            if (status != CacheItem.Status.STOPPED &&
                status != CacheItem.Status.READY) {
                statusText.setText(status.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows arbitrary text, for example buffering, download progress or error messages.
     */
    private void setStatusMessage(String message) {
        // change status
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    private boolean isDownloadable(String filename) {
        // a download can be started unless the file is queued, downloading, downloaded or playing
        if (cacheService == null) {
            return false;
        }

        // NONE, CANCELLED, ERROR, STREAMING or PAUSED all allow a download, for example.
        CacheItem.Status status = cacheService.getStatus(filename);
        return status != CacheItem.Status.QUEUED &&
               status != CacheItem.Status.DOWNLOADING &&
               status != CacheItem.Status.DOWNLOADED &&
               status != CacheItem.Status.PLAYING;
    }
    
    /**
     * True for QUEUED or DOWNLOADING; the cancel entries of the context and options menus use
     * this.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getStatus(filename);
        return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
    }
    
    /**
     * DOWNLOADING only; refreshMenuItems uses this for its cancel entry.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        
        CacheItem.Status status = cacheService.getStatus(filename);
        return status == CacheItem.Status.DOWNLOADING;
    }
    
    /**
     * True when the service plays this playlist and its current index is this screen's track.
     */
    private boolean isServiceOnThisTrack() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }
    
    /**
     * Compares the playlist's own current index with the displayed track, without asking the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * True when the service is bound and plays this same playlist, whatever its track.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * The null and empty checks keep empty broadcast URIs from matching an empty current file.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }
    
    /**
     * The bar is found lazily and hidden with GONE, so it takes no space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Exactly one of play and pause is visible, and taps on the button area follow the visible
     * one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Swapping the listener makes the whole button area act as pause while playing and as
            // play otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Updates the download, cancel and delete entries and rebuilds the menu only when one of them
     * actually changes visibility.
     */
    private void refreshMenuItems() {
        boolean supportInvalidate = false;
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Only remote, uncached items are candidates for download or cancel.
                downloadable = item.isRemote() && !cacheService.isCached(filename);
            }
            
            // download MenuItem
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Both conditions must hold, for example a remote uncached file whose status is
                // ERROR shows the download entry.
                boolean newVisible = downloadable && isDownloadable(filename);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    supportInvalidate = true;
                }
            }
    
            // cancel download MenuItem
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel follows isDownloading, so a QUEUED file does not show it.
                boolean newVisible = downloadable && isDownloading(filename);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    supportInvalidate = true;
                }
            }

            // delete MenuItem
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete needs a remote item whose file is in the cache.
                boolean newVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
                
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    supportInvalidate = true;
                }
            }
        }
        else {
            // With no cache service or playlist, every cache entry is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                supportInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                supportInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                supportInvalidate = true;
            }
        }

        // Avoids rebuilding the menu on every broadcast when nothing changed.
        if (supportInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item fields are captured here; until this runs, the other menu helpers skip them.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled starts false and is not changed in this class, so the share item is
        // removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.ValraDex.MaareekMp3.R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class finishes setup; the true argument is passed on as given.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        Intent intent;

        switch (item.getItemId()) {
        case R.id.stop:
            // stop media player/playlist
            if (isPlaylistActive()) {
                // STOP is sent only when the service plays this playlist.
                intent = new Intent("com.ValraDex.MaareekMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case R.id.rewind:
            if (isPlaylistActive()) {
                // Rewinds whatever track the service is on, then stores progress 0 for the
                // playlist's current item.
                audioService.seekTo(0);
                // update cache with new progress value
                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        cacheService.setProgress(currentItem.url, 0);
                    }
                }

                SeekBar seekBar = getSeekBar();
                // The seek bar is reset only when the service is on the displayed track, so
                // another track's rewind does not disturb this display.
                if (seekBar != null && isServiceOnThisTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case R.id.share:
            // share current track
            text = "";
            String activityTitle = getTitle().toString();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    String itemTitle = currentItem.title;
                    String artist = currentItem.artist;
                    String album = currentItem.album;
                    String date = currentItem.date;

                    // Builds "title (artist, album, date) url"; for example title "E1", artist "A"
                    // and no album or date gives "E1 (A) " followed by the URL.
                    boolean haveArtist = artist != null && artist.length() > 0;
                    boolean haveAlbum = album != null && album.length() > 0;
                    boolean haveDate = date != null && date.length() > 0;
                    // An unparseable date is dropped, which can leave a bare "(" followed by ")"
                    // when only a date was present.
                    if (haveArtist || haveAlbum || haveDate) {
                        itemTitle += " (";
                        if (haveArtist) {
                            itemTitle += artist;
                            
                            if (haveAlbum) {
                                itemTitle += ", " + album;
                            }
                            if (haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (haveAlbum) {
                            itemTitle += album;
                            if (haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (haveDate) {
                            Date d = DateParser.parse(date);
                            if (d != null) {
                                itemTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        itemTitle += ")";
                    }
                    itemTitle += " ";
                    // The URL is appended after a space, whatever the metadata.
                    text += itemTitle + currentItem.url;
                }
            }
            else {
                // Without a playlist the activity title is shared instead.
                text = activityTitle;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The text is wrapped in the listening_to format string and offered to any app that
            // accepts plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
            startActivity(intent);
            return true;
            
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                // -1 means the playlist has no current track, which is reported with a toast.
                if (currentIndex != -1) {
                    showTrack(currentIndex);
                }
                else {
                    Toast.makeText(this, com.ValraDex.MaareekMp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.ValraDex.MaareekMp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.preferences:
            // Opens the preferences screen; the chosen play mode is read again in onStart.
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;

        case R.id.download:
            if (cacheService != null) {
                cacheService.download(getCurrentFile(), false);
            }
            else {
                // Without a bound cache service, the download request goes out as an intent with
                // AUTOPLAY false.
                intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case R.id.cancel_download:
            if (cacheService != null) {
                // Cancel is only possible through a bound cache service.
                cacheService.cancelDownload(getCurrentFile());
            }
            return true;
            
        case R.id.delete:
            if (cacheService != null) {
                // Delete goes through the bound service or, when unbound, a DELETE intent with the
                // file URI.
                cacheService.deleteCachedFile(getCurrentFile());
            }
            else {
                intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        }

        // Handle item selection
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds entries 11 to 19 from cache status and player state; onContextItemSelected
        // handles the same numbers.
        super.onCreateContextMenu(menu, v, menuInfo);
        // With no menu there is nothing to add to.
        if (menu == null) {
            return;
        }

        //
        // summary based on cache and audio service
        //

        menu.setHeaderTitle(com.ValraDex.MaareekMp3.R.string.audio_context_menu_title);
        // Nothing but the header title is shown without a bound cache service and a playlist.
        if (cacheService != null && playlist != null) {
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // For remote uncached items the download, cancel and stream choices apply;
                // otherwise only play, pause and stop.
                downloadable = item.isRemote() && !cacheService.isCached(getCurrentFile());
            }
            
            if (downloadable) {
                // show play options
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    // Entries 11 and 12 also require downloadsEnabled, which is false unless set
                    // elsewhere.
                    addMenuItem(menu, 11, com.ValraDex.MaareekMp3.R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, com.ValraDex.MaareekMp3.R.string.audio_context_menu_download);
                }
                // Unlike the options menu, queued downloads can be cancelled here.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, com.ValraDex.MaareekMp3.R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentFile();
                CacheItem.Status status;
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                if (cacheService != null &&
                    (status = cacheService.getStatus(filename)) != CacheItem.Status.STREAMING &&
                    status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED &&
                    status != CacheItem.Status.PLAYING &&
                    status != CacheItem.Status.PAUSED) {
                    addMenuItem(menu, 14, com.ValraDex.MaareekMp3.R.string.audio_context_menu_stream);
                }
                // Pause and stop need the service on this track, playing, or for stop, also
                // paused.
                if (isServiceOnThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, com.ValraDex.MaareekMp3.R.string.audio_context_menu_pause);
                }
                if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, com.ValraDex.MaareekMp3.R.string.audio_context_menu_stop);
                }
            }
            else {
                // check to see if audio player is streaming or playing from file, or can be
                if (audioService == null) {
                    // With no service, isServiceOnThisTrack is false, so the condition
                    // short-circuits and play is always added.
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, com.ValraDex.MaareekMp3.R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, com.ValraDex.MaareekMp3.R.string.audio_context_menu_play);
                    }
                    if (isServiceOnThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, com.ValraDex.MaareekMp3.R.string.audio_context_menu_pause);
                    }
                    if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, com.ValraDex.MaareekMp3.R.string.audio_context_menu_stop);
                    }
                }
            }

            // Reads the seekBar field directly, so rewind is offered only after setupSeekBar has
            // run since onStart and the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, com.ValraDex.MaareekMp3.R.string.audio_context_menu_rewind);
            }
            // Still inside the cacheService check above, so the call has a service.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, com.ValraDex.MaareekMp3.R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id that is already present, so a second call with the same id adds nothing.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        // Builds a play PendingIntent for this track; a fresh request code from IdGenerator keeps
        // it distinct from earlier play PendingIntents whose intents compare equal.
        case 11:  // Download and play
            if (playlist != null) {
                // download now and play after download is complete
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // create request code for deferred intent
                    int requestCode = IdGenerator.next();
                    
                    // create pendingIntent for playing track from indirect service intent
                    PendingIntent pendingIntent = Podcast28933.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                    // The bound service takes the PendingIntent directly; otherwise it travels in
                    // an intent extra with AUTOPLAY true.
                    if (cacheService != null) {
                        cacheService.downloadWithOptions(getCurrentFile(), false, true, pendingIntent);
                    }
                    else {
                        // start download service with autoplay
                        Intent intentService = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intentService.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", getCurrentFile());
                        intentService.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", true);
                        intentService.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT", pendingIntent);
            
                        startService(intentService);
                    }

                    getActivityTitleForAnalytics();
                }
            }
            
            return true;

        case 12:  // Download
            if (cacheService != null) {
                cacheService.download(getCurrentFile(), false);
            }
            else {
                intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
                startService(intent);
            }

            return true;

        case 13:  // Cancel Download
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }

            return true;
            
        case 14:  // Stream
            // Forces streaming whatever the default play mode; startPlayback still prefers a
            // cached copy.
            startPlayback(PlayMode.STREAM);

            getActivityTitleForAnalytics();
            
            return true;

        case 15:  // Play
            // Same as the play button.
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            
            return true;
            
        case 16:  // Pause
            // pausePlayback repeats this check itself.
            if (isServiceOnThisTrack()) {
                pausePlayback();
            }
            return true;
            
        case 17:  // Stop
            // stop media player/playlist
            if (isPlaylistActive()) {
                // Same as the options menu's stop entry.
                intent = new Intent("com.ValraDex.MaareekMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }

            return true;

        case 18:  // Rewind
            if (isPlaylistActive()) {
                // Same as the options menu's rewind entry.
                audioService.seekTo(0);

                // update cache with new progress value
                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        cacheService.setProgress(currentItem.url, 0);
                    }
                }

                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isServiceOnThisTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case 19:  // Delete
            if (cacheService != null) {
                // Same as the options menu's delete entry.
                cacheService.deleteCachedFile(getCurrentFile());
            }
            else {
                intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
            
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check current track visibility
        if (gotoTrackItem != null) {
            // Goto is visible only while the service plays this playlist at another track; for
            // example the service at index 2 and the screen at 4 shows it.
            if (playlist != null && audioService != null && playlist.matches(audioService.getPlaylist())) {
                int currentTrack = playlist.getCurrentIndex();
                boolean newVisible = currentTrack != -1 && currentTrack != trackIndex;
                gotoTrackItem.setVisible(newVisible);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // determine if the disk cache menu item is changing state...
        if (downloadsEnabled && cacheService != null && playlist != null) {
            // Here every cache entry also needs downloadsEnabled.
            String filename = getCurrentFile();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                downloadable = item.isRemote() && !cacheService.isCached(filename);
            }
            
            // download MenuItem
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(filename));
            }
    
            // cancel download MenuItem
            if (cancelDownloadItem != null) {
                // Cancel covers queued as well as running downloads here.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            }
    
            // delete MenuItem
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
            }
        }
        else {
            // With downloads disabled or no cache service or playlist, every cache entry is
            // hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Starts only when statusText has been looked up, and makes the status line visible.
     */
    private void startBlink() {
        if (blinker != null && statusText != null) {
            blinker.start();
            statusText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The time text keeps whatever visibility the last tick left.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }
    
    /**
     * Each tick shows or hides the current-time text in turn; nothing happens before timeCurrent
     * has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                // invert visibility
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only with a seek bar and a service that is playing or paused; otherwise the
            // chain of updates ends.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                // Positions are shown only for the displayed track, but the update keeps repeating
                // for as long as the service plays.
                boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

                // update time bar
                if (currentTrack) {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows "0:00".
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Schedules itself one second later only while playing, so a pause leaves one last
                // update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Sets the controls from the bound service's state, in the same way as the STATE_CHANGED
     * broadcast, but without checking that the service is on this track.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        // Buttons follow the service even when it plays another track.
        updatePlayPauseButtons(audioService.isPlaying());
        
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();

            // start blinker for "Playing"
            startBlink();
            // Same cache-first label choice as in the STATE_CHANGED broadcast.
            CacheItem.Status newStatus = resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING);
            setStatusFromCache(newStatus);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            // stop blinker
            stopBlink();
            setStatusFromCache(CacheItem.Status.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // reset progress, start blinker for "Stopped"
            resetProgress();
            startBlink();
            CacheItem.Status newStatus = resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED);
            setStatusFromCache(newStatus);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            // start blinker for "Preparing"
            startBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(
                        currentItem.url))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Displays the item at track and makes it the current episode; nothing happens with no
     * playlist or no item at that index.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }

        // trackIndex changes only after the item is known to exist.
        trackIndex = track;

        String trackTitle = item.title;
        String trackDescription = item.description;
        
        String dateText = "";
        String date = item.date;
        if (date != null && date.length() > 0) {
            Date podcastDate = DateParser.parse(date);
            Date currentDate = new Date();
            if (podcastDate != null) {
                // Relative text such as "3 days ago", at minute resolution, measured from now.
                dateText = DateUtils.getRelativeTimeSpanString(podcastDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                // An unparseable date is shown as given.
                dateText = date;
            }
        }
        
        // no artist is configured for this podcast
        String artistName = "";
        
        // display in controls
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(trackTitle);
        }

        textView = (TextView) findViewById(R.id.track_text);
        // Displays a one-based position, for example index 0 of 12 tracks as "1 of 12" through the
        // x_of_y format string.
        if (trackIndex != -1 && playlist != null) {
            String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackLabel);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        
        textView = (TextView) findViewById(R.id.date_text);
        if (dateText == null || dateText.length() == 0) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        else {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        
        // display text
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A missing description shows the no_description text.
            textView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));
        }
        
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        
        // artistName is always empty here, so the artist heading, line and text are hidden.
        if (artistName.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        
        // update status message with cache status
        updateCacheStatus(item.url);
        // The progress bar stays visible only while the new file is downloading.
        if (getCacheState(item.url) != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Stored progress is shown first; syncWithService and the seek bar updates may replace it.
        restoreProgress(item.url);
        
        // display duration and set audio progress max, so slider can be used
        int duration = item.duration;
        // duration is formatted as seconds and the bar range is multiplied by 1000, for example 95
        // gives "1:35" and a max of 95000, matching the millisecond-style positions.
        if (duration > 0) {
            setTotalTimeText(FormatUtils.formatSeconds(duration));

            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // show current track MenuItem if playing another track
        updateGotoItem();
        // The goto entry, the cache menus and then the player state are refreshed for the new
        // track.
        refreshMenuItems();
        
        // sync with audio service
        syncWithService();
        
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, podcastId)).append(")");
    }
    
    /**
     * Shows goto only while the service plays this playlist at a track other than this one,
     * rebuilding the menu only on a change.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack(); 
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Only positive stored progress is applied; 0 leaves the bar as it was.
     */
    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int currentProgress = cacheService.getProgress(filename);
            if (currentProgress > 0 && getSeekBar() != null) {
                SeekBar seekBar = getSeekBar();
                seekBar.setProgress(currentProgress);
                setCurrentTimeText(FormatUtils.formatTime(currentProgress));
            }
        }
    }
    
    private void setupSeekBar() {
        // set up for seeking
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Re-reads the seek bar every time, since onStop clears the field; without a bound service
        // nothing is set up.
        if (seekBar != null && audioService != null) {
            // update time bar
            boolean serviceOnThisTrack = (playlist != null && playlist.matches(audioService.getPlaylist())) &&
                                   (audioService.currentTrackIndex == trackIndex);
            // On this track with a loaded track, range and position come from the service.
            if (audioService.hasTrack() && serviceOnThisTrack) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second progress updates while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // not a playlist started from this activity
                AudioItem currentItem = null;
                // Otherwise the stored cache progress is shown; the range is left as showTrack set
                // it.
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

                if (cacheService != null && currentItem != null) {
                    int currentProgress = cacheService.getProgress(currentItem.url);
                    if (currentProgress > 0) {
                        seekBar.setProgress(currentProgress);

                        setCurrentTimeText(FormatUtils.formatTime(currentProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    // Without cache data the bar goes to 0 and the time text is left unchanged.
                    seekBar.setProgress(0);
                }
            }
            
            // set seek bar listener (user wants to change the current play position)
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Only the user's drags count; calls to setProgress from this class land here
                    // with fromUser false.
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    // The service seeks only when on this track; otherwise the new position is
                    // just stored, and startPlayback later sends it as SEEK_TO.
                    if ((playlist != null && playlist.matches(audioService.getPlaylist())) &&
                        (audioService.currentTrackIndex == trackIndex)) {
                        audioService.seekTo(progress);
                    }

                    // update display
                    setCurrentTimeText(FormatUtils.formatTime(progress));

                    // update cache with new progress value
                    if (cacheService != null) {
                        // The progress is stored under the displayed file, not the file the
                        // service plays.
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });

            // see if playing
            updatePlayPauseButtons(audioService.isPlaying() && serviceOnThisTrack);
        }
    }

    /**
     * Analytics use the podcast activity's title, the same one shown in the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28933_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for this screen with the given style name.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * finish() is called before the base handling runs.
     */
    @Override public void onBackPressed() {
        // Back button finishes this activity without navigating to a parent
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout as in onCreate.
        super.onDelayedAdLoad();
        // load ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }
}
