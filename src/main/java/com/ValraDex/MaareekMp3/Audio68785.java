/*
 * Runs a screen that lists the tracks of one playlist and drives playback of them through a bound
 * AudioService, using a control bar with play, pause, previous, next, shuffle, repeat, a seek bar
 * and time labels. The playlist comes from one of two places: a predefined list built from
 * resource arrays, or a list that a playlist manager service loads, expands and saves as a JSON
 * file and announces through local broadcasts. onStart binds the audio service and registers the
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so UI updates
 * arrive only between those two calls. The playlist field, the audioService reference and a set of
 * pending-request flags are shared by the click handlers, the receivers and the service
 * connection. Long-press actions set a track as ringtone, notification or alarm sound after the
 * needed permissions, share it, download or cache it, or fetch its metadata into a dialog by
 * background tasks.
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The list adapter reports row taps and context-menu requests back through the two episode
 * listener interfaces, and the control bar buttons report to onClick.
 */
public class Audio68785 extends AndromoActivity implements View.OnClickListener,
                                                           EpisodeListeners.OnEpisodeClickListener,
                                                           EpisodeListeners.OnEpisodeMenuListener {
    /* Private constants. */

    private static final int SHOW_TRACK_INFO_DIALOG = 2;

    /**
     * Dialog id of the indeterminate progress dialog shown while metadata is fetched;
     * onPrepareDialog starts the fetch for this id, and a finished fetch removes it and shows
     * SHOW_TRACK_INFO_DIALOG in its place.
     */
    private static final int INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from 1, 2 and 3, which serve as storage-permission request codes and as sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    /* Private data. */

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper; it is read only by
     * isParentReachable.
     */
    private static ParentNavHelper parentHelper = new ParentNavHelper();

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the rows and by
     * onSaveInstanceState to read the scroll offset, so it is null until the track info dialog has
     * been created once.
     */
    private View trackInfoView; // track info view, for shared view retrieval

    /**
     * Vertical scroll offset of the track info dialog, read from the live view in
     * onSaveInstanceState, restored in onCreate and applied in onPrepareDialog; a freshly fetched
     * dialog resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * This and the next four strings fill the track info dialog; onPrepareDialog hides the
     * heading, divider and text of any field that is null or empty, and all five survive
     * recreation through the saved state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; it is set before showDialog(INFO_DIALOG), stored as a
     * parcelable in the saved state so a recreated activity restarts the fetch, and cleared when
     * the fetch ends or the progress dialog is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    CacheTask metadataTask;

    /**
     * URL of the last live stream whose status fetch delivered null metadata; isNewHtml compares
     * against it so that stream is not fetched again, and it is carried across recreation in the
     * saved state. Being volatile, a write is seen at once by reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Passed to ActivityUtils.getActivityName to build the fallback share text when no track text
     * is available.
     */
    int activityId = -1;

    /**
     * Sound type 1, 2 or 3 waiting on a permission dialog, the permission request or the settings
     * screen; -1 means no request is pending, and every exit path of those flows puts it back to
     * -1.
     */
    private int pendingPermissionRequest = -1;

    /**
     * List position that goes with the pending sound request, kept and reset together with the
     * request type.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView; // a RecyclerView that displays the list of episodes

    /**
     * Created in onCreate; saveListState and restoreListScroll read and set its first visible
     * position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means the
     * receiver is not registered and the next onStart creates a new one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver; // receiver that handles intents broadcast by the
                                                             // playlist manager

    private Playlist playlist; // the current playlist

    /**
     * Follows the same null-means-unregistered rule as the playlist manager receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled from PodcastPreferences.getDefaultPlayMode on each onStart; STREAM until then.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Registered and released with the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheStatusSource cacheStatusSource; // the CacheStatusSource

    // View references.
    private SeekBar seekBar;

    /**
     * Looked up lazily by setTotalTimeText on first use and kept afterwards.
     */
    private TextView totalTimeView;

    /**
     * Looked up lazily by setCurrentTimeText; the time blinker and stopTimeBlink do nothing until
     * it has been found.
     */
    private TextView currentTimeView;

    /**
     * Cleared in onStop and after playTrack so that setTrackTitle looks the view up again.
     */
    private TextView titleView;

    /**
     * Visibility is swapped with the pause button by updatePlayPauseButtons, so only one of the
     * two shows at a time.
     */
    private ImageButton playButton; // the play button

    private ImageButton pauseButton; // the pause button

    /**
     * Created once by showToast and reused, so each new message replaces the text of the same
     * toast object.
     */
    private Toast toast = null;

    /**
     * ARGB color used until applyThemeColors, called from onCreate, replaces it with the toolbar
     * text color.
     */
    private int controlColor = 0xdfffffff; // control color (play/pause, prev/next, track title)

    /**
     * Dimmer color for the shuffle and repeat icons in their off state; applyThemeColors blends it
     * from the toolbar theme when one is set.
     */
    private int indicatorColor = 0xdfffffff; // indicator color (shuffle/repeat)

    /**
     * Set by onToolbarSwatchReady and painted onto the control bar background.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * after recreation a true value makes onCreate load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for playlists built
     * from folder contents and false for predefined ones.
     */
    private boolean needRefreshAction;

    /**
     * Null until the options menu exists or when the refresh item has been removed; the spinner
     * methods test it before touching the menu.
     */
    private MenuItem refreshMenuItem; // the refresh menu item

    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, the service connection or refreshPlaylistView plays track 0 and then clears it;
     * onCreate starts it at false.
     */
    private boolean refreshPending;

    /**
     * Computed by Playlist.matchesResources from the track type and file arrays and carried across
     * recreation in the saved state.
     */
    private boolean playlistExpandable; // true: playlist expands to folder contents, false: playlist is predefined

    /**
     * Set when the activity is destroyed for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set by the service connection and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Together with serviceBound, stops onStart from binding a second time while a bind is in
     * flight; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    /**
     * Tracks the cache service connection; it is set and cleared only by cacheConnection.
     */
    private boolean cacheBound;  // true: AudioCacheService is bound

    private AudioCacheService audioCacheService; // reference to the AudioCacheService

    /**
     * Set in onServiceConnected and nulled in onDestroy; the click and menu handlers test it
     * before sending intents.
     */
    private AudioService audioService;  // reference to the AudioService (bound or not)

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask; // background cache sync task

    /**
     * The four allowed flags gate both the long-press menu entries added in onEpisodeMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Obtained in onCreate; all three receivers go through it, so they receive only broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text written by setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;

    /**
     * Next visibility to apply on a blinker tick; false at first, so the first tick hides the
     * time.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity;
     * background results use it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track position requested by the launching intent's AutoPlayTrack extra; it is played once
     * both the playlist and the service are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies timeBlinkVisible and then flips it, so the current time
            // alternates between shown and hidden. Ticks do nothing until the time view has been
            // looked up.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once and reposts itself every 1000 ms while the
     * service is playing; updateControls starts it and it stops on its own once playback ends or
     * the seek bar reference is dropped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                String seekPositionText;
                // A position of -1 means the service has none yet, so the label shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    seekPositionText = FormatUtils.formatTime(seekPosition);
                }
                else {
                    seekBar.setProgress(seekPosition);
                    seekPositionText = "0:00";
                }
                setCurrentTimeText(seekPositionText);
                // Rescheduling only while playing ends the loop when playback pauses or stops,
                // with no separate cancel needed.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /* Public methods. */
    @Override
    public void onEpisodeClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, starts nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onEpisodeMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu without items, so no context menu is shown for that
        // row.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Each item added here uses its group id as the action code and the list position as its
        // item id; onContextItemSelected decodes both, so the numbers 1, 2, 3, 4 and 6 must stay
        // in step with that switch.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when the device reports a phone type; hasPhoneService
        // treats a missing telephony service as having one.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        // The view id chooses the action; an id not listed here is ignored.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Without a bound service the play button does nothing.
                if (audioService != null) {
                    // The local playlist is pushed into the service before the play intent, so the
                    // service plays this activity's list at its current index, or at 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Get the track number.
                    int trackIndex = (playlist != null)
                                   ? playlist.getCurrentIndex()
                                   : 0;
                    // Send play intent to AudioService.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist the service moves to the previous
                // track; otherwise only the local cursor moves back and the list is redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Same split as previous: the service skips when it owns this playlist, else the
                // local playlist advances with a MANUAL trigger and only the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AddTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Two-state toggle between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step shown in a
                // toast and saved by setRepeatMode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
        }
    }

    /* Protected methods. */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported for analytics; the click handlers call it after starting playback.
        return getString(R.string.Audio68785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* Activity overrides. */
    // onActivityResult(int, int, Intent)
    @Override
    public void onActivityResult(int request, int code, Intent intent) {
        // The settings screen's result code is not read; the permission is checked again instead,
        // which covers a user who grants it and then presses back.
        switch (request) {
            case REQUEST_WRITE_SETTINGS_PERMISSIONS:
                if (canWriteSettings()) {
                    // With the permission granted, the pending request moves on to the
                    // storage-permission step in setAudioWithPermission.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setAudioWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    // Without the permission, the pending request is dropped so a later result
                    // cannot act on it.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class sees every result, including the write-settings one handled above.
        super.onActivityResult(request, code, intent);
    }

    // onBackPressed()
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // onContextItemSelected(MenuItem)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the list position and the group ID picks the action, as
        // onEpisodeMenu adds them. An item ID of -1 carries no position, so it goes to the
        // base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatch based on group ID.
        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 set a system sound and need the write-settings permission first;
            // without it the settings screen opens and onActivityResult resumes the request on
            // return.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            // Shares a text line for the chosen track; if buildNowPlayingText returns an empty
            // string, a listening_to line with the activity name is used instead.
            case 4:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String mediaInfo = buildNowPlayingText(audioItem);
                            if (mediaInfo.length() == 0) {
                                mediaInfo = getString(R.string.listening_to,
                                        ActivityUtils.getActivityName(this, activityId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, mediaInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for INFO_DIALOG.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(INFO_DIALOG);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only remote, non-live items can be downloaded; others are ignored
                        // without a message.
                        if (audioItem.isRemote() && !audioItem.source.isLive()) {
                            // Separate IdGenerator request codes keep the play PendingIntent and
                            // the load PendingIntent from being matched to one another, since
                            // PendingIntents with the same request code and equal intents are
                            // treated as the same.
                            int requestCode = IdGenerator.next();
                            // Build the play intent to send once the download completes.
                            Playlist downloadPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent is not sent now; it is wrapped in a PendingIntent
                            // that the cache service fires once the download finishes, carrying
                            // the track position, playlist id, manager prefix and title.
                            Intent downloadIntent = new Intent("com.ValraDex.MaareekMp3.audio.action.PLAY", null, this,
                                    AudioService.class);
                            downloadIntent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", position);
                            downloadIntent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                downloadIntent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_ID",
                                        downloadPlaylist.id);
                            }
                            downloadIntent.putExtra(
                                    "com.ValraDex.MaareekMp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio68785_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                downloadIntent.putExtra("com.ValraDex.MaareekMp3.extra.TITLE", title);
                            }
                            // Add the intent for loading the playlist.
                            Intent loadIntent =
                                    Audio68785_PlaylistManager.createLoadIntent(this, "Audio68785_playlist.json");
                            // The nested load PendingIntent lets the receiver of the play intent
                            // have the saved playlist loaded from the JSON file before playing.
                            downloadIntent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Convert intent to a PendingIntent.
                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this, requestCode, downloadIntent, 0);
                            // Download and start now.
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the service is started with a DOWNLOAD intent carrying
                                // the URL, the autoplay flag and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.url,
                                            false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent =
                                            new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Caches a remote, non-live item without playing it, by direct call or by start intent
            // as for download-and-play.
            case 12: // cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false);
                            }
                            else {
                                Intent serviceIntent =
                                        new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause acts only when the service holds this playlist and its cursor sits on this
                // position; otherwise nothing happens.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isAt(position)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    Intent serviceIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // stop
                // Stop follows the same guard as pause, so it cannot stop a different track or
                // playlist.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isAt(position)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Rewinding the track that is playing seeks the player to 0 and resets its stored
            // progress; for any other track only the stored progress is reset, which needs the
            // bound cache service.
            case 18: // rewind
                boolean rewound = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isAt(position)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getKey(position), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getKey(position), 0);
                        rewound = true;
                    }
                    // The list is redrawn only when something was rewound, so progress markers in
                    // the rows update.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, by direct call or by a DELETE intent when the cache service
            // is not bound.
            case 19: // remove
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            Intent serviceIntent =
                                    new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when a guard above skipped the
        // action.
        return true;
    }

    // onCreate(Bundle)
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to set the content view through the setContentView()
        // override, since the views looked up below come from audio_main.
        super.onCreate(savedInstanceState);
        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title.
        setToolbarTitle(R.string.Audio68785_activity_title);
        // Set up the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from the stub once; NO_ID keeps the inflated layout's own
        // ids, so the buttons below are found by their ids.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control bar button routes to onClick; buttons missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler view must exist in the layout, since it is used without a null check here
        // and in later handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean update;
        // update ends up true when the track info dialog was open or a metadata fetch was pending,
        // which decides the playlist load's max age below.
        if (savedInstanceState != null) {
            update = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = update;
            // The key string must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                update = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refills statusText for the next save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            update = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The requested track is played once the playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When no other instance of this screen is already loading the list, this one starts the
        // load itself.
        if (!Audio68785_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .matchesResources(this, R.array.Audio68785_track_types, R.array.Audio68785_track_files);
            if (playlistExpandable) {
                // Refresh menu item is required.
                needRefreshAction = true;
                // Load the saved playlist; don't let it expire while the track info dialog is involved.
                long maxAgeMillis =
                        ((showingTrackInfo || update) ? 0L : DateUtils.DAY_IN_MILLIS);
                // The load result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
                // the second leads to expandPlaylist. For example, with no dialog involved the max
                // age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms; with it, 0.
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Build the predefined playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is given to the expander in expandPlaylist, so both paths describe
                // the same playlist.
                expander.key = "Audio68785/playlist_0";
                expander.withResources(this, R.array.Audio68785_track_files,
                        R.array.Audio68785_track_titles,
                        R.array.Audio68785_track_descriptions,
                        R.array.Audio68785_track_types);
                expander.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The predefined playlist is built synchronously, so the adapter can be attached
                // at once.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else { // playlist is being loaded or expanded from another activity
            // After recreation the saved state already holds these flags, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.matchesResources(this,
                        R.array.Audio68785_track_types, R.array.Audio68785_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If another instance is expanding the list, the spinner starts now, or is deferred
            // until the menu exists.
            if (Audio68785_PlaylistManager.isExpanding(this)) {
                // Start refresh spinner immediately, if required.
                startRefreshSpinner();
            }
        }
        // Allow device's volume shortcut keys to control music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad layout; onDelayedAdLoad tries again later.
        AdLoader.loadBanner(this, adLayout);
        // Track the display's rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Set default custom colors.
        applyThemeColors(-1);
    }

    // onCreateDialog(int)
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the activity calls this once per id and onPrepareDialog before every
        // showing.
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing OK and cancelling both clear the flag, so
                                    // onPrepareDialog and the saved state treat the dialog as
                                    // closed.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
            case INFO_DIALOG:
                // Indeterminate dialog shown while metadata is fetched.
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the task and removes the dialog, so the next
                            // showDialog(INFO_DIALOG) creates it again and starts a new fetch.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(INFO_DIALOG);
                            }
                        }
                    });
                return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    // onCreateOptionsMenu(Menu)
    /**
     * Initializes the activity's option menu.
     *
     * @param menu
     *            The Menu object that represents the option menu to be initialized.
     * @return The result of the base class menu creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated fresh each time, then trimmed to the items this playlist type
        // supports.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share menu item.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share menu item.
            menu.removeItem(R.id.share);
        }
        // Configure refresh menu item for playlist expansion.
        if (needRefreshAction) {
            // The refresh item is remembered so the spinner methods can swap its action view; a
            // spinner requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            // A predefined playlist cannot be refreshed, so the item is removed and the reference
            // dropped.
            refreshMenuItem = null;
            // Remove refresh menu item if playlist is predefined.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries the banner load after the base class's delayed-load handling.
        super.onDelayedAdLoad();
        // Try loading ads again.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    // onDestroy()
    /**
     * Performs final cleanup before activity termination.
     */
    @Override
    public void onDestroy() {
        // Cancelling the task keeps its result from reaching a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Dropping the reference makes later callbacks see no service.
        audioService = null;
        super.onDestroy();
    }

    // onOptionsItemSelected(MenuItem)
    /**
     * Invoked when the user selects a menu item.
     *
     * @param item
     *            The menu item that was selected.
     * @return True if menu selection was handled, otherwise the default menu selection is called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // processed decides whether the base class also sees the item.
        switch (item.getItemId()) {
            case R.id.stop: // stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.share:
                String mediaInfo = "";
                // Is service bound and running?
                if (audioService != null && audioService.hasTrack()) {
                    // Get the current title
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        mediaInfo = getString(R.string.listening_to, currentTitle);
                    }
                    // Get the current URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (mediaInfo.length() > 0) {
                            mediaInfo += " ";
                        }
                        mediaInfo += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing: use the current track's meta data.
                    mediaInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to a listening_to line with the activity name.
                if (mediaInfo.length() == 0) {
                    mediaInfo = getString(R.string.listening_to,
                            ActivityUtils.getActivityName(this, activityId));
                }
                // Create the implicit intent to share.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, mediaInfo);
                startActivity(share);
                processed = true;
                break;
            // The shuffle items leave processed false, so the base class also receives the
            // selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items do nothing and fall through to the base class when there is no
                // playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it after
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        // Handled items return true; all others go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    // onPause()
    /**
     * Saves the list state when the activity loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track each time the screen loses
        // focus.
        saveListState();
        // Cleared so only a destruction that follows onRetainCustomNonConfigurationInstance leaves
        // the flag set.
        retainingInstance = false;
    }

    // onPrepareDialog(int, Dialog)
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog, so the track info rows always reflect the
        // current fields.
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            // Nothing is filled unless the dialog is meant to be open and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTextView != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    infoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text when non-empty and hides
                // all three otherwise; album, year, stream status and description follow the same
                // pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after the dialog has
                        // been laid out, because scrolling before layout would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == INFO_DIALOG) {
            // For the progress dialog, the fetch for pendingItem starts here, picking a task by
            // the item's kind.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.source.isLive()) {
                    // A live stream has its status page fetched unless its URL is the last one
                    // that failed.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        final CacheTask.ProgressListener receiver = new CacheTask.ProgressListener() {
                                @Override
                                public void onProgress(boolean done, Object metadata, Object unused) {
                                    // The progress result is cast to TrackMetadata; a null result
                                    // marks the URL as bad in showTrackInfoDialog.
                                    showTrackInfoDialog(item, (TrackMetadata) metadata);
                                }
                            };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                        metadataTask = task;
                        task.execute(new String[] { item.url }); // launch the task, pass the URL
                    }
                    else {
                        // A known bad URL shows the dialog at once with empty metadata.
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final TrackInfoReceiver receiver = new TrackInfoReceiver() {
                            @Override
                            public void onTrackInfoReceived(final String title, final String album,
                                    final String artist, final String year) {
                                // The callback clears the task state and posts the UI work through
                                // handler, so removing the progress dialog and showing the info
                                // dialog run on the handler's thread.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(INFO_DIALOG);
                                                trackInfoTitle = title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                // Non-live items have no stream status, so that row
                                                // stays hidden.
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(SHOW_TRACK_INFO_DIALOG);
                                            }
                                        });
                                }
                            }
                        };
                    // Bundled assets are read through an AssetFileDescriptor; the playlist must be
                    // present here.
                    if (item.isAsset()) {
                        MetadataLoaderTask task = new MetadataLoaderTask(receiver);
                        metadataTask = task;
                        // Launch the task, passing the asset file descriptor as parameter.
                        try {
                            // Build the filename.
                            String fileName = item.url;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the item URL, so folder
                            // "audio" and URL "a.mp3" give "audio/a.mp3"; an empty or null folder
                            // uses the URL alone.
                            String assetPathName = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(assetPathName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(INFO_DIALOG);
                                            Toast.makeText(Audio68785.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        // Other items are read from their URL by TrackInfoLoaderTask.
                        TrackInfoLoaderTask task = new TrackInfoLoaderTask(receiver);
                        metadataTask = task;
                        task.execute(new String[] { item.url }); // launch task, passing URL
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(INFO_DIALOG);
                            Toast.makeText(Audio68785.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    // onPrepareOptionsMenu(Menu)
    /**
     * Called when menu items are to be displayed or hidden.
     *
     * @param menu
     *            The Menu object that represents the option menu to be initialized.
     * @return The result returned by super.onPrepareOptionsMenu(menu).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item that matches the current shuffle mode is checked each time the menu is
        // shown.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu shuffleMenu = submenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                int menuId = (sm == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = shuffleMenu.findItem(menuId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu repeatMenu = submenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                // OFF is the default choice before the switch maps the repeat mode to its radio
                // item.
                int menuId = R.id.repeat_mode_off;
                switch (rm) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem radioItem = repeatMenu.findItem(menuId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // onRequestPermissionsResult(int, String[], int[])
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set by setAudioWithPermission: 1 ringtone, 2
        // notification, 3 alarm. A denied or empty result starts nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handled by the base
        // class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    // onRestart()
    /**
     * Called after the activity has been stopped, prior to it being started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only folder-based playlists are re-synced on restart, by reading the manager's stored
        // status.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio68785_PlaylistManager.readStatus(this);
            // EXPANDED re-expands from the resources; SAVED reloads the saved file if it is at
            // most a day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // onRestoreInstanceState(Bundle)
    /**
     * Called when the activity is being re-initialized after previously being shut down.
     *
     * @param inInstanceState
     *            The Bundle that was passed to onSaveInstanceState(Bundle) when the saved activity state was stored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inInstanceState) {
        super.onRestoreInstanceState(inInstanceState);
    }

    // onResume()
    @Override
    public void onResume() {
        super.onResume();
    }

    // onRetainCustomNonConfigurationInstance()
    /**
     * Notes that the activity is being destroyed because of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the destruction is a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // onSaveInstanceState(Bundle)
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, so names must match on both sides.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is open; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // onStart()
    @Override
    public void onStart() {
        super.onStart();
        // Store the player's default play mode.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Only one bind is requested per start; the connection callback sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent =
                    new Intent("com.ValraDex.MaareekMp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when null, and onStop nulls them, so each
        // start registers them once.
        if (audioServiceReceiver == null) {
            // AudioService broadcast receiver.
            IntentFilter filter = new IntentFilter("com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.MaareekMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Register listener.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // SetRingtoneService broadcast receiver.
            IntentFilter filter = new IntentFilter("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.MaareekMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register listener.
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // PlaylistManager broadcast receiver.
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register listener.
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are synced with whatever service reference exists; before the connection
        // arrives this resets the bar, and onServiceConnected updates it again.
        updateControls();
    }

    // onStop()
    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would overlap the request.
        if (playlistExpandable && !Audio68785_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether the connection completed or was only requested, then clears both flags
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // No longer need references to UI views. (We will re-acquire them onStart.)
        titleView = null;
        // The seek bar is dropped, which also stops progressRunnable from rescheduling after its
        // next tick.
        seekBar = null;
        // Removes the spinner and forgets any deferred spinner request.
        stopRefreshSpinner();
    }

    // onToolbarSwatchReady(int, int)
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // Adjust the footer color.
        if (toolbarColor != -1) {
            // -1 means no swatch color, so the control bar background is left as it is.
            this.toolbarColor = toolbarColor;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch's text color becomes the control color, or -1 makes applyThemeColors fall
        // back to the theme.
        applyThemeColors(toolbarTextColor);
    }

    // onUserLeaveHint()
    @Override
    protected void onUserLeaveHint() {
    }

    // setContentView()
    @Override
    protected void setContentView() {
        // Inflates the audio_main layout that onCreate's view lookups rely on.
        setContentView(R.layout.audio_main);
    }

    /* Private classes, interfaces and exceptions. */
    /**
     * Manages connection to a running AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, read with get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Marking the bind complete stops onStart from binding again.
            serviceBound = true;
            // Update the user interface.
            Audio68785.this.updateControls();
            // A service found paused on this playlist starts the time blinking at once.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty playlist matching the local one, its
                // instance replaces the local one so both hold the same object; otherwise the
                // local playlist is pushed into the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Set local playlist from service playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Set service playlist from local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                }
                // A track requested by the launching intent plays first; otherwise a pending
                // refresh plays track 0; both requests are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    // Play the selected track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0); // play the first track
                    refreshPending = false;
                }
            }
            // The indicators are updated last, after the playlist may have been swapped for the
            // service's.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            Audio68785.this.serviceBound = false;
        }
    };

    /**
     * Manages connection to a running AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Once connected, the cache service switches to the shared cache file and merges this
            // screen's own cache file into it.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio68785_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The status source is dropped with the connection.
            cacheStatusSource = null;
        }
    };

    /* Classes with default access. */
    /**
     * Receives messages sent to us by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Defines the callback for receiving intents.
         *
         * @param context
         *            The context in which the receiver is running.
         * @param intent
         *            The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other playlists are ignored, so another screen's playback does not
            // change this control bar.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.STATE");
                intent.getIntExtra("com.ValraDex.MaareekMp3.extra.PLAYER_TYPE", 0);
                // The state extra is turned into a PlaybackState by name; a missing or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing refreshes the whole bar, which also restarts the progress loop,
                    // shows pause and stops the blink.
                    case Playing:
                        Audio68785.this.updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        // Stopped resets the bar to 0:00, looking the seek bar up again if onStop
                        // had dropped it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked rather than set to no_track, unless it already
                        // shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Set current title to empty string rather than "No Track".
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, with the time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Force the recycler view to redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is in the same units as the seek bar maximum, which
                    // updateControls sets from getDuration.
                    int position = intent.getIntExtra("com.ValraDex.MaareekMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = FormatUtils.formatTime(position);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a title that is not no_track is
                // blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the control bar title rather than showing "No Track" when playback is stopped.
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ValraDex.MaareekMp3.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives messages sent by the caching service to the main activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Defines the callback for receiving intents.
         *
         * @param context
         *            The context in which the receiver is running.
         * @param intent
         *            The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives messages sent to us by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Defines the callback for receiving intents.
         *
         * @param context
         *            The context in which the receiver is running.
         * @param intent
         *            The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the local one and is pushed into the service when the
            // service is free for it.
            if ("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service playlist only if it is empty or belongs to the current playlist.
                boolean updateService = true;
                // The service is updated when it exists and either has no playlist or has one
                // matching the current local list; this is decided before the local list is
                // replaced below, so the comparison uses the old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Apply the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Update and save the local playlist.
                Playlist localPlaylist = Audio68785_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist keeps the service's current track inside the new list.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The merged list is saved back, so the file carries the current modes and
                    // position.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    Audio68785.this.updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the service playlist only if it is empty or belongs to the current playlist.
                boolean updateService = true;
                // Same service test as for a loaded list, made before the local list is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Apply the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the playlist.
                Playlist localPlaylist = Audio68785_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The expanded list is not saved here; expandPlaylist asks the manager to save
                    // after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is turned into a PlaylistStatus by name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives messages sent to us by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Defines the callback for receiving intents.
         *
         * @param context
         *            The context in which the receiver is running.
         * @param intent
         *            The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ValraDex.MaareekMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background task that brings each cache entry of the playlist in line with the files on disk
     * and with the service's play state; owner must be set before execute, since doInBackground
     * reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio68785 owner;

        /**
         * Synchronizes the status of the active playlist's items with the cache list.
         *
         * @param params
         *            Not used.
         * @return True if any cache item was updated.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // updated becomes true when any cache entry changes, which makes onPostExecute redraw
            // the list.
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean queueEnabled = StorageUtils.isAutoDownloadEnabled();
                // With an audio service, play states are synced too; without one, only file
                // presence is checked.
                if (owner.audioService != null) {
                    boolean matches = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem =
                            matches ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel stops it
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playItem = owner.playlist.getItem(index);
                        if (playItem != null) {
                            String playUrl = playItem.url;
                            boolean atCurrentItem = playItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(playUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(playUrl);
                                // An entry with pinned set whose file is missing, or whose storage
                                // is unavailable, gets setFlag(url, false).
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && owner.isFileReady(cacheItem.fileName))) {
                                        owner.audioCacheService.setFlag(playUrl, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && owner.isFileReady(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(playUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(playUrl, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // A queued entry starts downloading only when auto download is
                                // enabled and the item is remote and not live.
                                if (queueEnabled && state == CacheItem.Status.QUEUED) {
                                    if (playItem.isRemote() && !playItem.source.isLive()) {
                                        owner.audioCacheService.download(playItem.url, false);
                                    }
                                }
                                else if (state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING) {
                                    if (!matches || !atCurrentItem) {
                                        owner.audioCacheService.setStatus(playUrl, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (matches && atCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(playUrl, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(playUrl, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(playUrl, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playItem = owner.playlist.getItem(index);
                        if (playItem != null) {
                            String playUrl = playItem.url;
                            if (owner.audioCacheService.hasItem(playUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(playUrl);
                                // Without a service, an entry with pinned set and its file present
                                // is skipped; otherwise it gets setFlag(url, false).
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && owner.isFileReady(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(playUrl, false);
                                }
                                else {
                                    // Entries without pinned set are looked at only when
                                    // DOWNLOADED, then flagged or reset to NONE by file presence.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isFileReady(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(playUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(playUrl, CacheItem.Status.NONE);
                                    }
                                }
                                // Any entry that reaches this point changed, so the list needs a
                                // redraw.
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {

            }
            return updated;
        }

        /**
         * No-op.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Executes on UI thread after background task has returned.
         *
         * @param object
         *            (Boolean) true if task did actual work.
         */
        @Override
        protected void onPostExecute(Object object) {
            // The result is the Boolean from doInBackground; the list is redrawn only if the task
            // was not cancelled and something changed.
            boolean updated = (Boolean) object;
            if (!isCancelled() && updated && owner.recyclerView != null) {
                // Force the recycler view to redraw.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* Private methods. */
    /**
     * Builds the specified episode's "Now Playing" text.
     *
     * @param item
     *            The specified episode.
     * @return The episode's "Now Playing" text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text is built as title, then artist, album and year in parentheses, then the URL,
        // all wrapped in listening_to. For title "Song", artist "Ann", year "1999", no album, and
        // URL "u", the inner text is "Song (Ann, 1999) u".
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            // Add the track meta data.
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            // Add the URL.
            if (item.hasUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }
            nowPlayingText = title;
        }
        else if (item != null && item.url != null && item.url.length() > 0) {
            nowPlayingText = item.url;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Returns the name of this activity's analytics events.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound, requesting the storage permission first if
     * needed.
     *
     * @param type
     *            The request code: 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param position
     *            The position of the selected item.
     */
    private void setAudioWithPermission(int type, int position) {
        // Set the request code and pending position.
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio68785.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio68785.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User has clicked the OK button.
                                        ActivityCompat.requestPermissions(Audio68785.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User has clicked the Cancel button.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request the WRITE_EXTERNAL_STORAGE permission, using the type as request code.
                ActivityCompat.requestPermissions(Audio68785.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission already granted.
            switch (type) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load the saved JSON file; a file older than maxAgeMillis
        // counts as not loaded.
        Intent serviceIntent =
                new Intent("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.action.LOAD", null, this,
                        Audio68785_PlaylistManager.class);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME", "Audio68785_playlist.json");
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Shows the track info dialog for the specified item and stream metadata.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task state first lets the progress dialog's cancel handler do nothing if it
        // fires late.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to handler because the task listener may run on another thread; the dialog
            // work then runs on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    // A status page that failed is remembered and not fetched again.
                    if (metadata == null) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Fills the track info fields from the specified item and stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // Metadata is used only when it is non-null and not the same object as
        // TrackMetadata.empty(), compared by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A stream's current song is added below the item title after two line separators;
            // with no song title, the item title stands alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            // The status block lists online or offline, current and unique listeners, peak and max
            // listeners and bitrate, one per line; status 0 counts as offline.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream items have no artist, album or year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns true if the specified cache file path exists locally.
     */
    private boolean isFileReady(String path) {
        // A null or empty path, or an unbound cache service, counts as not ready; otherwise the
        // path is resolved to a local file and tested for existence.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Sets the custom colors.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // -1 takes the text color of the toolbar theme attribute; if that attribute is not set,
        // the current control color stays.
        if (toolbarTextColor == -1) { // not specified: use the toolbar theme's text color
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeValue(this, toolbarThemeId));
            }
        }
        else {
            controlColor = toolbarTextColor;
        }
        // Set the indicator color for shuffle and repeat.
        indicatorColor = controlColor;
        // Get the blended indicator color, if themed.
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.blendColors(ThemeUtils.getThemeValue(this, toolbarThemeId), controlColor);
        }
        // Get the play button and set its color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Controls missing from the layout are skipped one by one.
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Get the pause button and set its color.
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Get the track title and set its text color.
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        // Get current time text view and set its text color.
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        // Get previous button and set its color.
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Get next button and set its color.
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Get the shuffle indicator and set its color.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        // Get the repeat indicator and set its color.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        // Get total time text view and set its text color.
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * Start the setRingtone service, with UI feedback.
     */
    private void startSetRingtone(int position, int type) {
        // Make sure the external storage is available.
        if (!isExternalStorageMounted()) {
            // Checks run in order: storage mounted, playlist present, item found, not a live
            // stream, and phone service for ringtones; each failure shows a toast naming the sound
            // type and returns.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Make sure we have a playlist.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Get the selected item.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        // Make sure we have an item.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Make sure it isn't a live stream.
        if (item.source.isLive()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Make sure we have a phone service.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Start the ringtone set service.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Starts blinking the current time.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            // Starting the blinker ticks the runnable that flips the current time's visibility.
            timeBlinker.start();
        }
    }

    /**
     * Cancels the current time blink.
     */
    private void stopTimeBlink() {
        // The time view is made visible after stopping so the blink cannot leave it hidden; with
        // no time view found yet, nothing happens.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the specified HTML text is not null and differs from the last bad HTML.
     *
     * @param currentHtml
     *            The current HTML text.
     * @return True if HTML text is different than last bad HTML.
     */
    private boolean isNewHtml(String currentHtml) {
        // Callers pass a stream URL; null counts as not new, so no fetch starts for it.
        return (currentHtml != null && !currentHtml.equals(lastBadHtml));
    }

    /**
     * Launches the system settings screen for the user to grant permission to modify system settings.
     * When the user returns to the activity, setting the sound is retried.
     *
     * @param type
     *            The request code: 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param position
     *            The position of the selected item.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen.
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        // Launch the "Settings" screen to grant the permission.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings activity.
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app; the result
                                // returns through onActivityResult with
                                // REQUEST_WRITE_SETTINGS_PERMISSIONS.
                                intent.setData(Uri.parse("package:com.ValraDex.MaareekMp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User has clicked the Cancel button.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Merges the service playlist with a newly loaded playlist, keeping the current track.
     */
    private void mergePlaylist(Playlist updatedPlaylist) {
        // Nothing is merged without a service or a new list.
        if (audioService == null || updatedPlaylist == null) {
            return;
        }
        // Get the currently loaded service playlist.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Callers assign the new list to playlist before calling, so the sameAs test below
            // compares the service's list with the new one.
            Playlist.refresh();
            // Are playlists not the same?
            if (!servicePlaylist.sameAs(playlist)) {
                // Only merge if the service plays the updated playlist.
                if (!servicePlaylist.matches(updatedPlaylist)) {
                    return;
                }
                // The service's index is kept if it points at the service's current item;
                // otherwise the item is looked up in the new list, first as an item and then by
                // URL. For example, an index of -1 with the current track at position 4 of the new
                // list gives 4.
                int playlistIndex = servicePlaylist.getCurrentIndex();
                // Does the current playlist index refer to the current item?
                if (playlistIndex == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(playlistIndex),
                                audioService.getCurrentItem())) {
                    // Try to find the same item in the updated playlist.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        playlistIndex = updatedPlaylist.indexOf(currentItem);
                        // Still can't find it? Search for a URL match.
                        if (playlistIndex == -1) {
                            playlistIndex = updatedPlaylist.indexOfUrl(currentItem.url);
                        }
                    }
                    else {
                        playlistIndex = -1;
                    }
                }
                // An index not valid in the new list leaves that list's own cursor unchanged.
                if (updatedPlaylist.isValidIndex(playlistIndex)) {
                    updatedPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            // Keep the player state.
            updatedPlaylist.playerState = audioService.getState();
        }
        // Set the new playlist into the service.
        audioService.setPlaylist(updatedPlaylist);
        audioService.playerType = 0;
    }

    /**
     * Shows the specified message in a Toast popup, reusing the Toast if it exists.
     *
     * @param message
     *            The message to display.
     */
    private void showToast(String message) {
        // Null or empty messages are not shown.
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
     * Shows a dialog prompt labeled with the specified message.
     *
     * @param message
     *            The message text to display.
     * @param handler
     *            The handler that handles the button clicks.
     * @param cancelHandler
     *            The listener for the cancel event.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelHandler) {
        // One listener serves both buttons; the handlers switch on the button index to tell them
        // apart.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler).create();
        dialog.show();
    }

    /**
     * Updates the play button and pause button visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist; in all other cases
        // the play button shows, so exactly one of them is visible.
        boolean showPauseButton = (playing && isPlayingCurrentPlaylist());
        // Select the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Select the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle mode of the local and service playlists, with feedback notification if given.
     *
     * @param mode
     *            The new shuffle mode.
     * @param message
     *            The status message (null to avoid).
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Switching to shuffle reshuffles the local list each time.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the shuffle order from the local playlist if it fits.
                boolean copied = false;
                // The service list copies the local shuffle order when the sizes agree or the
                // service list is empty, so both play in the same order; for example, ten local
                // and ten service items copy, ten and twelve reshuffle the service list on its
                // own.
                if (playlist != null && playlist.shuffledItems != null
                        && (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    copied = true;
                }
                // Shuffle the service playlist if not synchronized.
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads before
                // any playlist's own mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator icon.
     *
     * @param mode
     *            The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int color;
            // OFF shows the plain icon in the dim indicator color; ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the plain icon, both ending in the control color.
            switch (mode) {
                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode of the service and local playlists, with feedback notification if given.
     *
     * @param mode
     *            The new repeat mode.
     * @param message
     *            The status message (null to avoid).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated first so its next track choice uses the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getRepeatMode reads before any playlist's own
                // mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the type formatted for display.
     *
     * @param type
     *            The RingtoneManager.TYPE_* type to set.
     * @return The type formatted for display.
     */
    private String getTypeLabel(int type) {
        int textId;
        // Maps a RingtoneManager type to its display label; any other type throws
        // IllegalArgumentException, and the callers here pass only the three handled types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Sets the control bar's current track title.
     *
     * @param title
     *            The current track title.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state keeps the latest
        // title.
        statusText = title;
        // Select the track_title.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Expands the playlist from the resources. (The broadcast receiver will handle the rest.)
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio68785_PlaylistManager.class);
        // The manager's current playlist is set to one built from the key and modes without the
        // resource arrays, before the resource ids are sent for the manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio68785/playlist_0";
        expander.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio68785_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio68785_track_files);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio68785_track_titles);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio68785_track_descriptions);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio68785_track_types);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME",
                "Audio68785_playlist.json");
        // The flag asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED
        // handler does not save it.
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    /**
     * Saves the current playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.action.SAVE", null,
                this, Audio68785_PlaylistManager.class);
        serviceIntent.putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.FILENAME", "Audio68785_playlist.json");
        // The playlist is handed over through the manager's static current playlist, so it must be
        // set before the SAVE intent is handled.
        Audio68785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Refreshes the playlist view and starts the requested track, if any.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // view from being rebuilt.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist));
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved in onPause or before a refresh is restored on each refresh.
        restoreListScroll();
        // Play selected track if appropriate.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on a
                // different playlist, so it does not interrupt playback of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    // Play the selected track.
                    playTrack(autoPlayTrack);
                }
                // Clear the request.
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    // Play the first track.
                    playTrack(0);
                }
            }
            else {
                // Without an auto-play or refresh request, refreshPending is left as it is.
                return; // this is the only case where we don't want to clear refreshPending
            }
            // Both requests are cleared once handled, even when the guard skipped playback.
            refreshPending = false;
        }
    }

    /**
     * Returns the shared preferences of the audio activity.
     *
     * @return The Preferences object, or null if not available.
     */
    private SharedPreferences getAudioPreferences() {
        // This file holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.ValraDex.MaareekMp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode; if there is none, the playlist's, then the service's, else OFF.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode returns null only when no preferences object is returned; a missing
        // key gives OFF, so the playlist's and the service's modes are used only in that case.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getSavedRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode; if there is none, the playlist's, then the service's, else SEQUENTIAL.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same chain as repeat mode: a missing key gives SEQUENTIAL, so the fallbacks apply only
        // when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Retrieves the last saved repeat mode.
     *
     * @return The saved repeat mode, or null if not available.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Retrieves the last saved playlist mode.
     *
     * @return The saved playlist mode, or null if not available.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // The shuffle mode is stored under PLAYLIST_MODE by setPlaylistMode; an unknown name
        // throws as for repeat mode.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Restores the list view by attempting to restore the last index used.
     */
    private void restoreListScroll() {
        // Reads listIndex from this activity's own preferences, 0 when missing, and scrolls the
        // list there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current playlist visual state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as for an empty or unlaid-out
            // list, is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Store the current player state and track.
                    if (playlist != null) {
                        // The player state and current track are stored beside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service holds the current playlist.
     *
     * @return True if the current playlist is or was playing; false, otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // True when a service is bound, a local playlist exists and the service's playlist matches
        // it; this test gates most playback controls and the broadcast receiver.
        return (audioService != null && playlist != null && playlist.matches(servicePlaylist));
    }

    /**
     * Returns a flag that tells if the app can write system settings.
     *
     * @return True if the app can write system settings.
     */
    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns true if this device has phone service.
     *
     * @return true if this device has phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if external storage is mounted, false if not.
     */
    static private boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts as available; read-only or removed storage does not.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Starts the action spinner if there is a menu item for the action, otherwise delays it.
     */
    private void startRefreshSpinner() {
        // Without the menu item yet, startProgressWhenReady records the request and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            // Replacing the refresh item's action view with the progress layout shows the spinner;
            // the deferred request is then cleared.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Delay until item is available.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the action spinner if there is a menu item for the action.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the refresh icon; a deferred request is dropped
            // too.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the shuffle and repeat indicators from the current modes.
     */
    private void updateModeIndicators() {
        // Both indicators follow the saved modes, which take precedence over the playlist's own.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates the control bar: enables the seek bar, shows the play or pause button and the current and total time.
     */
    private void updateControls() {
        // Looks the seek bar up again on each call, since onStop drops it.
        final String DEFAULT_TIME = "0:00";
        // Select the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service holds this playlist; otherwise everything
            // resets to no_track and 0:00.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar maximum is the track duration, so seek positions and progress
                    // use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when it is unknown or
                    // shows no_track, so a blanked or error title is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = FormatUtils.formatTime(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = DEFAULT_TIME;
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    String totalText = (duration != -1) ? FormatUtils.formatTime(duration) : DEFAULT_TIME;
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        // The progress loop starts only while playing; progressRunnable reposts
                        // itself from then on.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek only when the user scrubs.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(FormatUtils.formatTime(progress));
                        }
                    }
                });
                // The pause button follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reset the playlist UI.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(DEFAULT_TIME);
                setTotalTimeText(DEFAULT_TIME);
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Force update of play state in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the current time view up once and caches it; the blinker needs the cached reference to
     * act.
     */
    private void setCurrentTimeText(String text) {
        // Select the current time text view and update it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks the total time view up once and caches it.
     */
    private void setTotalTimeText(String text) {
        // Select the total time text view and update it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the shuffle indicator icon.
     *
     * @param mode
     *            The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the dim indicator color; SHUFFLE keeps the
            // current icon and uses the control color.
            switch (mode) {
                case SEQUENTIAL:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Plays the specified track.
     *
     * @param index
     *            The index of the track to play.
     */
    private void playTrack(int index) {
        // Update the playlist.
        if (playlist != null) {
            // The local cursor moves even when playback cannot start, so the list shows the chosen
            // row.
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter by the same index; without an adapter or a service
        // nothing plays.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // The local playlist is pushed into the service before the play intent so the index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);
            // Start the audio service.
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ValraDex.MaareekMp3.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null; // need to reacquire after playTrack
            // Bind to service if not already bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }
}
