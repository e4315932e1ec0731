/*
 * Each test builds the list screen through an ActivityController, works it through row taps,
 * long-press menus and toolbar options, and calls services.settle after each action so that
 * started services and queued work finish before the assertions. setUp makes async tasks run on
 * the calling thread and gives every media source the same fixed length. It also builds a feed
 * whose second item points at a socket that accepts connections and never answers. The served feed
 * is one byte array that setFeed rewrites in place, so a later refresh reads the new items.
 * tearDown closes the stalled socket, finishes the downloader if a test started one, and then
 * closes the server.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The podcast list and its episode screen with the real AudioService, AudioCacheService, playlist
 * manager and FileDownloader, started and bound as the screens do it. The feed and the episodes
 * are served on 127.0.0.1:8089, where the shipped feed address points.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28932Test {
    /**
     * This is the prefix of the intent extra names that the tests read and write, FROM_URI and
     * ERROR_MESSAGE.
     */
    private static final String X = "com.ValraDex.MaareekMp3.extra.";
    private static final String HOST = "http://127.0.0.1:8089/";
    private static final String EP1 = HOST + "ep1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server is handed this fixed-size buffer and setFeed pads it with blanks, so every feed
     * must fit in 4096 bytes.
     */
    private final byte[] feed = new byte[4096];
    private TestServer server;
    /** Takes connections and never answers: a download that runs until it is cancelled. */
    private ServerSocket stalled;
    private String stalledUrl;
    /**
     * Services are fetched from here by class through audio() and cache(), and settle is called on
     * it after every action so their work is done before anything is checked.
     */
    private AppServices services;
    /**
     * This field is kept so that tests can drive the list's lifecycle, such as leaving the screen
     * and coming back to it.
     */
    private ActivityController<Podcast28932> listController;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is the starting state; one test switches it to removed to reach the
        // storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Executed async tasks run on the calling thread, so their results are already in place
        // when the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 120000 ms, which is why the episode screen shows 2:00 and a seek
        // bar maximum of 120000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        services = new AppServices();
        // Port 0 lets the system pick a free loopback port with a backlog of 5, and stalledUrl
        // names that port.
        stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        stalledUrl = "http://127.0.0.1:" + stalled.getLocalPort() + "/stalled.mp3";
        // The shipped episode is row 0, so these two feed items become rows 1 and 2.
        setFeed(item("First", EP1, "Tue, 02 Jan 2024 10:00:00 GMT"), item("Stalled", stalledUrl, ""));
        server = new TestServer(8089).serve("/podcast28932.xml", "application/rss+xml", feed)
                .serve("/ep1.mp3", "audio/mpeg", new byte[40000]);
        // The stalled download's worker is not waited for.
        services.waitFor = intent -> !stalledUrl.equals(intent.getStringExtra(X + "FROM_URI"));
    }

    @After
    public void tearDown() throws Exception {
        stalled.close();
        // get returns null when no action started the downloader, which the play-choice test
        // relies on.
        if (services.get(FileDownloader.class) != null) {
            AppServices.finish(services.get(FileDownloader.class));
        }
        server.close();
    }

    @Test
    public void listShowsTheShippedEpisodeAndTheFeedAndRefreshReadsTheFeedAgain() throws Exception {
        Podcast28932 list = list();
        // Row 0 is the shipped episode, followed by the feed items in feed order.
        assertEquals(Arrays.asList("Welcome Episode", "First", "Stalled"), rows(list));
        // The services' binders reached the screen: the player holds its playlist, the rows read the cache.
        assertSame(adapter(list).getItem(1), audio().getPlaylist().getItem(1));
        // Changing only the cache's status updates row 1's text once settle has delivered the
        // change.
        cache().setStatus(EP1, CacheItem.Status.PAUSED);
        services.settle();
        assertEquals("Paused", rowText(list, 1, R.id.status_text));

        // The new feed drops Stalled and puts Second before First, so the refresh must replace the
        // rows rather than add to them.
        setFeed(item("Second", HOST + "ep2.mp3", ""), item("First", EP1, ""));
        tap(list, R.id.refresh);
        // While the refresh runs, the item carries an action view, which is gone once settle lets
        // the refresh finish.
        assertNotNull(optionItem(list, R.id.refresh).getActionView());
        services.settle();
        assertEquals(Arrays.asList("Welcome Episode", "Second", "First"), rows(list));
        assertNull(optionItem(list, R.id.refresh).getActionView());
        // After the refresh, the playlist is saved in the app's private files under this name.
        assertTrue(app.getFileStreamPath("Podcast28932_playlist.json").exists());
    }

    @Test
    public void rowMenuStreamsFromTheSavedPositionThenPausesRewindsAndStops() throws Exception {
        Podcast28932 list = list();
        // A saved position of 30000 ms makes the row offer Rewind next to Stream before anything
        // plays.
        cache().setProgress(EP1, 30000);
        assertEquals(Arrays.asList("Stream", "Rewind"), rowMenu(list, 1));

        choose(list, menuOf(list, 1), "Stream");
        assertTrue(audio().isPlaying() && audio().isStreaming());
        // The delta of 100 ms allows for the player having moved on slightly since it started from
        // the saved position.
        assertEquals(30000, audio().getPosition(), 100);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), rowMenu(list, 1));
        assertEquals(Arrays.asList("Play"), rowMenu(list, 0));

        choose(list, menuOf(list, 1), "Pause");
        assertTrue(audio().isPaused());
        assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), rowMenu(list, 1));
        choose(list, menuOf(list, 1), "Rewind");
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache().getProgress(EP1));
        choose(list, menuOf(list, 1), "Stop");
        assertTrue(audio().isStopped());
        // After Stop, with the position back at 0, Rewind is gone and only Stream remains.
        assertEquals(Arrays.asList("Stream"), rowMenu(list, 1));
    }

    @Test
    public void theCacheFollowsThePlayerSoRowsResumeAndShowTheStatusAndTheEpisodeOffersStreamAfterStop()
            throws Exception {
        Podcast28932 list = list();
        cache().setProgress(EP1, 30000);
        choose(list, menuOf(list, 1), "Stream");
        assertEquals("Streaming", rowText(list, 1, R.id.status_text));
        audio().seekTo(50000);
        choose(list, menuOf(list, 1), "Pause");
        // Pausing writes the player's 50000 ms into the cache, and the next Stream starts from
        // that position.
        assertEquals(50000, cache().getProgress(EP1));
        choose(list, menuOf(list, 1), "Stream");
        assertEquals(50000, audio().getPosition(), 100);
        audio().seekTo(40000);
        // Stopping from the toolbar clears the row's status, and the 40000 ms position is still
        // used by the next Stream.
        option(list, R.id.stop);
        assertEquals("", rowText(list, 1, R.id.status_text));
        choose(list, menuOf(list, 1), "Stream");
        assertEquals(40000, audio().getPosition(), 100);

        // The episode screen's long-press menu drives the same player, and after Stop it offers
        // Stream again.
        Podcast28932_Episode screen = episode(list, 1).get();
        View buttons = screen.findViewById(R.id.buttons);
        choose(screen, menuOf(buttons), "Pause");
        assertEquals("Paused", text(screen, R.id.status_text));
        choose(screen, menuOf(buttons), "Stop");
        assertEquals("", text(screen, R.id.status_text));
        assertEquals(Arrays.asList("Stream"), contextMenu(buttons));
    }

    @Test
    public void leavingTheListWhileAnEarlierCacheCheckRunsLetsItFinish() throws Exception {
        Podcast28932 list = list();
        cache().setStatus(EP1, CacheItem.Status.PLAYING);
        List<Runnable> checks = new ArrayList<>();
        // From here on, async tasks are collected instead of run, so the test decides when each
        // cache check executes.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        // Leaving the screen and coming back queues more than one cache check.
        listController.pause().stop().restart().start().resume();
        services.settle();
        assertTrue(checks.size() > 1);
        // The first check stops EP1, which nothing plays, and is held there while the screen is left.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The first queued check is run while the list is paused and stopped. The null result and
        // the STOPPED status show that it completed its stop of EP1 even though the screen was
        // left meanwhile.
        assertNull(AppServices.runWhile(checks.get(0), map, () -> listController.pause().stop()));
        assertEquals(CacheItem.Status.STOPPED, map.getStatus(EP1));
    }

    @Test
    public void aPlayWaitingForAListThatDoesNotLoadEndsInAnErrorAndNothingPlaysWhenItLoadsLater() throws Exception {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ValraDex.MaareekMp3.broadcast.ERROR");
        // The default category is added so the filter matches an error intent that carries it; the
        // receiver collects each error's message.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
        // This playlist exists only in memory and no file holds it yet, so the play request below
        // has no list to load.
        Playlist saved = new Playlist.PlaylistExpander("Podcast28932/podcast_playlist_1", null).build();
        saved.items.addAll(Arrays.asList(new AudioItem(AudioItem.Source.REMOTE, HOST + "ep2.mp3", "Second", ""),
                new AudioItem(AudioItem.Source.REMOTE, EP1, "First", "")));
        // The request asks the list to play index 1, titled First.
        Podcast28932.createPlayPendingIntent(app, saved, 1, "First", 1).send();
        services.settle();
        assertEquals(Arrays.asList("Unable to load the playlist to play."), errors);
        assertEquals("No track", audio().getNowPlayingText());

        // Loading the file afterwards must not revive the request that already failed, so the
        // player stays stopped with no track.
        new Playlist.PlaylistFile(saved).write(app, "Podcast28932_playlist.json");
        app.startService(Podcast28932_PlaylistManager.createLoadIntent(app, "Podcast28932_playlist.json"));
        services.settle();
        assertTrue(audio().isStopped());
        assertEquals("No track", audio().getNowPlayingText());
    }

    @Test
    public void rowMenuDeletesTheDownloadedFileAndCancelsARunningDownload() throws Exception {
        Podcast28932 list = list();
        // download starts the cache service on the URL and then settles, so the copy exists when
        // it returns.
        download(EP1);
        String path = cache().getLocalPath(EP1);
        assertTrue(new File(path).exists());
        // A downloaded episode offers Play and Delete download instead of Stream.
        assertEquals(Arrays.asList("Play", "Delete download"), rowMenu(list, 1));

        choose(list, menuOf(list, 1), "Delete download");
        assertFalse(new File(path).exists());
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Stream"), rowMenu(list, 1));

        download(stalledUrl);
        // The stalled download never completes, so the loop polls up to 500 times, 10 ms apart
        // (about five seconds), until row 2 shows Downloading.
        for (int i = 0; i < 500 && !"Downloading".equals(rowText(list, 2, R.id.status_text)); i++) {
            Thread.sleep(10);
            services.settle();
        }
        // While a download runs, the row offers only Cancel download.
        assertEquals(Arrays.asList("Cancel download"), rowMenu(list, 2));
        choose(list, menuOf(list, 2), "Cancel download");
        assertEquals("Cancelled", rowText(list, 2, R.id.status_text));
    }

    @Test
    public void listOptionsGoToTheCurrentTrackSetRepeatStopAndOpenPreferences() throws Exception {
        Podcast28932 list = list();
        // Nothing plays yet, so the item that goes to the current track is hidden.
        assertFalse(optionItem(list, R.id.goto_current_track).isVisible());
        choose(list, menuOf(list, 0), "Play");
        assertTrue(audio().isPlaying());
        // The menu is prepared again when the screen comes back, e.g. from the episode screen.
        listController.pause().stop().restart().start().resume();
        services.settle();
        assertTrue(optionItem(list, R.id.goto_current_track).isVisible());

        option(list, R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28932_Episode.class.getName(), episode.getComponent().getClassName());
        // Row 0 is track 0, which is passed to the episode screen as TRACK_INDEX.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
        // The chosen repeat mode is saved both in the player and in the shared preferences under
        // REPEAT_MODE.
        option(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getSavedRepeatMode());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.ValraDex.MaareekMp3.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // The repeat indicator steps on from the mode set: all tracks, off, one track.
        View repeat = new View(list);
        // A detached view with the indicator's id is handed to onClick. Starting from ONE_TRACK,
        // three clicks pass through ALL_TRACKS and OFF and return to ONE_TRACK.
        repeat.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            list.onClick(repeat);
            assertEquals(mode, audio().getSavedRepeatMode());
        }
        option(list, R.id.stop);
        assertTrue(audio().isStopped());
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithTitlePositionDateDescriptionDurationAndStatus() throws Exception {
        Podcast28932 list = list();
        cache().setStatus(EP1, CacheItem.Status.PAUSED);
        Podcast28932_Episode screen = episode(list, 1).get();
        assertEquals("First", text(screen, R.id.title_text));
        // The track text counts from 1 across all three rows, so row 1 shows 2 of 3.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("Jan 2, 2024", text(screen, R.id.date_text));
        assertEquals("About First", text(screen, R.id.description_text));
        // 2:00 and 120000 both come from the media length set in setUp.
        assertEquals("2:00", text(screen, R.id.time_total));
        assertEquals(120000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("Paused", text(screen, R.id.status_text));
    }

    @Test
    public void episodeStreamsPausesSeeksAndTheNextPlayResumesWhereItWasLeft() throws Exception {
        Podcast28932 list = list();
        ActivityController<Podcast28932_Episode> first = episode(list, 1);
        Podcast28932_Episode screen = first.get();
        screen.findViewById(R.id.play).performClick();
        services.settle();
        assertTrue(audio().isPlaying() && audio().isStreaming());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        services.settle();
        assertTrue(audio().isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));
        assertEquals(CacheItem.Status.PAUSED, cache().getStatus(EP1));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true acts as the user dragging the bar to
        // 45000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        services.settle();
        assertEquals(45000, audio().getPosition());
        assertEquals("0:45", text(screen, R.id.time_current));
        option(screen, R.id.stop);
        services.settle();
        assertTrue(audio().isStopped());
        // The first screen is destroyed so that the second one builds its state afresh from the
        // player and the cache.
        first.pause().stop().destroy();

        screen = episode(list, 1).get();
        // The new screen's bar starts at the position kept after Stop, and Play resumes from that
        // position.
        assertEquals(45000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        screen.findViewById(R.id.play).performClick();
        services.settle();
        assertTrue(audio().isPlaying());
        assertEquals(45000, audio().getPosition(), 100);
    }

    @Test
    public void episodeLongPressMenuAndOptionsFollowThePlayer() throws Exception {
        Podcast28932 list = list();
        Podcast28932_Episode screen = episode(list, 1).get();
        View buttons = screen.findViewById(R.id.buttons);
        // Before anything plays, the long-press menu offers only Stream for this episode.
        assertEquals(Arrays.asList("Stream"), contextMenu(buttons));
        choose(screen, menuOf(buttons), "Stream");
        assertTrue(audio().isStreaming());
        assertTrue(contextMenu(buttons).containsAll(Arrays.asList("Pause", "Stop")));
        choose(screen, menuOf(buttons), "Pause");
        assertTrue(audio().isPaused());
        assertFalse(contextMenu(buttons).contains("Pause"));

        // Another episode's screen offers to go to the one the player is on.
        screen = episode(list, 0).get();
        assertEquals(Arrays.asList("Play"), contextMenu(screen.findViewById(R.id.buttons)));
        // On another episode's screen, the option that goes to the current track switches this
        // same screen to it, as the title then shows.
        assertTrue(optionItem(screen, R.id.goto_current_track).isVisible());
        option(screen, R.id.goto_current_track);
        assertEquals("First", text(screen, R.id.title_text));
        audio().seekTo(20000);
        option(screen, R.id.rewind);
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache().getProgress(EP1));
        option(screen, R.id.stop);
        assertTrue(audio().isStopped());
        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeShowsTheErrorOfADeleteThatFails() throws Exception {
        Podcast28932 list = list();
        download(EP1);
        File copy = new File(cache().getLocalPath(EP1));
        // A folder that is not empty cannot be deleted.
        assertTrue(copy.delete() && copy.mkdir() && new File(copy, "keep").createNewFile());
        Podcast28932_Episode screen = episode(list, 1).get();
        assertEquals("Downloaded", text(screen, R.id.status_text));
        choose(screen, menuOf(screen.findViewById(R.id.buttons)), "Delete download");
        // The failed delete's message, which includes the folder's path, replaces the status text.
        assertEquals("Error: Unable to delete file " + copy, text(screen, R.id.status_text));
    }

    @Test
    public void playModeDownloadFromPreferencesDownloadsFirstWithProgressThenPlaysTheCopy() throws Exception {
        Podcast28932 list = list();
        ActivityController<Podcast28932_Episode> controller = episode(list, 1);
        // The episode screen is paused and stopped while the preferences screen sets the play
        // mode, then resumed so that it takes up DOWNLOAD.
        controller.pause().stop();
        Activity preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) ((PodcastPreferences) preferences).getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        mode.setValue("DOWNLOAD");
        controller.start().resume();
        services.settle();

        Podcast28932_Episode screen = controller.get();
        List<String> shown = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        screen.findViewById(R.id.play).performClick();
        services.settle();
        assertTrue(audio().isStopped());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Queued", "Downloading", "Downloaded")));
        // The served episode's 40000 bytes show as 40.00 kB. The progress bar's maximum is the
        // same byte count, and the bar is hidden once the download is done.
        assertTrue(shown.toString(), shown.contains("Downloading 40.00 kB of 40.00 kB"));
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        assertEquals(40000, progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(cache().isCached(EP1));

        // With the copy cached, the second Play plays it from the cache instead of downloading
        // again.
        screen.findViewById(R.id.play).performClick();
        services.settle();
        assertTrue(audio().isPlaying() && audio().isPlayingFromCache());
    }

    @Test
    public void playChoiceTakesTheLocalOrCachedCopyBeforeThePlayMode() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the list reads DOWNLOAD as soon as it starts.
        preferences.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast28932 list = list();
        // The shipped episode plays at once in spite of DOWNLOAD, and no downloader is created for
        // it.
        episode(list, 0).get().findViewById(R.id.play).performClick();
        services.settle();
        assertTrue(audio().isPlaying());
        assertEquals("Welcome Episode", audio().getNowPlayingText());
        assertNull(services.get(FileDownloader.class));

        // With storage removed, the DOWNLOAD mode cannot proceed for EP1, so a toast explains why
        // and no downloader starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Podcast28932_Episode screen = episode(list, 1).get();
        screen.findViewById(R.id.play).performClick();
        services.settle();
        assertEquals("External storage is not available.", ShadowToast.getTextOfLatestToast());
        assertNull(services.get(FileDownloader.class));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download(EP1);
        // Even with STREAM chosen, the cached copy is the one that plays.
        preferences.edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        episode(list, 1).get().findViewById(R.id.play).performClick();
        services.settle();
        assertTrue(audio().isPlaying() && audio().isPlayingFromCache());
    }

    private AudioService audio() {
        return services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    private static String item(String title, String url, String date) {
        return "<item><title>" + title + "</title><description>About " + title + "</description><pubDate>" + date
                + "</pubDate><itunes:duration>2:00</itunes:duration><enclosure url=\"" + url
                + "\" type=\"audio/mpeg\"/></item>";
    }

    /** The server keeps the array, so rewriting it (padded with blanks) changes the feed it serves. */
    private void setFeed(String... items) {
        byte[] xml = ("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Podcast One</title>" + String.join("", items) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Blanks fill the array past the end of the document, so nothing of a longer earlier feed
        // remains. XML longer than 4096 bytes makes arraycopy throw.
        Arrays.fill(feed, (byte) ' ');
        System.arraycopy(xml, 0, feed, 0, xml.length);
    }

    private void download(String url) throws Exception {
        app.startService(new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(X + "FROM_URI", url));
        services.settle();
    }

    private Podcast28932 list() throws Exception {
        // setup takes the screen through its lifecycle to resumed, and settle then runs the work
        // the screen started.
        listController = Robolectric.buildActivity(Podcast28932.class).setup();
        services.settle();
        return listController.get();
    }

    /** Taps the row and starts the screen the list asked for. */
    private ActivityController<Podcast28932_Episode> episode(Podcast28932 list, int position) throws Exception {
        row(list, position).performClick();
        // The started intent is checked to target the episode screen and is then used to build it,
        // so the screen gets the extras the list chose.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28932_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast28932_Episode> controller = Robolectric.buildActivity(Podcast28932_Episode.class, intent).setup();
        services.settle();
        return controller;
    }

    private static EpisodeAdapter adapter(Podcast28932 list) {
        return (EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    private static List<String> rows(Podcast28932 list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(list).getItemCount(); i++) {
            titles.add(rowText(list, i, R.id.title_text));
        }
        return titles;
    }

    private static View row(Podcast28932 list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would fail here with a NullPointerException.
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Podcast28932 list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The context menu a long press on the view opens. */
    private static ContextMenuBuilder menuOf(View view) {
        // createContextMenu fills the builder as a long press would, so the items reflect the
        // view's current state.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static List<String> contextMenu(View view) {
        return titles(menuOf(view));
    }

    private static List<String> rowMenu(Podcast28932 list, int position) {
        return contextMenu(row(list, position));
    }

    private static ContextMenuBuilder menuOf(Podcast28932 list, int position) {
        return menuOf(row(list, position));
    }

    /**
     * The item is matched by title and passed to the activity's context-item handler, then
     * settled; a missing title fails and lists the titles that were offered.
     */
    private void choose(Activity activity, Menu menu, String title) throws Exception {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onContextItemSelected(menu.getItem(i));
                services.settle();
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    private static MenuItem optionItem(Activity activity, int id) {
        // The main looper is idled first, so any pending preparation of the menu has run before
        // the item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Selects an options item as a tap on it does, and runs what it started. */
    private void option(Activity activity, int id) throws Exception {
        // performIdentifierAction runs the item's action as a tap would, and settle then finishes
        // the work it started.
        tap(activity, id);
        services.settle();
    }

    private static void tap(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }
}
