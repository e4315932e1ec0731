/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through two bound services: an audio player service and an audio cache service.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves the
 * playlist and cache, unbinds and unregisters them. The playlist is either built at once from
 * resource arrays or, when Playlist.matchesResources marks it expandable, loaded or expanded by a
 * separate playlist-manager service whose broadcasts PlaylistManagerReceiver handles through
 * syncPlayerState and setupAdapter. CacheSyncTask brings cache entries into line with files on
 * disk and with the player in the background after a service connects or a cache file loads.
 * Ringtone, notification and alarm requests pass through a write-settings screen and a storage
 * permission request, and hold the chosen track in pendingRequestType and pendingTrackIndex across
 * those callbacks.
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
import android.media.AudioManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity passes itself to EpisodeAdapter as context and as the row click and row menu
 * listener, and it is the click listener for the player buttons handled in onClick.
 */
public class Podcast28933 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.OnEpisodeClickListener, EpisodeListeners.OnEpisodeMenuListener {
    /**
     * Ids of the two managed dialogs that onCreateDialog builds and onPrepareDialog fills; showing
     * dialog 3 (the progress dialog) starts the metadata fetch, whose end removes it and opens
     * dialog 2.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The three request codes double as request types: startRingtoneSet passes the same value to
     * requestPermissions, so onRequestPermissionsResult can switch on it to know whether a
     * ringtone (1), notification sound (2) or alarm sound (3) was wanted. They share numbers with
     * the dialog ids, but dialog ids and permission codes are separate namespaces.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Tag written to audioService.playerType and sent as the PLAYER_TYPE extra when this screen
     * hands the service its playlist or sends it a start or play intent.
     */
    private static final int PODCAST_PLAYER_TYPE = 2;
    /**
     * Static flag read only by onEpisodeMenu; while it is false the download and download-and-play
     * entries are not offered for remote tracks.
     */
    private static boolean downloadAndPlayEnabled;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentNavHelper parentNavHelper = new AndromoActivity.ParentNavHelper();
    /**
     * Last text put on the track title view; it is saved in the instance state and put back in
     * onCreate, so an error message shown there survives a rotation.
     */
    private String statusText;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Index of this screen in the activity_000_classes array, looked up once in onCreate; -1 means
     * not yet resolved. The share handlers use it to get the screen's name as fallback text.
     */
    int activityId = -1;
    /**
     * Both are -1 when nothing is pending. startRingtoneSet and requestWriteSettings set them, and
     * the negative, cancel and completed paths reset them to -1, so a later permission or settings
     * callback does not act on an old track.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayMode playMode = PlayMode.STREAM; // default play mode
    /**
     * Track whose details are being fetched for the info dialog. It is saved as a Parcelable in
     * onSaveInstanceState so a recreated screen knows a fetch was running, and showTrackInfo
     * clears it when the fetch ends.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata fetch in progress, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; showTrackInfo sets it back to null.
     */
    CacheTask currentTask;
    /**
     * URL of the last live stream whose info page yielded no metadata; isNewHtml compares against
     * it so that stream is not fetched again. Being volatile, a write from the fetch callback is
     * seen at once by the main thread.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean configRetained;
    /**
     * True when the resource arrays call for the playlist manager; it decides whether onCreate
     * loads through the manager, whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it. It is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat button update a single
     * message instead of stacking several toasts.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; null until onCreateOptionsMenu finds it, or when
     * refresh is removed from the menu, which is why showRefreshProgress may have to defer through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;    // starts progress when refresh action appears
    private boolean needRefresh;               // set to true when playlist needs to be expanded
    private boolean playFirstTrack;            // true = play the first track once the service is ready
    private Playlist playlist;
    /**
     * audioStarting is set when a bind is requested and audioBound when the connection arrives;
     * onStart binds only when both are false and onStop unbinds when either is true, so a bind
     * still waiting for its connection is neither repeated nor left bound.
     */
    private boolean audioBound = false, audioStarting = false;
    private AudioService audioService;
    /**
     * Same pattern as the audio flags: cacheStarted is set when the cache service is started and
     * bound, cacheBound once the connection arrives, and onStop releases the binding when either
     * is set.
     */
    private boolean cacheBound, cacheStarted;
    private AudioCacheService cacheService;
    private CacheStatusSource cacheSource;         // cache status source
    /**
     * The most recently started reconciliation task; each new start replaces the field, and onStop
     * cancels whatever task it holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;                   // progress bar
    private TextView timeCurrent;              // time view
    private boolean ringtoneEnabled = false;        // true = set ringtone context menu item
    private boolean notificationEnabled = false;    // true = set notification sound context menu item
    private boolean alarmEnabled = false;           // true = set alarm sound context menu item
    private boolean shareEnabled = false;           // true = share context menu item
    private boolean shareMenuEnabled = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played when
     * the audio service connects, or by setupAdapter if the service is already bound, and then
     * reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * True while dialog 2 is open; saved across recreation so onCreate loads the playlist with a
     * max age of 0 and the dialog is shown again with its saved text.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied
     * again in onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. showTrackInfo fills title, shoutcast block and
     * description and blanks artist, album and year; onPrepareDialog hides any section whose text
     * is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    private int displayRotation = -1;  // previous display rotation
    /**
     * On connection the service is adopted only if it is idle or already on this playlist; then a
     * cache sync runs and any pending auto-play is started, since playing needs the bound service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null test below covers the case
            // where that reference gives null.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service (no playlist or an empty one) adopts this screen's playlist. If
                // it already holds a matching playlist, this screen switches to the service's
                // instance so both share one object with its current index and state. A service
                // playing some other playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setCacheEnabled(true);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setCacheEnabled(true);
                    final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The player state is now known, so the cache statuses of this playlist's rows are
                // reconciled with it.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track requested by the launching intent takes precedence over playFirstTrack;
                // both are cleared after playing so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Rebuild the options menu, since the goto-current-track item is visible only when the
            // bound service is on this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };
    /**
     * On connection the cache service switches files, enables caching in the player if it is on
     * this playlist, feeds the adapter its cache status and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            final RecyclerView.Adapter adapter;

            // The shared cache file is selected first and this screen's own cache file is merged
            // into it; onStart repeats the same pair when the service is already bound.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switch to main cache file
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28933_cache.dat");

            // If the audio service is bound AND playing our playlist, then
            // set the activity flag
            if (audioService != null && playlist != null) {
                // Caching is enabled in the player only when the player is on this screen's
                // playlist.
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }

            // Set the cache source on the adapter
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((EpisodeAdapter) adapter).setCacheSource(cacheService);
            }

            // Cache entries are now readable, so a reconciliation run is started.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called if the service crashed
            cacheBound = false;
            cacheSource = null;

            // Clear the cache source on the adapter
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((EpisodeAdapter) adapter).setCacheSource(null);
            }
        }
    };
    /**
     * Runnable handed to the Blinker; each time it runs it flips the elapsed-time view between
     * visible and invisible and flips blinkVisible to match, so successive runs make the time
     * blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the elapsed-time text, then schedules
     * itself again one second later, but only while the service is playing, so the updates stop by
     * themselves on pause or stop. The time view is looked up on first use.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none; the text then shows 0:00 instead of
                // a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (timeCurrent == null) {
                        timeCurrent = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText(FormatUtils.formatTime(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);
                    if (timeCurrent == null) {
                        timeCurrent = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. PendingIntents that differ only in extras
     * count as the same one, so the caller's distinct requestId keeps each track's intent apart;
     * flags 0 return an existing match unchanged.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index,
                                                 String title, int requestId) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int index,
                                           String title) {
        // The PLAY intent names the track index, player type and playlist id, plus the manager's
        // action prefix and a PendingIntent that loads this screen's saved playlist file through
        // the manager.
        Intent intent = new Intent("com.ValraDex.MaareekMp3.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", index);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28933_PlaylistManager.getActionPrefix());
        // The title extra is attached only when the title is non-null and non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.MaareekMp3.extra.TITLE", title);
        }
        // The load request gets a fresh request code from IdGenerator so each play intent carries
        // its own PendingIntent rather than a shared one.
        Intent loadIntent = Podcast28933_PlaylistManager.createLoadIntent(
                context, "Podcast28933_playlist.json");
        intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the "listening to" share line for a track: the title, then in parentheses whichever
     * of album, artist and date exist, joined by commas, then a space and the URL. For example
     * title "Ep 1", no album, artist "A" and a date give "Ep 1 (A, <date>) " followed by the URL.
     * Without a title only the URL is used; with neither, the resource is filled with empty text.
     */
    private String buildTrackText(AudioItem track) {
        String info = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                final String album = track.album;
                final String artist = track.artist;
                final String dateText = track.date;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasDate = (dateText != null && dateText.length() > 0);
                // The parentheses are opened only when at least one of the three parts exists, so
                // a bare title gets none.
                if (hasAlbum || hasArtist || hasDate) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // The date text is parsed and shown as a date with abbreviated month,
                            // formatted for the device's locale.
                            Date date = DateParser.parse(dateText);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                // The title is non-empty here, so a single space always separates it from the URL
                // that follows.
                if (title.length() > 0) {
                    info = title + " ";
                }
                info += track.url;
            } else {
                final String uri = track.url;
                if (uri != null && uri.length() > 0) {
                    info = track.url;
                }
            }
        }
        // The assembled text is placed into the listening_to string resource.
        return getString(R.string.listening_to, info);
    }

    /**
     * Storage-permission stage of setting a sound, reached once write-settings access is held. It
     * records the request, then either asks for the storage write permission (first showing a
     * rationale dialog when Android suggests one) or, with the permission already granted, sets
     * the sound at once. The permission request uses requestType as its request code, so
     * onRequestPermissionsResult can tell the three kinds apart.
     */
    private void startRingtoneSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response. After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK in the rationale dialog only starts the real request; its
                                // answer arrives in onRequestPermissionsResult with
                                // pendingRequestType as the code.
                                ActivityCompat.requestPermissions(Podcast28933.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending fields still set; the dialog's buttons or cancel decide
                // what happens next.
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already held: the request type is mapped to its RingtoneManager type. A
            // value matching no case does nothing and is then cleared with the rest.
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS; onCreate passes 0 while track info is showing and a day otherwise. The
     * manager's answer is handled in PlaylistManagerReceiver, where NOT_LOADED leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.action.LOAD",
                null, this, Podcast28933_PlaylistManager.class);
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME",
                "Podcast28933_playlist.json");
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the track-info flow: clears the task and item at once, then on the main thread
     * removes the progress dialog, fills the trackInfo fields and opens dialog 2. Posting through
     * the handler made on the main thread lets fetch callbacks call this from another thread.
     */
    private void showTrackInfo(final AudioItem currentItem, final TrackMetadata trackInfo) {
        currentTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Reference comparison with the shared empty metadata: only real metadata adds
                    // the song title and the online, listener and bitrate block. For instance a
                    // song title "X" gives the item title, a blank line, then "X"; an empty song
                    // title keeps just the item title.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                currentItem.title + newLine + newLine + trackInfo.getSongTitle() :
                                currentItem.title;
                        // A non-zero status selects the online text, zero the offline text.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata,
                    // and the scroll position starts at the top for a new dialog.
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(currentItem.url);
                }
            });
        }
    }

    /**
     * Applies one repeat mode in three places so they agree: the running service, this screen's
     * playlist and the REPEAT_MODE preference, stored by enum name; commit writes it
     * synchronously. The text is shown only if non-empty, so the options-menu callers, which pass
     * null, show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // Set the repeat mode in the audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode in the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode to shared prefs
        SharedPreferences prefs =
                getSharedPreferences("com.ValraDex.MaareekMp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast with the new repeat mode
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and then reused for later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or a tap outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True when url is non-null and differs from the last stream whose page failed; a null url
     * counts as not new, so no fetch is started for it.
     */
    private boolean isNewHtml(String url) {
        if (url != null) {
            return !url.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Sends the user to the system screen for writing settings. The answer comes back through
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS (50), which is kept apart from the runtime
     * codes 1 to 3. The track and type wait in the pending fields until then.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's own
                        // write-settings toggle; the answer comes back in onActivityResult.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ValraDex.MaareekMp3"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Keeps the text and caches the title view on first lookup; playTrack and onStop drop the
     * cached view so it is looked up again later.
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
     * Prepares a newly loaded playlist before the service gets it. When the service holds a
     * different instance that still matches, the new playlist's current index is set to the track
     * the service is playing. If the service's playlist does not match at all, the method returns
     * early and the service keeps its own. Otherwise the player state is copied into the new
     * playlist and the service receives it.
     */
    private void syncPlayerState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. If index 3 holds some other item, the new playlist is
                    // searched for the current item, then for its URL.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 from a failed search leaves the new
                    // playlist's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
        }
    }

    /**
     * Plays row index of this screen's playlist: sets the playlist index, hands the playlist to
     * the service with caching on and sends it a PLAY intent for that index. Nothing happens when
     * the adapter has no item at index or the service reference is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final EpisodeAdapter adapter = ((EpisodeAdapter) recyclerView.getAdapter());
        final AudioItem track;
        if (adapter != null) {
            track = adapter.getItem(index);
        } else {
            track = null;
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PODCAST_PLAYER_TYPE;
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Podcast28933.this, audioService.getClass());
                intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", index);
                // A saved position of 0 or more from the cache goes along as SEEK_TO, so the
                // episode resumes where it was left; a negative value means none is saved.
                if (cacheService != null) {
                    final int seekIfFound = cacheService.getProgress(track.url);
                    if (seekIfFound >= 0) {
                        intent.putExtra("com.ValraDex.MaareekMp3.extra.SEEK_TO", seekIfFound);
                    }
                }
                startService(intent);
                // Drops the cached title view so the next setStatusText looks it up again.
                titleView = null;
                // After a disconnect the service reference can remain while unbound, so the same
                // play intent is used to bind again.
                if (!audioBound) {
                    audioStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones only, a phone radio; each failure shows a toast and stops. Passing all of
     * them starts SetRingtoneService with the item, the playlist folder and the ringtone type; its
     * outcome comes back as a broadcast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        // Can't set a live stream as a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Don't try to set ringtone on Wi-Fi-only devices
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Start an intent service to get a copy of the file and set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist from
     * a resource-less expander is put in the manager's loaded-playlist slot, and the intent names
     * the four resource arrays and the playlist file. The result comes back as PLAYLIST_EXPANDED,
     * which hides the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28933_PlaylistManager.class);
        // The key, add mode, shuffle, repeat and episode class match those used when onCreate
        // builds a plain playlist, so both paths produce playlists of the same shape.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Podcast28933/podcast_playlist_2";
        expander.addMode = Playlist.PlaylistAddMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.ValraDex.MaareekMp3.Podcast28933_Episode";
        Podcast28933_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28933_track_files);
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28933_track_titles);
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28933_track_descriptions);
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28933_track_types);
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME",
                "Podcast28933_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same file
        // that loadPlaylist reads.
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the episode adapter on first call, otherwise gives the existing one the new playlist
     * and, when bound, the cache service; then scrolls to the saved row. With the service bound it
     * also handles pending auto-play: the requested track, or track 0 when playFirstTrack is set,
     * is played only if the service is preparing, or is paused on some other playlist.
     */
    private void setupAdapter() {
        // A local copy is taken because the field is reset to -1 further down in this method.
        final int autoPlayTrack = this.autoPlayTrack;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this,
                    this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast28933));
        } else {
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }

        // Returns the list to the row saved by saveScrollPosition, or to row 0 when none was
        // saved.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused()) && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused()) && !playlistMatches) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Shuffle mode used when building playlists and by the shuffle handlers; it starts from
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 when it was never saved, and
     * scrolls the list there.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstEpisode = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstEpisode);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's private preferences. It runs in onPause and before a refresh, so
     * restoreScrollPosition can return to the same row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int lastViewed = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager gives -1 when no row is fully visible, for example with one row
            // taller than the screen; 0 is stored instead.
            if (lastViewed == -1) {
                lastViewed = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastViewed);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this screen's; it routes prev
     * and next to the service and filters the player's broadcasts.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Write-settings access is a special permission from Android 6.0 (API 23) on; on older
     * versions it comes with the install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as Wi-Fi-only.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Replaces the refresh action with a progress layout. Before the menu exists there is no item,
     * so only startProgressWhenReady is set, and onCreateOptionsMenu shows the progress once it
     * finds the item.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and also cancels a deferred start, so a later menu rebuild does
     * not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to save the current playlist to the playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.action.SAVE",
                null, this, Podcast28933_PlaylistManager.class);
        intent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME",
                "Podcast28933_playlist.json");
        // The intent carries only the file name, so the playlist itself travels through the
        // manager's static loaded-playlist slot, set before the service is started.
        Podcast28933_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row: the index goes as TRACK_INDEX and the playlist
     * through the manager's static slot. CLEAR_TOP clears any screens above an existing episode
     * screen in the task. The start goes through AdLoader.showInterstitial with an
     * ActivityLauncher wrapping the intent.
     */
    @Override
    public void onEpisodeClick(int index) {
        // Negative indices, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (index < 0) return;

        Intent i = new Intent(this, Podcast28933_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putInt("TRACK_INDEX", index);
        i.putExtras(b);
        Podcast28933_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(Podcast28933.this,
                new ActivityLauncher(Podcast28933.this, i));
    }

    /**
     * Builds the long-press menu for row index: each group id is an action code handled in
     * onContextItemSelected and each item id carries the row index. With the cache service bound,
     * tracks playable without a download (local, live or already cached) get play, pause, stop,
     * rewind and delete; remote uncached tracks get download, cancel, stream and player controls.
     * Share is added when enabled.
     */
    @Override
    public void onEpisodeMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem track = playlist.getItem(index);

            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean playing;

            if (cacheService != null) {
                if (track == null || !track.isRemote() ||
                        track.isLiveStream() || cacheService.isCached(track.url)) {
                    // playing means the service holds this playlist and this row is its current
                    // track, whether or not audio is actually running.
                    playing = (audioService != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isAt(index));
                    AudioService.PlaybackState playerState = playlist.playerState;
                    // Play is offered unless this row is current and in the Playing state; for
                    // example a paused current row shows play and stop.
                    if (!playing || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if (playerState == AudioService.PlaybackState.Playing ||
                                playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            final int position = audioService.getPosition();
                            // Rewind is offered only once the player is past position 0.
                            if (position > 0) {
                                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // For a row that is not current, the position saved in the cache decides
                        // whether rewind is offered.
                        final int saved = cacheService.getProgress(track.url);
                        if (saved > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (track != null && cacheService.isCached(track.url)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadAndPlayEnabled) {
                        // Offer a download unless one is already queued, running or done
                        final CacheItem.Status downloadStatus = cacheService.getStatus(track.url);
                        // Download is offered only when the cache has no queued, running, finished
                        // or playing job for the URL; download-and-play is further withheld while
                        // that URL is streaming.
                        if (downloadStatus != CacheItem.Status.QUEUED
                                && downloadStatus != CacheItem.Status.DOWNLOADING
                                && downloadStatus != CacheItem.Status.DOWNLOADED
                                && downloadStatus != CacheItem.Status.PLAYING) {
                            if (cacheService.getStatus(track.url) != CacheItem.Status.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(track.url) == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.Status streamStatus = cacheService.getStatus(track.url);
                    // Stream is withheld while the URL is already streaming, downloading,
                    // downloaded or playing.
                    if (streamStatus != CacheItem.Status.STREAMING
                            && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED
                            && streamStatus != CacheItem.Status.PLAYING) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    playing = (audioService != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isAt(index));
                    // In this branch pause and stop follow the service's live state, not
                    // playlist.playerState as in the branch above.
                    if (playing && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            final int position = audioService.getPosition();
                            if (position > 0) {
                                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        final int saved = cacheService.getProgress(track.url);
                        if (saved > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            // Share is added for any valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true; // toolbar is enabled
    }

    /**
     * Return from the write-settings screen: if access is now held and a request is pending, it
     * continues to the storage permission stage with the saved type and track; if access is still
     * missing, the pending request is dropped. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        startRingtoneSet(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Call the super onBackPressed method
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop are sent to the service as intents; prev
     * and next go to the service only when it plays this playlist, and otherwise just move this
     * playlist's current index and redraw the list. The repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                Intent intent;

                // Play first gives the service this playlist, then asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    intent = new Intent(audioService.getPlayAction(), null,
                            Podcast28933.this, audioService.getClass());
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                Intent intent;

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            Podcast28933.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                Intent intent;

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            Podcast28933.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                Intent intent;

                // With the service on another playlist, prev and next only move the highlighted
                // row here and leave playback untouched.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            Podcast28933.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                Intent intent;

                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            Podcast28933.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AddTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice: the group id picks the action and the item id is the row
     * index set in onEpisodeMenu. An item id of -1 and unknown groups go to the superclass;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;

        index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: // set ringtone
                    // Groups 1 to 3 act only while their enable flag is set. Without
                    // write-settings access the request first goes through the system settings
                    // screen and resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 2: // set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 3: // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // When the built text is empty, the screen's name is put into the
                                // listening_to string instead.
                                String text, title = buildTrackText(track);
                                if (title.length() == 0) {
                                    title = ActivityUtils.getActivityName(this, activityId);
                                    text = getString(R.string.listening_to, title);
                                } else {
                                    text = title;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download and play: the cache service is given a PendingIntent that plays this
                // track, called directly when bound, or sent with AUTOPLAY in a DOWNLOAD intent
                // that starts the cache service.
                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        // Only remote tracks that are not live streams can be downloaded; other
                        // rows do nothing here.
                        if (track != null && track.isRemote() && !track.source.isLive()) {
                            final int requestId = IdGenerator.next();
                            final PendingIntent intent = createPlayPendingIntent(this, playlist,
                                    index, track.title, requestId);
                            if (intent != null) {
                                if (cacheService != null) {
                                    // Call the cache service download method directly
                                    cacheService.downloadWithOptions(track.url,
                                            false, true, intent);
                                } else {
                                    Intent serviceIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", track.url);
                                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null && track.isRemote() && !track.source.isLive()) {
                            if (cacheService != null) {
                                // Call the cache service download method directly
                                cacheService.download(track.url, false);
                            } else {
                                Intent intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", track.url);
                                intent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && (cacheService != null)) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Stream (14) and play (15) share one path, both calling playTrack for the row.
                case 14:
                case 15: // play from context menu
                    // Play now
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause from context menu
                    if (audioService != null) {
                        // Pause and stop act only when the service is on this playlist and this
                        // row is its current track, so a menu opened on another row cannot stop
                        // the current one.
                        if (playlist != null && (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isAt(index))) {
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setCacheEnabled(true);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, Podcast28933.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // stop from context menu
                    if (audioService != null) {
                        if (playlist != null && (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isAt(index))) {
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setCacheEnabled(true);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, Podcast28933.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind: for the current row the player seeks to 0 and the saved position is
                // cleared; for any other row only the saved position is cleared, which needs the
                // cache service. The list is redrawn when either happened.
                case 18: // rewind from context menu
                    if (audioService != null) {
                        if (playlist == null) {
                            break;
                        }
                        boolean updateList = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isAt(index)) {
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            updateList = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getKey(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getKey(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached file, directly when the cache service is bound or
                // through a DELETE intent otherwise; the cache's DELETED broadcast then shows a
                // toast in AudioCacheServiceReceiver.
                case 19: // delete from context menu
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                            } else {
                                Intent intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Details: storing the item and showing dialog 3 starts the fetch from
                // onPrepareDialog.
                case 6: // show details
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(Podcast28933.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores the dialog and refresh state, then obtains a playlist. With the
     * manager idle, an expandable playlist is loaded through it and arrives later by broadcast,
     * while a plain one is built from the resource arrays and shown at once. With the manager
     * already busy, this screen waits for its broadcast and shows progress while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoRestored;

        super.onCreate(savedInstanceState);

        // Get application broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast28933_activity_title);

        trackInfoRestored = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This screen's index in activity_000_classes
        if (activityId == -1) {
            activityId = ActivityUtils.getOwnActivityId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running when the state was saved.
            if (trackInfoItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playFirstTrack starts cleared here; no step of onCreate sets it.
        playFirstTrack = false;
        if (!Podcast28933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.matchesResources(this,
                    R.array.Podcast28933_track_types, R.array.Podcast28933_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With the info dialog showing or being restored the max age is 0, otherwise
                // DAY_IN_MILLIS, that is 86,400,000 ms.
                loadPlaylist(trackInfoRestored || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Plain playlist: built right away from the four resource arrays and shown at
                // once, with no manager involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Podcast28933/podcast_playlist_2";
                builder = builder.withResources(this, R.array.Podcast28933_track_files,
                        R.array.Podcast28933_track_titles, R.array.Podcast28933_track_descriptions,
                        R.array.Podcast28933_track_types);
                builder.addMode = Playlist.PlaylistAddMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = "com.ValraDex.MaareekMp3.Podcast28933_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // Manager busy: a fresh start computes expandability again, while a restore keeps the
            // saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.matchesResources(this,
                        R.array.Podcast28933_track_types, R.array.Podcast28933_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion the refresh progress is shown, deferred until the menu exists.
            if (Podcast28933_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs; their contents are filled each time in onPrepareDialog.
     * Closing dialog 2 with OK or back clears showingTrackInfo, so it is not shown again after a
     * rotation. Cancelling dialog 3 cancels the running fetch and removes the dialog, so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel does nothing further.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Inflates the menu, removes share unless enabled and removes refresh unless needRefresh is
     * set. When refresh stays, its item is kept and a deferred progress start is carried out.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem item;

        // Show "share" menu item if shareMenuEnabled is true
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefresh is set in onCreate only for expandable playlists, so refresh appears only
        // when the manager can rebuild the list.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. Items that set result to true end here; others, including the
     * shuffle items, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;

        switch (item.getItemId()) {
            // Opens the episode screen only when the service plays this playlist and it has a
            // current index; otherwise a no_current_track toast is shown.
            case R.id.goto_current_track:
                if (playlist != null && (audioService != null)) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    final int index = playlist.getCurrentIndex();
                    if (playlistMatches && index != -1) {
                        intent = new Intent(this, Podcast28933_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle b = new Bundle();
                        b.putInt("TRACK_INDEX", index);
                        intent.putExtras(b);
                        Podcast28933_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list returns to it.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            // Share prefers the service's now-playing text plus the current URL, then the
            // playlist's current item, then the screen's name. Now-playing text equal to the
            // no_track string is ignored. For example now-playing "Ep 1" gives listening_to("Ep
            // 1"), a space and the URL.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 &&
                            !status.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, status);
                    }
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String title = ActivityUtils.getActivityName(this, activityId);
                    shareText = getString(R.string.listening_to, title);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Podcast28933.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // The repeat items return true only when a playlist exists, and pass null text so no
            // toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The scroll row and playlist position are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        configRetained = false;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields, hiding the heading, rule and
     * text of any empty section. For dialog 3, starts the fetch suited to the item: a stream-page
     * query for live streams, a file read for bundled assets, or a URL load otherwise; each path
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View v, v2;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                v = trackInfoView.findViewById(R.id.artist_heading);
                v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // This must be done AFTER the text is set
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                if (currentItem.source.isLive()) {
                    // A live stream whose page failed last time (its URL equals lastBadHtml) skips
                    // the fetch and shows only the item's own details.
                    if (isNewHtml(currentItem.url)) {
                        // If the track is a stream, we have to get its HTML first
                        trackInfoItem = currentItem; // make sure this isn't cleared
                        CacheTask.ProgressListener listener =
                                new CacheTask.ProgressListener() {
                                    @Override
                                    public void onProgress(boolean done,
                                                           Object metadata, Object unused) {
                                        if (done) {
                                            final TrackMetadata trackInfo = (TrackMetadata) metadata;
                                            if (trackInfo != null) {
                                                showTrackInfo(currentItem, trackInfo);
                                            } else {
                                                // Remember the stream whose page could not be read
                                                lastBadHtml = currentItem.url;
                                                showTrackInfo(currentItem, TrackMetadata.empty());
                                            }
                                        }
                                    }
                                };
                        // This listener leaves clearing currentTask and trackInfoItem to
                        // showTrackInfo.
                        currentTask = new ShoutcastInfoTask(listener);
                        currentTask.execute(currentItem.url);
                    } else {
                        // Show track info for this html
                        showTrackInfo(currentItem, TrackMetadata.empty());
                    }
                } else {
                    // Use the audio item info to get metadata
                    trackInfoItem = currentItem; // make sure this isn't cleared
                    final CacheTask.ProgressListener listener =
                            new CacheTask.ProgressListener() {
                                @Override
                                public void onProgress(boolean done, Object metadata, Object unused) {
                                    if (done) {
                                        final TrackMetadata trackInfo
                                                = (TrackMetadata) metadata;
                                        // The task and item are cleared on completion, before the
                                        // dialog is shown.
                                        currentTask = null;
                                        trackInfoItem = null;
                                        if (trackInfo != null) {
                                            showTrackInfo(currentItem,
                                                    trackInfo);
                                        } else {
                                            showTrackInfo(currentItem, TrackMetadata.empty());
                                        }
                                    }
                                }
                            };
                    // Bundled assets sit under the playlist folder when one is set; folder "audio"
                    // and url "ep1.mp3" give the asset path "audio/ep1.mp3".
                    if (currentItem.isAsset()) {
                        currentTask = new MetadataLoaderTask(listener);
                        try {
                            String fileName = currentItem.url;
                            final String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fileDescriptor =
                                    getAssets().openFd(fileName);
                            currentTask.execute(fileDescriptor); // async
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(currentItem, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Assume that the URI is a URL
                        currentTask = new TrackInfoLoaderTask(listener);
                        currentTask.execute(currentItem.url); // async
                        return;
                    }
                }
            } else {
                // With no item stored, an empty item and empty metadata are shown, so the progress
                // dialog is still removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.empty(), TrackMetadata.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto-current-track only under the same conditions that onOptionsItemSelected checks;
     * each supportInvalidateOptionsMenu call runs this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enable = false; // default is to disable

            if (playlist != null && (audioService != null)) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                if (playlistMatches && index != -1) {
                    enable = true;
                }
            }
            gotoItem.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type from startRingtoneSet; on grant, the saved track is set
     * as that kind of sound. The pending fields are reset after every outcome, granted, denied or
     * unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: when the manager's stored status is EXPANDED the playlist is
     * expanded again, when SAVED it is reloaded from file with a one-day max age; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistStatus status = Podcast28933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the values onCreate reads back: the item being fetched, the failed stream URL, the
     * dialog 2 texts and scroll offset, the refresh state and the status text; the keys here must
     * match those in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save the item whose track info is being fetched
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save the bad HTML document URL
        bundle.putString("LastBad7Html", lastBadHtml);

        // Save track info dialog state
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // The scroll offset is read from the live view, and only while the dialog is open.
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Save the state of the client progress indicator
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service, starts and binds the cache service,
     * and registers four local receivers. The flag guards keep a repeated onStart from binding or
     * registering twice before onStop releases them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioStarting) {
            audioStarting = true;
            Intent serviceIntent = new Intent("com.ValraDex.MaareekMp3.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            // Bound without startService: BIND_AUTO_CREATE creates the service for the binding,
            // and playTrack later sends it a start intent.
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT marks the cache service as important to this client, raising its
            // priority to that of this screen.
            bindService(cacheIntent, cacheConnection,
                    BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Switch to main cache file
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28933_cache.dat");
        }

        // The receivers use the local broadcast manager, so they only see broadcasts sent within
        // this app.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ValraDex.MaareekMp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ValraDex.MaareekMp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter =
                    new IntentFilter("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Releases in order: saves an expandable playlist unless the manager is busy, cancels the sync
     * task, unbinds the audio service, detaches the adapter's cache source, saves the cache,
     * unbinds the cache service, unregisters the receivers and drops view references. The cache is
     * saved before cacheService is set to null, since the save is given that reference.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist if it is expandable
        if (playlistExpandable && !Podcast28933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioStarting) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarting = false;
        }

        // Get the adapter (if any)
        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // Save the cache
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A color of -1 means none; the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int detailColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Makes the cache's pinned flag and status agree with the files on disk and with the player,
     * for every track of our playlist. It runs on a background thread and reads the playlist as it
     * is at that moment, and the services as they were when it started. Cancellation is checked
     * before each item. The result says whether any cache entry was changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // onStop and onDestroy null the fields on the main thread while this loop runs.
            final AudioCacheService cacheService = Podcast28933.this.cacheService;
            final AudioService audioService = Podcast28933.this.audioService;
            boolean fileCache, autoDownload;

            if (playlist != null && cacheService != null) {
                // Both storage settings are read once per run and used for every row.
                fileCache = StorageUtils.isExternalStorageAvailable();
                autoDownload = StorageUtils.isAutoDownloadEnabled();

                boolean isActivePlaylist;
                AudioItem currentItem;
                if (audioService != null) {
                    // For another playlist the current item is an empty item, so no row counts as
                    // current.
                    isActivePlaylist = (playlist.matches(audioService.getPlaylist()));
                    if (isActivePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Resync the playlist with the download cache
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;

                            // Make sure download cache status and flag values are consistent
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned entry whose file is gone is unpinned; an unpinned
                                // DOWNLOADED entry is pinned if its file exists, else set to NONE.
                                // When file caching is unavailable no file counts as existing, so
                                // this playlist's pinned entries are unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (fileCache && (cacheService != null)) {
                                        final String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            File file = new File(cacheService.getLocalPath(fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (fileCache && (cacheService != null)) {
                                        final String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            File file = new File(cacheService.getLocalPath(fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    // Either outcome counts as a change, even when the flag
                                    // already agreed.
                                    if (fileExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Download any files queued for downloading if it is OK to do so
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads start only with auto-download on, and only for
                                // remote, non-live items.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        // Call the cache service download method directly
                                        cacheService.download(item.url, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // Set status to STOPPED if this is not the current item
                                    if (!isActivePlaylist || !isCurrentItem) {
                                        // A PLAYING or STREAMING mark on any row other than the
                                        // service's current one is reset to STOPPED.
                                        cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's status then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused; other states leave it as
                            // it is.
                            if (isActivePlaylist && isCurrentItem) {
                                // Set status to match current player state and player type
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Resync the playlist with the download cache
                    final int count = playlist.size();
                    // Without the audio service only the pin and file checks run; continue skips
                    // entries needing no change, so changed counts only entries altered here, and
                    // queued or playing statuses are left alone.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;

                            // Make sure download cache status and flag values are consistent
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (fileCache && (cacheService != null)) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            File file = new File(cacheService.getLocalPath(fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (fileCache && (cacheService != null)) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            File file = new File(cacheService.getLocalPath(fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the run changed at least one cache entry.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist: state changes redraw
     * the list, position changes move the seek bar and the time text, and errors replace the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If our playlist isn't the active playlist, then there is nothing to do
            if (!isPlaylistActive()) return;

            if ("com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ValraDex.MaareekMp3.extra.STATE");
                intent.getIntExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ValraDex.MaareekMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrent == null) {
                        timeCurrent = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText(FormatUtils.formatTime(position));
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for any playlist: status changes redraw the list, DELETED shows a
     * toast only when the URL is in this playlist, LOADED of either cache file starts a new sync
     * and redraws, and errors with text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(fromUri);
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Show a Toast when a file of this playlist is deleted
                String fromUri =
                        intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                        Toast.makeText(Podcast28933.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FILENAME");
                // Only the two files chosen at bind time, the shared one and this screen's own,
                // trigger a sync.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast28933_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28933.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set
            } else if ("com.ValraDex.MaareekMp3.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed
            }
        }
    }

    /**
     * Applies the manager's answers. LOADED and EXPANDED both take the manager's loaded playlist,
     * set repeat to OFF and the shuffle mode, sync it with the player and refresh the list and
     * menu; LOADED also saves it back, EXPANDED also hides the refresh progress. NOT_LOADED starts
     * an expansion, and an ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Set the playlist display flag if activity matches playlist
                final boolean playlistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the loaded playlist
                Playlist newPlaylist = Podcast28933_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the player and playlist states, setup the adapter for RecyclerView
                    syncPlayerState(playlist);
                    setupAdapter();

                    savePlaylist();

                    // Hand the playlist to the audio service if the playlist had a match
                    if (playlistMatches) {
                        // When the service was idle or on the same playlist before the swap, it is
                        // handed the new playlist here as well.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    // Recreate the action bar icons
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Set the playlist display flag if activity matches playlist
                final boolean playlistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast28933_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerState(playlist);
                    setupAdapter();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for now
            } else if ("com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; among the valid ones only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
