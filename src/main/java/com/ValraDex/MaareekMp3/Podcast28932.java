/*
 * Shows a podcast's episodes in a list, plays them through a bound audio service and manages
 * downloads through a bound cache service. onCreate either builds the playlist straight from
 * resource arrays or asks the Podcast28932_PlaylistManager service to load or expand it, and the
 * result comes back later as a local broadcast that replaces the playlist field. onStart binds the
 * audio and cache services and registers four local receivers; the connection callbacks hand the
 * playlist to the audio service, start a CacheRefreshTask and run any pending auto-play. The
 * episode adapter, the context menus, the receivers and the background task all read the shared
 * playlist, audioService and audioCacheService fields. onStop saves the playlist, unbinds both
 * services and unregisters every receiver, so each onStart registers them again.
 */
package com.ValraDex.MaareekMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity passes itself to the EpisodeAdapter as both episode listeners in refreshAdapter, so
 * row taps arrive in onEpisodeClick and long-presses build their menu in onEpisodeMenu.
 */
public class Podcast28932 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.OnEpisodeClickListener, EpisodeListeners.OnEpisodeMenuListener {

    /**
     * Static, so the value is shared by every instance of this activity; it gates the two download
     * entries in the episode context menu.
     */
    private static boolean allowDownloads;

    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentNavHelper parentHelper = new AndromoActivity.ParentNavHelper();

    /**
     * Filled by onCreate from the layout; the adapter set on it is always an EpisodeAdapter, which
     * is why other methods cast getAdapter() to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Every receiver below is registered and unregistered through this in-process manager, so only
     * broadcasts sent through LocalBroadcastManager inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The request code lets two of these PendingIntents exist side by side: the system treats
     * PendingIntents with equal intents and equal request codes as the same one and does not
     * compare extras, so the track index alone would not tell them apart. The download-and-play
     * menu action passes a fresh IdGenerator value for that reason.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It always carries the track index, player type 2
     * and the playlist manager's action prefix; the playlist id and the title are added only when
     * present, so a null playlist or an empty title simply leaves those extras out. A nested
     * PendingIntent is attached that, when sent, starts a load of this screen's playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.ValraDex.MaareekMp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", index);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast28932_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.MaareekMp3.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast28932_PlaylistManager.createLoadIntent(context, Podcast28932_FILENAME);
        // IdGenerator.next() gives the nested PendingIntent its own request code, for the same
        // reason createPlayPendingIntent takes one: an equal load intent with a reused code would
        // resolve to the existing PendingIntent.
        PendingIntent pi = PendingIntent.getService(context, IdGenerator.next(), playlistLoadIntent, 0);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics hooks return fixed values: the activity title string resource and the
        // literal type "Podcast".
        return getString(R.string.Podcast28932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * -1 means not yet resolved; onCreate fills it once, and the share actions use it to look up
     * the activity name when no track text can be built.
     */
    int activityId = -1;

    /**
     * Builds share text for one item as "title (artist, album, date) fileName" inside the
     * listening_to string. Null or empty parts are left out together with their separator. For
     * example, title "Ep 1", no artist, album "C12" and a date give "Ep 1 (C12, <abbreviated
     * date>) ep1.mp3". With no title, only the file name is used. The result is always wrapped in
     * listening_to, even when the name part is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        // Starts empty, so a null item or an item with neither title nor URL still produces the
        // listening_to text wrapped around an empty name.
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackName = item.title;
                String artist = item.artist;
                String album = item.album;
                String recordingDate = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveRecordingDate = recordingDate != null && recordingDate.length() > 0;
                if (haveArtist || haveAlbum || haveRecordingDate) {
                    trackName += " (";
                    if (haveArtist) {
                        trackName += artist;
                        if (haveAlbum) {
                            trackName += ", " + album;
                        }
                        if (haveRecordingDate) {
                            // The date string goes through DateParser and is then formatted in the
                            // device locale with abbreviated month and weekday names and the date
                            // shown, so the exact text depends on the locale.
                            Date date = DateParser.parse(recordingDate);
                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        trackName += album;
                        if (haveRecordingDate) {
                            Date date = DateParser.parse(recordingDate);
                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveRecordingDate) {
                        Date date = DateParser.parse(recordingDate);
                        trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackName += ")";
                }
                // Reached only when a title exists, so trackName is never empty here and a single
                // space always separates the title part from the URL, for example "Ep 1 (C12) "
                // followed by the episode URL.
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.url;
            } else if (item.url != null && item.url.length() > 0) {
                trackName = item.url;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * The playlist this screen shows. It stays null until onCreate builds it or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast supplies one, so nearly every method checks it for null
     * first.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays describe a playlist the manager must expand; in that case the
     * list comes from the manager service and is saved on stop, otherwise it is built directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean autoStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Last text shown in the track title view, kept so it can be put back after the activity is
     * recreated.
     */
    private String statusText;

    /**
     * These three keys are used in the activity's own SharedPreferences by saveScrollPosition and
     * restoreScrollPosition, not in the saved-state Bundle.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the saved-state Bundle: onSaveInstanceState writes them and onCreate reads them
     * back, so any key added here has to be handled in both places.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Despite the name, this key stores the AudioItem whose info was being fetched; a non-null
     * value on restore makes onCreate treat a fetch as in progress.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Extra read by the episode detail screen; onEpisodeClick and the go-to-current-track action
     * both put the track index under it.
     */
    private static final String ARG_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Playlist file handled by the manager service for load, save and expand.
     */
    private static final String Podcast28932_FILENAME = "Podcast28932_playlist.json";

    /**
     * Two cache record files: the shared audio cache file is selected with switchFile and this
     * screen's own file is merged into it with loadAndMerge, in that order, in both onStart and
     * the cache connection callback.
     */
    private static final String Podcast28932_CACHE_FILENAME = "Podcast28932_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism: 2 is the finished info
     * dialog, 3 the progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These equal CTX_RINGTONE, CTX_NOTIFICATION and CTX_ALARM (1, 2 and 3) in
     * onContextItemSelected, so the menu group id is passed straight through as the permission
     * request code and mapped back to a ringtone type here.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed to the manager as the maximum age of the saved
     * playlist on a normal load.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    // Request code (1 ringtone, 2 notification, 3 alarm) and track index of a pending ringtone request.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Taken from the binder in onServiceConnected; onDestroy drops the reference.
     */
    private AudioService audioService;
    /**
     * audioBound turns true only in onServiceConnected, while audioBindRequested turns true as
     * soon as bindService is called. onStop unbinds when either is set, so a bind whose callback
     * never arrived is still released, and onStart skips binding while either is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * One toast reused for repeat-mode messages, so quick repeated taps replace its text instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Inflated once in onCreateDialog for the info dialog and read again in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Same bound/requested pair as for the audio service, used by onStart and onStop for the cache
     * service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource cacheStatusSource;
    /**
     * All start false, and each gates its context menu action: ringtone, notification and alarm in
     * onContextItemSelected, and share in both context menu methods.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and shown as an
     * action, or removed.
     */
    private boolean shareVisible = false;

    /**
     * Views looked up lazily with findViewById when first needed; onStop drops titleView and
     * progressBar so they are looked up again later.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Only overwritten when onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarSwatch;

    /**
     * Visibility applied to the time view on the next blink, then flipped.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread, so work posted from loader
     * callbacks runs on it and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The most recently started refresh task; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Display rotation captured at the end of onCreate; stays -1 if no display is returned.
     */
    private int screenRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is used once, by
     * onServiceConnected or refreshAdapter, which reset it to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding result for the audio service. When the service already holds a non-empty playlist
     * that matches ours, its instance is adopted so the list shows the service's current index and
     * state. When the service has no playlist or an empty one, ours is handed to it. When it holds
     * a different playlist, it is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder whose serviceReference points at the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Runs on every connection, so cache flags are checked against the playback state
                // as soon as the service state is known.
                startCacheRefresh();
                // onCreate may call refreshAdapter before the service is bound, and that method
                // skips auto-play while audioService is null, so a pending track is played here
                // instead. Unlike refreshAdapter, this path plays without checking whether the
                // service is stopped or paused, and it resets the index so the track is not
                // started twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Menu visibility depends on the service (onPrepareOptionsMenu shows
            // go-to-current-track only when the service plays this playlist), so the menu is
            // rebuilt once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference stays set until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Binding result for the cache service. It switches to the shared cache file and merges this
     * screen's file, turns caching on in the audio service only when that service plays this
     * playlist, gives the adapter the cache as its status source and starts a cache refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(Podcast28932_CACHE_FILENAME);
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheRefresh();
        }

        // The adapter loses its cache source, so rows stop reading cache status from the
        // disconnected service.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatusSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Negative positions are ignored. The intent carries only the index, so the current playlist
     * is published through setLastLoadedPlaylist before launching, and FLAG_ACTIVITY_CLEAR_TOP
     * reuses an existing detail screen in the task instead of stacking another. The start goes
     * through AdLoader.showInterstitial, which receives an ActivityLauncher wrapping the intent.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast28932_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ARG_TRACK_INDEX, position);
        Podcast28932_PlaylistManager.setLastLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action and its item id
     * is the row position, which onContextItemSelected decodes. Rows that are remote, not live and
     * not yet cached get download and stream actions; every other row gets play, pause, stop,
     * rewind and delete choices based on the playlist's player state. Without a bound cache
     * service only Share can appear.
     */
    @Override
    public final void onEpisodeMenu(ContextMenu menu, int position) {
        // These values must match the constants of the same names in onContextItemSelected, since
        // only the number travels through the MenuItem.
        final int CTX_SHARE = 4;
        final int CTX_PLAY = 15;
        final int CTX_DOWNLOAD_AND_PLAY = 11;
        final int CTX_DOWNLOAD = 12;
        final int CTX_CANCEL_DOWNLOAD = 13;
        final int CTX_STREAM = 14;
        final int CTX_PAUSE = 16;
        final int CTX_STOP = 17;
        final int CTX_REWIND = 18;
        final int CTX_DELETE = 19;

        // Invalid positions leave the menu empty, with no header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCached(item.url)) {
                if (allowDownloads) {
                    boolean isAvailableForDownload = fileIsAvailableForDownload(item.url);
                    if (isAvailableForDownload) {
                        // Download-and-play is left out while the item is already streaming; plain
                        // download is still offered.
                        if (audioCacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
                            menu.add(CTX_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CTX_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = fileIsBeingDownloaded(item.url);
                if (isDownloading) {
                    menu.add(CTX_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                if (fileIsStreamable(item.url)) {
                    menu.add(CTX_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // Selected means the service plays this playlist and the playlist's current index
                // is this row.
                boolean isSelected = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isAt(position);
                if (isSelected && audioService.isPlaying()) {
                    menu.add(CTX_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                // Stop appears for the selected row when it plays or is paused. Rewind appears
                // when the service position is above 0; for any other row it appears when a saved
                // position exists, for example progress 1200 left from an earlier session.
                if (isSelected && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CTX_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CTX_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(CTX_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isSelected = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isAt(position);
                // This branch reads the state copied into the playlist by syncPlaylistWithService
                // rather than asking the service.
                AudioService.PlaybackState playerState = playlist.playerState;
                // Play is offered on every row except the selected one while it is Playing; a
                // selected row in the Paused state therefore shows Play and Stop but not Pause.
                if (!isSelected || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(CTX_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isSelected) {
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(CTX_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(CTX_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CTX_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(CTX_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete is only offered when the cache service reports the file as cached.
                if (item != null && audioCacheService.isCached(item.url)) {
                    menu.add(CTX_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(CTX_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Return from the system write-settings screen. With the right granted, the stored ringtone
     * request resumes, but only when both stored values are set. Without it, the request is
     * dropped. Other request codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toolbar transport buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index. Prev and next send service actions only when the service plays
     * this playlist; otherwise they just move the playlist's current index and redraw the list,
     * and nothing starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AddTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast. A missing
                // playlist counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Restores the dialog state, reads the auto-play request and chooses where the playlist comes
     * from. When the manager is not already loading, an expandable playlist is loaded through the
     * manager and any other playlist is built here from the resource arrays and shown at once.
     * When a load is already running, for example across a rotation, no new load starts and the
     * pending broadcast delivers the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28932_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (activityId == -1) {
            activityId = ActivityUtils.getOwnActivityId(this);
        }

        boolean gettingInfo;
        // gettingInfo ends up true when the info dialog was showing or an info fetch was still
        // pending.
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the saved status line back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The fromNotification extra is read but its value is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        if (!Podcast28932_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.matchesResources(this, R.array.Podcast28932_track_types, R.array.Podcast28932_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = ONE_DAY_MILLIS;
                // When an info dialog is being restored, a maximum age of 0 is passed instead of
                // one day.
                if (showingTrackInfo || gettingInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and track-type arrays under a fixed key, with repeat off and the
                // episode screen as the target class.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Podcast28932/podcast_playlist_1";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Podcast28932_track_files,
                        R.array.Podcast28932_track_titles, R.array.Podcast28932_track_descriptions,
                        R.array.Podcast28932_track_types);
                tracksBuilder.addMode = Playlist.PlaylistAddMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = "com.ValraDex.MaareekMp3.Podcast28932_Episode";
                playlist = tracksBuilder.build();
                // audioService is usually still null here, so any auto-play waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On a fresh start during a running load the flags are recomputed; after recreation
            // they already came from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.matchesResources(this, R.array.Podcast28932_track_types, R.array.Podcast28932_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or schedules it for when the menu appears, while an
            // expansion is running.
            if (Podcast28932_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Share is kept, and shown as an action with its icon, only when shareVisible is set. The
     * refresh item is kept only when needRefreshAction is set, and its reference is stored so the
     * spinner can be attached. A spinner requested before the menu existed is applied now. The
     * base-class overload receives the inflater and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info loader and clears the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoDownloaderTask != null) {
            trackInfoDownloaderTask.cancel(true);
            trackInfoDownloaderTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Every case that acts returns true at once; items it does not act on
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean trackFound = false;
                Intent detailIntent = null;
                if (playlist != null && audioService != null) {
                    boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    // Needs both a service that plays this playlist and a current index; otherwise
                    // a toast says there is no current track.
                    if (playlistIsCurrent && currentTrack != -1) {
                        detailIntent = new Intent(this, Podcast28932_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra(ARG_TRACK_INDEX, currentTrack);
                        Podcast28932_PlaylistManager.setLastLoadedPlaylist(playlist);

                        trackFound = true;
                    }
                }
                if (trackFound) {
                    startActivity(detailIntent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String trackName = "";
                // Share text from the service: "listening to <now playing>", a space, then the
                // stream URL. The now-playing text is skipped when it equals the no_track string,
                // so the text may be just the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + streamingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildTrackTitle(playlist.getCurrentItem());
                }
                // Falls back to "listening to <activity name>" when neither the service nor the
                // playlist gives any text.
                if (trackName.length() == 0) {
                    String siteName = ActivityUtils.getActivityName(this, activityId);
                    trackName = getString(R.string.listening_to, siteName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored before expanding so refreshAdapter can return to
                // it when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent detailIntent = new Intent(this, PodcastPreferences.class);
                startActivity(detailIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The two shuffle items are accepted but change nothing, and because handled stays
            // false they reach the base class.
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Returns true even when no service is bound and nothing is sent.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The local starts as SEQUENTIAL, so that is the value returned; it is used for every playlist
     * built or loaded on this screen.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = (Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a named preferences file with commit(), which writes synchronously. A toast
     * appears only for a non-empty message, so the menu paths, which pass null, change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.ValraDex.MaareekMp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveScrollPosition, or to row 0 when
     * nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's player state and current index.
     * NO_POSITION, returned for example when no row fits fully on screen, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whatever its play state; prev/next
     * and AudioServiceReceiver use it to decide whether the service is driving this list.
     */
    private boolean isPlaybackActive() {
        boolean active = false;
        if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist())) {
            active = true;
        }
        return active;
    }

    /**
     * Scroll position is written on every pause, so it survives the process being ended while in
     * the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills the views and hides each
     * section, heading and divider, whose value is empty. For the progress dialog it starts a
     * loader for trackInfoItem and returns; the loader's listener later swaps the progress dialog
     * for the info dialog through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live items use the stream-info task, unless their URL equals lastBadHtml; then
                // the info dialog opens at once with empty metadata and no request is made.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new CacheTask.ProgressListener() {
                            @Override
                            public void onProgress(boolean done, Object metadata, Object unused) {
                                showTrackInfo(item, (TrackMetadata) metadata);
                            }
                        });
                        trackInfoDownloaderTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                CacheTask.ProgressListener listener = new CacheTask.ProgressListener() {
                    @Override
                    public void onProgress(boolean done, Object metadata, Object unused) {
                        showTrackInfo(item, (TrackMetadata) metadata);
                    }
                };
                // Bundled assets are read through an asset file descriptor; every other item goes
                // to TrackInfoLoaderTask with its URL.
                if (item.isAsset()) {
                    MetadataLoaderTask assetTask = new MetadataLoaderTask(listener);
                    trackInfoDownloaderTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // For example folder "audio" and url "ep1.mp3" give "audio/ep1.mp3"; a
                        // null or empty folder gives just "ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoDownloaderTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // When the asset cannot be opened, the info dialog still opens, built
                            // without metadata. The dialog swap is posted so it runs after
                            // onPrepareDialog has returned instead of inside the dialog's own
                            // preparation.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoaderTask remoteTask = new TrackInfoLoaderTask(listener);
                trackInfoDownloaderTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, for example after a restore that had none, the progress dialog
            // is removed on the next main-thread turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only for expandable playlists. Manager status EXPANDED starts a new expansion and SAVED
     * reloads with the one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast28932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; the track index
     * was stored by setRingtoneWithPermission before the request. A denied or empty result does
     * nothing, and in every case the stored request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position of the info dialog is read from the live view only while that dialog is
     * showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View layout = trackInfoView.findViewById(R.id.scrollview);
                if (layout != null) {
                    trackInfoScrollY = layout.getScrollY();
                    savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent for player type 2. The cache service is started
     * before it is bound, so it keeps running after this screen unbinds; BIND_IMPORTANT raises its
     * priority while bound. If the cache is already bound, its files are just reloaded. Each
     * receiver is registered only while its field is null, so repeated onStart calls do not
     * register a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.ValraDex.MaareekMp3.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
                audioCacheService.loadAndMerge(Podcast28932_CACHE_FILENAME);
            }
        }

        // Cache broadcasts for download, status, delete, load, cancel and error.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Playback broadcasts; AudioServiceReceiver drops them unless the service plays this
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ValraDex.MaareekMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results, carrying the same action prefix as the manager's load, save
        // and expand intents.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task and
     * unbinds the audio service. The adapter loses its cache source and the cache is saved through
     * AudioCacheService.saveCache before the cache service is unbound and the field cleared. All
     * four receivers are then unregistered, the view references dropped and the refresh spinner
     * cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast28932_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;

        clearRefreshAction();
    }

    /**
     * Asks the manager to load the playlist file, accepting a saved copy no older than
     * maxAgeMillis. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers the second by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent manageIntent = new Intent("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.action.LOAD", null, this,
                Podcast28932_PlaylistManager.class);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME", Podcast28932_FILENAME);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(manageIntent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is published through
     * setLastLoadedPlaylist before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent manageIntent = new Intent("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.action.SAVE", null, this,
                Podcast28932_PlaylistManager.class);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME", Podcast28932_FILENAME);
        Podcast28932_PlaylistManager.setLastLoadedPlaylist(playlist);
        startService(manageIntent);
    }

    /**
     * Publishes an empty playlist carrying the key, modes and target class, then sends the
     * resource ids of the four track arrays so the manager builds the list, saving it afterwards.
     * The spinner is shown at once; PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
     * clears it.
     */
    private void expandPlaylist() {
        Intent manageIntent = new Intent("com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28932_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Podcast28932/podcast_playlist_1";
        builder.addMode = Playlist.PlaylistAddMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "com.ValraDex.MaareekMp3.Podcast28932_Episode";
        Podcast28932_PlaylistManager.setLastLoadedPlaylist(builder.build());
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28932_track_files);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28932_track_titles);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28932_track_descriptions);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28932_track_types);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME", Podcast28932_FILENAME);
        manageIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manageIntent);
        updateRefreshAction();
    }

    /**
     * Go-to-current-track is visible only when the service plays this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean playlistIsCurrent = false;
            if (playlist != null && audioService != null) {
                playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playlistIsCurrent && currentTrack != -1) {
                    playlistIsCurrent = true;
                } else {
                    playlistIsCurrent = false;
                }
            }
            menuItem.setVisible(playlistIsCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls only swap the playlist and, when bound, the cache source. Auto-play then runs only
     * when both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28932);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.matches(audioService
                        .getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or is
                // paused on another playlist. A service paused on this playlist, or playing
                // anything, is left alone.
                if (audioService.isStopped() || audioService.isPaused()
                        && !(playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when it was not played, so it is not retried later.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean playlistIsCurrent = playlist.matches(audioService
                        .getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !(playlistIsCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoStartPending is left unchanged.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu applies it once the item exists.
     */
    private void updateRefreshAction() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the plain refresh icon and cancels any spinner that was waiting for the menu.
     */
    private void clearRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheTask. AsyncTask.execute runs
     * tasks one after another on the shared serial executor on current Android versions.
     */
    private void startCacheRefresh() {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Plays one track through the service. The playlist's current index is set first, even when
     * the service is not bound. A saved position of 0 or more is passed as SEEK_TO, so a track
     * resumes at its saved position. titleView is cleared so the next status text looks it up
     * again. While the service is not bound, the play intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    int savedPosition = audioCacheService.getProgress(item.url);
                    if (savedPosition >= 0) {
                        intent.putExtra("com.ValraDex.MaareekMp3.extra.SEEK_TO", savedPosition);
                    }
                }
                startService(intent);
                titleView = null;
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Each dialog is created once and reused until removeDialog. The info dialog's OK button and
     * cancel clear showingTrackInfo, so it is not restored after recreation. Cancelling the
     * progress dialog cancels the running loader, clears the pending item and removes the dialog,
     * so the next showDialog builds it again and onPrepareDialog starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoDownloaderTask != null) {
                                    trackInfoDownloaderTask
                                            .cancel(true);
                                    trackInfoDownloaderTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Available unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; NONE, STOPPED or
     * STREAMING count as available. Always false without a cache service.
     */
    private boolean fileIsAvailableForDownload(String fileName) {
        boolean isAvailable = false;
        CacheItem.Status status;
        if (audioCacheService != null
                && (status = audioCacheService.getStatus(fileName)) != CacheItem.Status.QUEUED
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Streamable unless the status is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING; a QUEUED item
     * can still be streamed.
     */
    private boolean fileIsStreamable(String fileName) {
        boolean isStreamable = false;
        CacheItem.Status status;
        if (audioCacheService != null
                && (status = audioCacheService.getStatus(fileName)) != CacheItem.Status.STREAMING
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
            isStreamable = true;
        }
        return isStreamable;
    }

    private boolean fileIsBeingDownloaded(String fileName) {
        boolean isDownloading = false;
        if (audioCacheService != null
                && audioCacheService.getStatus(fileName) == CacheItem.Status.DOWNLOADING) {
            isDownloading = true;
        }
        return isDownloading;
    }

    /**
     * Decodes entries built by onEpisodeMenu: the group id picks the action and the item id is the
     * row position. Entries with item id -1, and unknown groups, go to the base class. Only play,
     * stream and download-and-play set logEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int CTX_RINGTONE = 1;
        final int CTX_NOTIFICATION = 2;
        final int CTX_ALARM = 3;
        final int CTX_SHARE = 4;
        final int CTX_INFO = 6;
        final int CTX_PLAY = 15;
        final int CTX_PAUSE = 16;
        final int CTX_STOP = 17;
        final int CTX_REWIND = 18;
        final int CTX_DOWNLOAD = 12;
        final int CTX_STREAM = 14;
        final int CTX_CANCEL_DOWNLOAD = 13;
        final int CTX_DOWNLOAD_AND_PLAY = 11;
        final int CTX_DELETE = 19;

        boolean handled = true;
        boolean logEvent = false;
        int groupId = item.getGroupId();
        int index = item.getItemId();
        if (index != -1) {
            switch (groupId) {
                // Stores the item and opens the progress dialog; onPrepareDialog starts the actual
                // fetch.
                case CTX_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CTX_RINGTONE: {
                    // The write-settings right is checked first; when missing, the user is asked,
                    // and the request resumes from onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CTX_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CTX_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CTX_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CTX_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CTX_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case CTX_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CTX_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CTX_ALARM, index);
                        }
                    }
                    break;
                }
                case CTX_SHARE: {
                    Intent sendIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackName = buildTrackTitle(audioItem);
                                // buildTrackTitle always returns a listening_to string, so this
                                // fallback applies only if that resource can format to empty text.
                                if (trackName.length() == 0) {
                                    String siteName = ActivityUtils.getActivityName(this, activityId);
                                    trackName = getString(R.string.listening_to, siteName);
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case CTX_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.source.isLive()) {
                                    PendingIntent autoPlayIntent;
                                    // A fresh request code keeps this PendingIntent separate from
                                    // earlier ones for other tracks; the cache service uses it to
                                    // start playback once the download finishes. Without a bound
                                    // cache service the same request goes out as a DOWNLOAD intent
                                    // with AUTOPLAY extras.
                                    int requestCode = IdGenerator.next();
                                    autoPlayIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                                    if (autoPlayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService
                                                    .downloadWithOptions(
                                                            audioItem.url, false, true, autoPlayIntent);
                                        } else {
                                            Intent cacheIntent = new Intent(
                                                    "com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            cacheIntent.putExtra(
                                                    "com.ValraDex.MaareekMp3.extra.FROM_URI",
                                                    audioItem.url);
                                            cacheIntent
                                                    .putExtra(
                                                            "com.ValraDex.MaareekMp3.extra.AUTOPLAY",
                                                            true);
                                            cacheIntent.putExtra(
                                                    "com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT",
                                                    autoPlayIntent);
                                            startService(cacheIntent);
                                        }
                                        logEvent = true;
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case CTX_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.source.isLive()) {
                                    // Bound: a direct call. Unbound: a DOWNLOAD intent with
                                    // AUTOPLAY false, which also starts the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                audioItem.url, false);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent
                                                .putExtra(
                                                        "com.ValraDex.MaareekMp3.extra.FROM_URI",
                                                        audioItem.url);
                                        cacheIntent
                                                .putExtra(
                                                        "com.ValraDex.MaareekMp3.extra.AUTOPLAY",
                                                        false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case CTX_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService
                                    .cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Stream and Play share one path; playTrack hands the playlist to the service and
                // resumes from any saved position.
                case CTX_STREAM:
                case CTX_PLAY: {
                    playTrack(index);
                    logEvent = true;
                    break;
                }
                case CTX_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and Stop act only when this row is the service's current track;
                        // otherwise the entry does nothing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isAt(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CTX_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isAt(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // The current track is sought to 0 and its saved position cleared; for any other
                // row only the saved position is cleared. Either way the list is redrawn so the
                // row's progress display updates.
                case CTX_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isAt(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getKey(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getKey(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly when bound, otherwise through a DELETE intent;
                // the DELETED broadcast later shows a toast.
                case CTX_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ValraDex.MaareekMp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
            if (logEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the request, then explains why the right is needed. OK opens the system
     * write-settings screen for this app, and the answer arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS. Cancel, back or any other button clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ValraDex.MaareekMp3"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * requestCode is 1, 2 or 3 and doubles as the storage permission request code. Without storage
     * permission, a rationale dialog is shown when the system suggests one and its OK requests the
     * permission; otherwise the permission is requested at once. The stored request stays set so
     * onRequestPermissionsResult knows the track. With the permission already granted, the
     * ringtone is set now and the stored request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat
                                        .requestPermissions(
                                                Podcast28932.this,
                                                new String[]{permission},
                                                pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, buttonListener, cancelListener);
                return;
            }
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat
                    .requestPermissions(
                            Podcast28932.this,
                            new String[]{permission},
                            requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                setRingtone(index,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type only, that the device has telephony.
     * Each failure shows its own toast. On success, the item, playlist folder and type go to
     * SetRingtoneService, which replies with a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this,
                            SetRingtoneService.class);
                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types used on this screen and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The helper answers for the "material" style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Left empty, so leaving the app through the home button triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each run applies timeVisible to the time view and then flips it, so visible and invisible
     * alternate; nothing happens while the view has not been looked up.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text. A position of -1 shows
     * "0:00", and the bar receives -1, which the progress bar clamps to its minimum. While the
     * service plays, it posts itself again after 1000 ms through the seek bar, so updates stop
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        progressBar.setProgress(currentSeekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(currentSeekPosition));
                        }
                    } else {
                        progressBar.setProgress(currentSeekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The text is kept in statusText for state saving even when the title view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * State of the track-info feature, shared by the dialogs, the loaders and state saving.
     * trackInfoItem is non-null while a fetch is pending, trackInfoScrollY holds the scroll offset
     * of the info dialog, and lastBadHtml is a URL isNewHtml checks against.
     */
    CacheTask trackInfoDownloaderTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * volatile so a value written on one thread is seen by the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * Called from a loader listener. The task and pending item are cleared straight away; the
     * dialog work is posted to the main thread, where the progress dialog is replaced by the
     * filled info dialog with its scroll position reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoDownloaderTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog. With metadata, a song title is added below the
     * item title after a blank line, for example "Radio", a blank line, then "Tune", and the
     * status block lists online or offline, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always set empty, so those sections
     * stay hidden. Only the exact object returned by TrackMetadata.empty() is treated as empty.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastInfo = getString((metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. When the service
     * holds a matching but different instance, the current index carries over: the service's own
     * index is used while it still points at the item being played, otherwise that item is
     * searched in the new list, first as an item and then by URL. For example, service index 3 but
     * current item Y found at 5 in the new list gives index 5. A non-matching service playlist is
     * left alone.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                // sameAs() is tested against the playlist field. Both callers assign the new
                // playlist to that field just before calling, so this compares the service's copy
                // with the new one.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist receives the service's state, so onEpisodeMenu can read it
                // without asking the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, blocks setting a phone ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (API 23) this right is granted at install, so only newer versions check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Static and given the activity explicitly so CacheRefreshTask can call it from its background
     * thread. It maps the cache file name to a local path through the cache service and checks
     * that the file exists; a null or empty name, or no cache service, gives false.
     */
    private static boolean cachedFileExists(Podcast28932 activity, String fileName) {
        boolean exists = false;
        if (activity.audioCacheService != null) {
            if (fileName != null) {
                if (fileName.length() > 0) {
                    String dataFileName = activity.audioCacheService.getLocalPath(fileName);
                    File file = new File(dataFileName);
                    if (file.exists()) {
                        exists = true;
                    }
                }
            }
        }
        return exists;
    }

    /**
     * False for a null URL; true for any other URL that differs from lastBadHtml, so every
     * non-null URL counts as new while lastBadHtml is null.
     */
    boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * -1 means no colour was found; the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantRgb) {
        if (vibrantColor != -1) {
            toolbarSwatch = vibrantColor;
        }
    }

    @Override
    protected void setContentView() {
        // Layout with the recycler, the track title, the time text and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String RINGTONE_SET = "com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_SET";
            final String ERROR = "com.ValraDex.MaareekMp3.SetRingtoneService.ERROR";

            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. For LOADED and EXPANDED the new playlist gets repeat off and
     * the screen's shuffle mode, is synced with the service and shown; LOADED also writes it back
     * to file. NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING clears
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String PLAYLIST_LOADED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ERROR = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.broadcast.ERROR";

            String action = intent.getAction();
            // Decided before the playlist field is replaced, so it compares the service's playlist
            // with the old one; a service without a playlist also counts as current.
            boolean playlistIsCurrent = false;
            if (PLAYLIST_LOADED.equals(action)) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.matches(playlist)) {
                        playlistIsCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast28932.this
                        .getShuffleMode();
                Playlist loadedPlaylist = Podcast28932_PlaylistManager.getLastLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.matches(playlist)) {
                        playlistIsCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast28932.this
                        .getShuffleMode();
                Playlist loadedPlaylist = Podcast28932_PlaylistManager.getLastLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                clearRefreshAction();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (ERROR.equals(action)) {
                String errorStatusText = intent
                        .getStringExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.STATUS");
                if (errorStatusText != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(errorStatusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            clearRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service plays this playlist. State changes redraw the
     * list, position changes move the seek bar and time text, and errors replace the status line
     * with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String STATE_CHANGED = "com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED";
            final String NOW_PLAYING_TEXT_CHANGED = "com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String POSITION_CHANGED = "com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED";
            final String TRACK_CHANGED = "com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED";
            final String ERROR = "com.ValraDex.MaareekMp3.broadcast.ERROR";

            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if (STATE_CHANGED.equals(action)) {
                intent.getStringExtra("com.ValraDex.MaareekMp3.extra.STATE");
                intent.getIntExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ValraDex.MaareekMp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                    }
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            } else if (TRACK_CHANGED.equals(action)) {
            } else if (ERROR.equals(action)) {
                String errorText = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * Status changes redraw the list. A deletion shows a toast only when the URL belongs to this
     * playlist. A load of either cache file used here starts a cache refresh and redraws; a cache
     * error shows its message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String DOWNLOADED = "com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED";
            final String STATUS_CHANGE = "com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE";
            final String ALREADY_IN_CACHE = "com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE";
            final String DELETED = "com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED";
            final String LOADED = "com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED";
            final String CANCELLED = "com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED";
            final String ERROR = "com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR";

            String action = intent.getAction();
            if (STATUS_CHANGE.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (DOWNLOADED.equals(action) || ALREADY_IN_CACHE.equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(fromUri);
                    }
                }
            } else if (DELETED.equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                        Toast.makeText(Podcast28932.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (LOADED.equals(action)) {
                String fileName = intent
                        .getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                // Reads as fileName == null || (not the shared file && not this screen's file):
                // "audio_cache.dat" passes, while "other.dat" or a missing name returns early.
                if (fileName == null
                        || !fileName.equals(AUDIO_CACHE_FILENAME)
                        && !fileName.equals(Podcast28932_CACHE_FILENAME)) {
                    return;
                }
                startCacheRefresh();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (CANCELLED.equals(action)) {
            } else if (ERROR.equals(action)) {
                String error = intent
                        .getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast28932.this, error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Brings every playlist item's cache record in line with the files on disk and, when the
     * service is bound, with its playback state. doInBackground returns true when any record
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheRefreshTask extends AsyncTask<Void, String, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean needToRefresh = false;
            // onStop and onDestroy null the fields on the main thread while this loop runs.
            final AudioCacheService audioCacheService = Podcast28932.this.audioCacheService;
            final AudioService audioService = Podcast28932.this.audioService;
            // Without a playlist or cache service the task changes nothing and returns false.
            if (playlist != null && audioCacheService != null) {
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                int size;
                if (audioService != null) {
                    boolean playlistIsCurrent = playlist.matches(audioService
                            .getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsCurrent) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    needToRefresh = false;
                    size = playlist.size();
                    // The cancel check runs once per item, so onStop's cancel ends the loop before
                    // the next item.
                    for (int i = 0; i < size; i += 1) {
                        if (isCancelled()) {
                            return needToRefresh;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.url;
                            boolean thisTrackIsCurrent = item
                                    .isSameAs(currentItem);
                            if (audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = audioCacheService
                                        .getItem(fileName);
                                // A pinned record is unpinned when storage is unmounted or its
                                // file is gone. An unpinned DOWNLOADED record is pinned when its
                                // file exists and reset to NONE otherwise, and that case always
                                // reports a change.
                                if (cacheItem.pinned) {
                                    if (!(storageMounted && cachedFileExists(Podcast28932.this, cacheItem.fileName))) {
                                        audioCacheService.setFlag(fileName,
                                                false);
                                        needToRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageMounted && cachedFileExists(Podcast28932.this, cacheItem.fileName)) {
                                        audioCacheService.setFlag(fileName,
                                                true);
                                    } else {
                                        audioCacheService.setStatus(
                                                fileName, CacheItem.Status.NONE);
                                    }
                                    needToRefresh = true;
                                }
                                CacheItem.Status status = cacheItem.status;

                                // Queued remote, non-live items start downloading only when
                                // auto-download is enabled.
                                if (autoDownload
                                        && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audioCacheService.download(
                                                item.url, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playlistIsCurrent || !thisTrackIsCurrent)) {
                                    audioCacheService.setStatus(fileName,
                                            CacheItem.Status.STOPPED);
                                    needToRefresh = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED; when
                            // the service is neither playing nor paused the record is left
                            // unchanged.
                            if (playlistIsCurrent && thisTrackIsCurrent) {
                                CacheItem.Status status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setStatus(fileName,
                                        status);
                                needToRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run: files found on storage are
                    // pinned, missing ones are unpinned or reset, and playback statuses are not
                    // touched.
                    size = playlist.size();
                    needToRefresh = false;
                    for (int i = 0; i < size; i += 1) {
                        if (isCancelled()) {
                            return needToRefresh;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.url;
                            if (audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = audioCacheService
                                        .getItem(fileName);
                                if (cacheItem.pinned) {
                                    if (storageMounted && cachedFileExists(Podcast28932.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(fileName,
                                            false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && cachedFileExists(Podcast28932.this, cacheItem.fileName)) {
                                        audioCacheService.setFlag(fileName,
                                                true);
                                    } else {
                                        audioCacheService.setStatus(
                                                fileName, CacheItem.Status.NONE);
                                    }
                                }
                                needToRefresh = true;
                            }
                        }
                    }
                }
            }
            return needToRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refreshNeeded) {
            // A cancelled task or a run with no changes leaves the list as it is.
            if (!isCancelled() && refreshNeeded && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
