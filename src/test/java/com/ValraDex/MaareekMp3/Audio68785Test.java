/*
 * Robolectric tests of the audio list screen. They act through views, menus and dialogs, then
 * check the screen, the shared AudioService and the stored files. Each test starts with song.mp3
 * in a mounted Music folder, a fake media player that reports 3000 ms for every source, and
 * AsyncTasks routed to a paused executor. start builds the screen and settles the services; click,
 * option, pick and confirm each end with settle, so every started intent has been handled before
 * the next assertion. newProcess swaps in a new AppServices to simulate a restart, and tearDown
 * destroys every screen still held.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The jobs of the audio list screen, driven as a user drives them. The screen binds the real
 * AudioService and the intents it starts go to the real services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio68785Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the screen expands on refresh; setUp creates it containing one file, song.mp3.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    /**
     * Every screen started, in order; close removes the oldest and tearDown destroys the rest.
     */
    private final List<ActivityController<Audio68785>> screens = new ArrayList<>();
    /** Runs the track info fetches when the test says so. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Replaced by newProcess, so services always answers for the current simulated process.
     */
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is the baseline; one sound test switches it to removed to check the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a duration of 3000 ms and no preparation delay, which the footer
        // shows as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTasks wait in background instead of running, so a test can check the progress
        // dialog before the fetch finishes.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Fails setup if either step returns false, for example if the folder already exists,
        // since mkdirs then returns false.
        assertTrue(music.mkdirs() && new File(music, "song.mp3").createNewFile());
        newProcess();
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio68785> screen : screens) {
            // Every screen still held goes through pause, stop and destroy, so none outlives its
            // test.
            screen.pause().stop().destroy();
        }
    }

    /** A fresh process: new services, nothing in memory. */
    private void newProcess() {
        // AppServices clears static state in its constructor, so files on disk survive a restart
        // while state held in memory does not.
        services = new AppServices();
    }

    private Audio68785 start() {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before its services are settled.
        ActivityController<Audio68785> screen = Robolectric.buildActivity(Audio68785.class).setup();
        screens.add(screen);
        services.settle();
        return screen.get();
    }

    /** Leaves the screen on display, as Back does. */
    private void close() {
        // Always the oldest screen; settle then handles any intents the destroy started.
        screens.remove(0).pause().stop().destroy();
        services.settle();
    }

    private AudioService audio() {
        return services.get(AudioService.class);
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so rows lists the rows laid out on screen, in order,
        // not every adapter item.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity screen, int position) {
        // position must have a bound view holder, meaning the row is laid out.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        services.settle();
    }

    private void option(Activity screen, int id) {
        // clickMenuItem goes through the activity's options-item handling, as a toolbar tap would.
        shadowOf(screen).clickMenuItem(id);
        services.settle();
    }

    /** Long-presses a row; the titles of the context menu that opens. */
    private static List<String> rowMenu(Activity screen, int position) {
        // The long press opens the context menu as an AlertDialog whose adapter items are
        // MenuItems.
        row(screen, position).performLongClick();
        Adapter items = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks an item of the context menu on screen. */
    private void pick(int titleId) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            // Items are matched by their visible title, so if two items share a title the first
            // one is picked.
            if (((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().equals(app.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                services.settle();
                return;
            }
        }
        // Reached only when no item has the title, which fails the test with the title it looked
        // for.
        fail("No menu item " + app.getString(titleId));
    }

    private void rowMenu(Activity screen, int position, int titleId) {
        rowMenu(screen, position);
        pick(titleId);
    }

    private static int color(View view) {
        // The view must be an ImageView tinted with a PorterDuffColorFilter; the filter's colour
        // is the tint.
        return ((PorterDuffColorFilter) ((ImageView) view).getColorFilter()).getColor();
    }

    private String sharedText() {
        // Takes the next started activity, so each share must be read before the next one is
        // checked.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Saves a playlist of these items under the screen's id, as its manager would. */
    private void savePlaylist(AudioItem... items) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The key matches the screen's own, so the file is read as this screen's playlist.
        builder.key = "Audio68785/playlist_0";
        Playlist playlist = builder.build();
        playlist.items.addAll(Arrays.asList(items));
        // Written before start in the tests that call it, so the screen shows these items instead
        // of expanding its folder.
        new Playlist.PlaylistFile(playlist).write(app, "Audio68785_playlist.json");
    }

    private static AudioItem item(AudioItem.Source source, String url, String title, String artist,
            String album, String date) {
        // The description is "About " plus the title, which the info dialog tests expect as the
        // last row.
        AudioItem item = new AudioItem(source, url, title, "About " + title);
        item.artist = artist;
        item.album = album;
        item.date = date;
        return item;
    }

    @Test
    public void listExpandsItsFolderOnRefreshSavesItAndLoadsTheSavedFileOnTheNextStart() throws Exception {
        Audio68785 screen = start();
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The first start lists two assets, the one Music file by its name without extension, and
        // the live stream.
        assertEquals(List.of("First Tone", "Second Tone", "song", "Local Radio"), rows(screen));
        assertEquals(4, audio().getPlaylist().size());

        assertTrue(new File(music, "tune.ogg").createNewFile());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The action view is a progress indicator shown while the refresh is pending; settle
        // completes the refresh and removes it.
        assertNotNull(refresh.getActionView());
        services.settle();
        assertNull(refresh.getActionView());
        assertEquals(List.of("First Tone", "Second Tone", "song", "tune", "Local Radio"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio68785_PlaylistManager.readStatus(screen));

        close();
        // Emptying the folder proves that the next start reads the saved list rather than the
        // folder.
        for (File file : music.listFiles()) {
            assertTrue(file.delete());
        }
        newProcess();
        assertEquals(List.of("First Tone", "Second Tone", "song", "tune", "Local Radio"), rows(start()));
    }

    @Test
    public void tapPlaysAndTheFooterPausesBlinkingMovesSeeksAndStops() {
        Audio68785 screen = start();
        AudioService service = audio();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        row(screen, 0).performClick();
        services.settle();
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(screen, R.id.track_title));
        // The 3000 ms from the media info provider, shown as m:ss.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.playing_mark).getVisibility());

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // A third half second passes before play, which must leave the time visible whatever phase
        // the blink is in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // Play resumes the same track rather than moving on.
        assertEquals(0, service.currentTrackIndex);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.next);
        assertEquals("Second Tone", text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("song", text(screen, R.id.track_title));
        // A file row's url is its full path under Music.
        assertEquals(new File(music, "song.mp3").getPath(), service.getCurrentItem().url);
        click(screen, R.id.prev);
        assertEquals("Second Tone", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // fromUser true makes the change count as a user seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        services.settle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        option(screen, R.id.stop);
        assertTrue(service.isStopped());
        // Stop resets the bar, the time and the title, and shows play again.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void refreshWhileATrackPlaysKeepsTheMarkAndTheResumeOnIt() throws Exception {
        Audio68785 screen = start();
        row(screen, 2).performClick();
        services.settle();
        // Seeking directly on the service sets the position the resume is checked against.
        audio().seekTo(1000);
        assertTrue(new File(music, "a.mp3").createNewFile());
        option(screen, R.id.refresh);
        // a.mp3 sorts before song, which moves song from row 2 to row 3.
        assertEquals(List.of("First Tone", "Second Tone", "a", "song", "Local Radio"), rows(screen));
        // The current index follows the playing track, not its old row.
        assertEquals(3, audio().currentTrackIndex);
        assertEquals(View.VISIBLE, row(screen, 3).findViewById(R.id.playing_mark).getVisibility());
        assertNotEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.playing_mark).getVisibility());
        click(screen, R.id.pause);
        click(screen, R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("song", text(screen, R.id.track_title));
        // The 500 ms tolerance allows for play time between the seek and the check.
        assertEquals(1000, audio().getPosition(), 500);
    }

    @Test
    public void footerPlayWithNoRowPickedPlaysTheFirstTrack() {
        Audio68785 screen = start();
        // With no row picked, play starts at index 0.
        click(screen, R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("First Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.playing_mark).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromFooterAndMenuReachTheServiceAndAreKeptAcrossRestarts() {
        Audio68785 screen = start();
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat button cycles one, all, off; each press shows its toast, sets the mode and
        // swaps the icon.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp };
        int[] colors = new int[3];
        for (int i = 0; i < 3; i++) {
            // No settle is needed: the mode reaches the service's playlist as soon as the click
            // returns.
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio().getPlaylist().repeatMode);
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            colors[i] = color(repeat);
        }
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Read while shuffle is on, to compare with the active tint below.
        int shuffleOn = color(screen.findViewById(R.id.indicator_shuffle));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        // Active modes take the play button's colour; inactive ones stand out less from the footer.
        int control = color(screen.findViewById(R.id.play));
        int footer = ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor();
        // Shuffle on and repeat all share the play button's tint.
        assertEquals(Arrays.asList(control, control), Arrays.asList(shuffleOn, colors[1]));
        for (int inactive : new int[] { color(screen.findViewById(R.id.indicator_shuffle)), colors[2] }) {
            // Each inactive tint must have a contrast ratio at least one point lower against the
            // footer than the active tint.
            assertTrue(ColorUtils.calculateContrast(inactive, footer)
                    < ColorUtils.calculateContrast(control, footer) - 1);
        }

        option(screen, R.id.shuffle_mode_on);
        option(screen, R.id.repeat_mode_all);
        Playlist playing = audio().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        // Next plays the screen's shuffled order and starts it over under repeat all.
        List<Integer> order = new ArrayList<>(playing.shuffledItems);
        List<Integer> played = new ArrayList<>();
        // One press more than there are items, so the last press wraps to the start.
        for (int i = 0; i <= order.size(); i++) {
            click(screen, R.id.next);
            played.add(audio().currentTrackIndex);
        }
        // With an order of [2, 0, 3, 1], the presses give [2, 0, 3, 1, 2].
        order.add(order.get(0));
        assertEquals(order, played);

        close();
        newProcess();
        screen = start();
        // After the restart, the modes come back from storage into the new service's playlist.
        Playlist restored = audio().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restored.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restored.repeatMode);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The restored modes also show as checked menu items.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        option(screen, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The reference taken earlier sees the change, so the menu option changes the service's
        // playlist in place.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, restored.repeatMode);
    }

    @Test
    public void sharesNowPlayingAndRowsInTheirFormsAndHasNoCurrentTrackToGoTo() throws Exception {
        // The items leave different tags empty; the share text lists only the non-empty artist,
        // album and date, separated by commas in brackets.
        savePlaylist(item(AudioItem.Source.ASSET, "track1.mp3", "First Tone", "", "", ""),
                item(AudioItem.Source.REMOTE, "http://127.0.0.1:8089/a.mp3", "Song A", "Ann", "Hits", "1999"),
                item(AudioItem.Source.REMOTE, "http://127.0.0.1:8089/b.mp3", "Song B", "", "Hits", ""),
                item(AudioItem.Source.REMOTE, "http://127.0.0.1:8089/c.mp3", "Song C", "Bo", "", "2001"));
        Audio68785 screen = start();
        option(screen, R.id.share);
        // With nothing played, the share text names only the app.
        assertEquals("Listening to MaareekMp3", sharedText());
        String[] texts = { "Listening to Song A (Ann, Hits, 1999) http://127.0.0.1:8089/a.mp3",
                "Listening to Song B (Hits) http://127.0.0.1:8089/b.mp3",
                "Listening to Song C (Bo, 2001) http://127.0.0.1:8089/c.mp3" };
        for (int i = 0; i < texts.length; i++) {
            // Rows 1 to 3 hold the remote items; row 0 is the asset.
            rowMenu(screen, i + 1, R.string.audio_context_menu_share);
            assertEquals(texts[i], sharedText());
        }

        row(screen, 0).performClick();
        services.settle();
        option(screen, R.id.share);
        // An asset is shared with its file name where a remote item has its URL.
        assertEquals("Listening to First Tone track1.mp3", sharedText());
        option(screen, R.id.stop);
        option(screen, R.id.share);
        // After stop, the share still names the last track.
        assertEquals("Listening to First Tone track1.mp3", sharedText());

        option(screen, R.id.goto_current_track);
        // Yet going to the current track reports none once playback has stopped.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the fetch the progress waits on; the rows the info dialog then shows. It is closed with OK. */
    private List<String> trackInfo() {
        // Runs the queued fetch; settle then delivers its result and shows the info dialog.
        background.runAll();
        services.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> rows = new ArrayList<>();
        // Rows are read in this fixed order and hidden rows are skipped, so the list holds only
        // the lines the dialog shows.
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView row = dialog.findViewById(id);
            if (row.getVisibility() == View.VISIBLE) {
                rows.add(row.getText().toString());
            }
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, Android on every show:
        // the closed dialog is dropped so that the next show prepares it again.
        Activity screen = screens.get(0).get();
        screen.removeDialog(shadowOf(screen).getLastShownDialogId());
        return rows;
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamStatusAndRemembersAFailedStatusPage() throws Exception {
        // Port 0 gives the server a free port. url builds addresses on that port, so the live
        // item's /7.html is this server's page.
        TestServer server = new TestServer(0).serve("/7.html", "text/html",
                "<html><body>12,1,30,100,9,128,Ann - Tune</body></html>");
        String remote = server.url("/remote.mp3");
        savePlaylist(item(AudioItem.Source.ASSET, "track1.mp3", "First Tone", "", "", ""),
                item(AudioItem.Source.REMOTE, remote, "Remote", "", "", ""),
                item(AudioItem.Source.LIVE_STREAM, server.url("/live"), "Local Radio", "", "", ""),
                item(AudioItem.Source.ASSET, "missing.mp3", "Missing", "", "", ""));
        // Every asset file descriptor maps to the key "asset", so any asset the retriever opens
        // gets these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Built the way TrackInfoLoaderTask passes a remote source, the URL plus an empty header
        // map, so the retriever finds these tags.
        DataSource far = DataSource.toDataSource(remote, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(far, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far Song");
        ShadowMediaMetadataRetriever.addMetadata(far, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(far, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        Audio68785 screen = start();
        rowMenu(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Getting track info…", ShadowView.innerText(progress.getWindow().getDecorView()));
        // Title and year from the tags; artist and album are empty and hidden; the description
        // comes last.
        assertEquals(List.of("Tone", "2020", "About First Tone"), trackInfo());
        rowMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals(List.of("Far Song", "Ann", "Hits", "About Remote"), trackInfo());
        rowMenu(screen, 3, R.string.audio_context_menu_track_info);
        // A missing asset cannot be read: no info dialog replaces the progress, and a toast
        // reports the failure.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());

        rowMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(List.of("Local Radio\n\nAnn - Tune", "Stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps", "About Local Radio"), trackInfo());
        // Cancelling the progress drops the fetch: no info dialog follows.
        rowMenu(screen, 2, R.string.audio_context_menu_track_info);
        progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        background.runAll();
        services.settle();
        // The same dialog object means nothing new was shown after the cancelled fetch ran.
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        // The status page fails once; from then on the dialog opens at once, without a fetch.
        server.close();
        rowMenu(screen, 2, R.string.audio_context_menu_track_info);
        // With the server closed, the fetch returns null and the dialog shows only the name and
        // the description.
        assertEquals(List.of("Local Radio", "About Local Radio"), trackInfo());
        rowMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertFalse(background.hasQueuedTasks());
        assertEquals(List.of("Local Radio", "About Local Radio"), trackInfo());
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings op for this package and uid; MODE_ALLOWED grants
        // it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Answers OK to the confirm dialog on screen, after checking its message. */
    private void confirm(int messageId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.settle();
    }

    /** The user grants the storage permission the screen asked for last; the system reports it. */
    private void grantStorage(Activity screen, int requestCode) {
        // The last request must be the expected one: this request code and only the storage
        // permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The extras mimic the system's answer and are delivered through the activity-result path
        // the framework uses for permission requests.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, answer);
        services.settle();
    }

    private Uri sound(int type) {
        // Null until the screen has set a sound of that type.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsAndStoragePermissionSteps() {
        // Write settings starts out denied, so picking a ringtone asks for it first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio68785 screen = start();
        rowMenu(screen, 0, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.ValraDex.MaareekMp3", settings.intent.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The settings screen returns cancelled, yet the op is now allowed; the flow goes on
        // because the screen checks the permission itself, not the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Nothing is set yet: the storage permission is still missing and has been requested with
        // code 1.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        grantStorage(screen, 1);
        assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));

        // Revoked, and with a rationale due, the storage request waits for the user's OK.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        rowMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request);
        grantStorage(screen, 2);
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions held, the alarm sound is set at once, with no dialog.
        rowMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutARadioAndWithoutStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio68785 screen = start();
        // Row 3 is the live stream.
        rowMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // The ringtone item shows while the device has phone service.
        assertTrue(rowMenu(screen, 0).contains("Set as ringtone"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Picks from the menu still open from the line before, now that the phone type is none.
        pick(R.string.audio_context_menu_ringtone);
        assertEquals("This device has no phone service, so a ringtone cannot be set.",
                ShadowToast.getTextOfLatestToast());
        // Reopened, the menu drops the ringtone item.
        assertFalse(rowMenu(screen, 0).contains("Set as ringtone"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Picks from the menu opened just before, with storage now removed.
        pick(R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: external storage is not available.",
                ShadowToast.getTextOfLatestToast());
        // None of the refused picks set a sound of any type.
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM }) {
            assertNull(sound(type));
        }
    }
}
