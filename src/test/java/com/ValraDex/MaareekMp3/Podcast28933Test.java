/*
 * Drives the podcast list screen and its episode screen under Robolectric against a local HTTP
 * server that serves the feed and two episode files. Each test checks what the screens show, what
 * their row and options menus offer and do, and how playback, caching and downloads respond. Tests
 * build screens through list() and openEpisode() and call services.settle(), directly or through
 * pick and choose, after each action, so the service work a click started is finished before the
 * asserts. The fields carry state between helper calls within one test: longPress must run before
 * pick, and openEpisode tears down the previous episode screen before building the next one.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the second podcast list and its episode screen, driven through the screens with the
 * real services started and bound as the screens start and bind them, and the feed and episodes
 * served on this machine at the shipped address; then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28933Test {
    /**
     * Every feed and episode URL points here, and serveFeed binds TestServer to port 8089, so
     * these URLs reach that server.
     */
    private static final String HOST = "http://127.0.0.1:8089";
    private static final String EP1 = HOST + "/ep1.mp3";
    private static final String EP2 = HOST + "/ep2.mp3";
    /**
     * The two feed items come after any extra item, so with no extra item the list reads Welcome
     * Episode, Ep 2, Ep 1, and row 1 is EP2 and row 2 is EP1. Ep 2 carries a description, a date,
     * a duration and an enclosure, while Ep 1 carries only a title and an enclosure.
     */
    private static final String EPISODES = "<item><title>Ep 2</title><description>Second</description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:00</itunes:duration>"
            + "<enclosure url=\"" + EP2 + "\"/></item>"
            + "<item><title>Ep 1</title><enclosure url=\"" + EP1 + "\"/></item>";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    /**
     * The list view of the dialog that longPress last opened. pick and the cancel step click its
     * items, so it is only meaningful after a longPress in the same test.
     */
    private ListView contextMenu;
    /**
     * The controller of the episode screen opened last, kept so that tests can drive its lifecycle
     * and so that openEpisode can destroy it before opening another.
     */
    private ActivityController<Podcast28933_Episode> episodeScreen;
    /**
     * Recreated for every test. audio() and cache() reach the running service instances through
     * it, and settle() runs their pending work.
     */
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run on the calling thread as soon as they are executed, so their
        // results are in place once settle returns. One test swaps this executor out to queue the
        // tasks instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports 60_000 ms. This is why the seek bar max is 60_000 and why the
        // total time shows 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        services = new AppServices();
        // An empty extra item serves just the two feed episodes.
        serveFeed("");
    }

    @After
    public void tearDown() {
        // The first test closes the server itself and sets the field to null, so this check avoids
        // a second close.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void listShowsTheArrayAndFeedEpisodesAndRefreshReadsTheFeedAgain() throws Exception {
        // The bundled Welcome Episode always comes first, followed by the feed items in feed
        // order.
        Podcast28933 list = list();
        assertEquals(Arrays.asList("Welcome Episode", "Ep 2", "Ep 1"), titles(list));
        // Both connections got their binders: the service plays this list, the cache uses the shared file.
        assertEquals(3, audio().getPlaylist().size());
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));

        // Ep 3 is served ahead of the two episodes, so a successful reload puts it second in the
        // list.
        serveFeed("<item><title>Ep 3</title><enclosure url=\"" + HOST + "/ep3.mp3\"/></item>");
        Menu menu = options(list);
        menu.performIdentifierAction(R.id.refresh, 0);
        // While the reload is pending, the refresh item carries an action view. The view is gone
        // once settle has finished the reload, which the assert below checks.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        services.settle();
        assertEquals(Arrays.asList("Welcome Episode", "Ep 3", "Ep 2", "Ep 1"), titles(list));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(4, audio().getPlaylist().size());

        // The next start shows the saved list without reading the feed.
        server.close();
        // Setting the field to null keeps tearDown from closing this server again.
        server = null;
        assertEquals(Arrays.asList("Welcome Episode", "Ep 3", "Ep 2", "Ep 1"), titles(list()));
    }

    @Test
    public void leavingTheListWhileAnEarlierCacheCheckRunsLetsItFinish() throws Exception {
        ActivityController<Podcast28933> controller = Robolectric.buildActivity(Podcast28933.class).setup();
        services.settle();
        // Marks EP2 as playing although the player has nothing loaded, so the next check has
        // something to stop.
        cache().setStatus(EP2, CacheItem.Status.PLAYING);
        List<Runnable> checks = new ArrayList<>();
        // From here on, each task is queued in checks instead of running at once, which lets the
        // test choose when a check runs.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        // Leaving and returning to the screen starts another check, which is why at least two are
        // expected to be queued.
        controller.pause().stop().restart().start().resume();
        services.settle();
        assertTrue(checks.size() > 1);
        // The first check stops EP2, which nothing plays, and is held there while the screen is left.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The first queued check runs while the screen is paused, stopped and destroyed around it.
        // It must still complete and leave EP2 STOPPED.
        assertNull(AppServices.runWhile(checks.get(0), map, () -> controller.pause().stop().destroy()));
        assertEquals(CacheItem.Status.STOPPED, map.getStatus(EP2));
    }

    @Test
    public void tappingARowOpensItsEpisodeWhichShowsTheEpisode() {
        Podcast28933 list = list();
        // A saved position of 15 s and a PAUSED status for EP2 must show on the episode screen as
        // 0:15, as seek bar progress 15_000 and as Paused.
        cache().setProgress(EP2, 15_000);
        cache().setStatus(EP2, CacheItem.Status.PAUSED);
        Podcast28933_Episode episode = openEpisode(list, 1);
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertTrue((episode.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Ep 2", text(episode, R.id.title_text));
        // The track text is position 1 plus one, out of the three list items.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2024"));
        assertEquals("Second", text(episode, R.id.description_text));
        assertEquals("1:00", text(episode, R.id.time_total));
        assertEquals("0:15", text(episode, R.id.time_current));
        assertEquals(15_000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("Paused", text(episode, R.id.status_text));

        // Row 0 is the bundled episode, which has no date, so its date view is hidden.
        episode = openEpisode(list, 0);
        assertEquals("Welcome Episode", text(episode, R.id.title_text));
        assertEquals("The episode that comes with the app.", text(episode, R.id.description_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
    }

    @Test
    public void rowMenuStreamsWithResumePausesRewindsAndStops() {
        Podcast28933 list = list();
        // Saved positions: 30 s for EP2 and 5 s for EP1.
        cache().setProgress(EP2, 30_000);
        cache().setProgress(EP1, 5_000);
        // With nothing playing, the remote row offers only Stream and Rewind.
        assertEquals(Arrays.asList("Stream", "Rewind"), longPress(row(list, 1)));
        pick("Stream");
        assertTrue(audio().isStreaming() && audio().isPlaying());
        assertEquals(EP2, audio().getCurrentItem().url);
        // Streaming resumes at the saved 30 s. The integer division drops milliseconds, so a
        // position of 30_000 to 30_999 passes.
        assertEquals(30, audio().getPosition() / 1000);

        // The row menu follows the player state: Pause while the row plays, Stream again once it
        // is paused.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), longPress(row(list, 1)));
        pick("Pause");
        assertTrue(audio().isPaused());
        assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), longPress(row(list, 1)));
        // Rewind on the playing row resets both the player position and the saved progress.
        pick("Rewind");
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache().getProgress(EP2));
        longPress(row(list, 1));
        pick("Stop");
        assertTrue(audio().isStopped());

        // Another row only has its saved position reset.
        longPress(row(list, 2));
        pick("Rewind");
        assertEquals(0, cache().getProgress(EP1));
        // The bundled row offers Play rather than Stream, and it plays the asset name instead of a
        // URL.
        assertEquals(Arrays.asList("Play"), longPress(row(list, 0)));
        pick("Play");
        assertEquals("episode1.mp3", audio().getCurrentItem().url);
        assertTrue(audio().isPlaying() && !audio().isStreaming());
        // Only the first two entries are checked.
        assertEquals(Arrays.asList("Pause", "Stop"), longPress(row(list, 0)).subList(0, 2));
    }

    @Test
    public void rowMenuDeletesACachedFileAndCancelsADownload() throws Exception {
        // The latch holds the slow response half sent until the finally block releases it. This
        // keeps the download in DOWNLOADING long enough to cancel.
        CountDownLatch hold = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build slowUrl.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The response declares 8192 bytes but sends only 4096 before it waits on the latch.
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                hold.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (Exception ignored) {
                // The download was cancelled.
            }
        });
        slow.start();
        String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        // The slow download's worker is not waited for.
        services.waitFor = intent -> !slowUrl.equals(intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI"));
        // The slow item is served first, so the rows are Welcome, Slow, Ep 2, Ep 1: row 1 is the
        // slow episode and row 3 is EP1.
        serveFeed("<item><title>Slow</title><enclosure url=\"" + slowUrl + "\"/></item>");
        try {
            Podcast28933 list = list();
            cache().download(EP1, false);
            services.settle();
            String path = cache().getLocalPath(EP1);
            // The completed download of EP1 left a file at the cache's local path.
            assertTrue(new File(path).exists());
            // Once a row is cached, its menu offers Play and Delete download.
            assertEquals(Arrays.asList("Play", "Delete download"), longPress(row(list, 3)));
            pick("Delete download");
            assertFalse(new File(path).exists());
            assertFalse(cache().isCached(EP1));
            assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());

            cache().download(slowUrl, false);
            // The download runs on a worker that settle does not wait for, so await polls until
            // its status changes.
            await(() -> cache().getStatus(slowUrl) == CacheItem.Status.DOWNLOADING);
            assertEquals("Downloading", ((TextView) row(list, 1).findViewById(R.id.status_text)).getText().toString());
            assertEquals(Arrays.asList("Cancel download"), longPress(row(list, 1)));
            // The only menu entry is Cancel download, so it is clicked directly at position 0, and
            // await then polls for the result.
            contextMenu.performItemClick(null, 0, 0);
            await(() -> cache().getStatus(slowUrl) == CacheItem.Status.CANCELLED);
            assertEquals("Cancelled", ((TextView) row(list, 1).findViewById(R.id.status_text)).getText().toString());
        } finally {
            // Releasing the latch and stopping the server in finally means a failed assert never
            // leaves the handler blocked.
            hold.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void optionsGoToTheCurrentTrackRepeatStopAndOpenPreferences() {
        Podcast28933 list = list();
        // Go to current track stays hidden while nothing plays.
        assertFalse(options(list).findItem(R.id.goto_current_track).isVisible());
        longPress(row(list, 2));
        pick("Stream");
        assertTrue(options(list).findItem(R.id.goto_current_track).isVisible());
        choose(list, R.id.goto_current_track);
        Intent shown = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28933_Episode.class.getName(), shown.getComponent().getClassName());
        // The started episode screen is given the index of the row being streamed.
        assertEquals(2, shown.getIntExtra("TRACK_INDEX", -1));

        choose(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getSavedRepeatMode());
        // The repeat mode is saved as its enum name under REPEAT_MODE in the named shared
        // preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.ValraDex.MaareekMp3.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        // The repeat indicator steps on from the mode set: off, one track, all tracks.
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF,
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
            list.onClick(repeat);
            assertEquals(mode, audio().getSavedRepeatMode());
        }
        choose(list, R.id.stop);
        assertTrue(audio().isStopped());
        choose(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodePlaysAnAssetStreamsARemoteEpisodeAndPlaysACachedOne() {
        Podcast28933 list = list();
        Podcast28933_Episode episode = openEpisode(list, 0);
        // The status reads Playing right after the click, before settle has run the service work.
        episode.findViewById(R.id.play).performClick();
        assertEquals("Playing", text(episode, R.id.status_text));
        services.settle();
        assertEquals("episode1.mp3", audio().getCurrentItem().url);
        assertTrue(audio().isPlaying() && !audio().isStreaming() && !audio().isPlayingFromCache());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        // A remote episode that is not cached shows Streaming.
        assertEquals("Streaming", text(episode, R.id.status_text));
        services.settle();
        assertEquals(EP2, audio().getCurrentItem().url);
        assertTrue(audio().isPlaying() && audio().isStreaming());

        // EP1 is downloaded first, so that playing it comes from the cache rather than a stream.
        cache().download(EP1, false);
        services.settle();
        episode = openEpisode(list, 2);
        episode.findViewById(R.id.play).performClick();
        services.settle();
        assertEquals(EP1, audio().getCurrentItem().url);
        assertTrue(audio().isPlaying() && audio().isPlayingFromCache());
    }

    @Test
    public void downloadFirstFromThePreferencesMakesTheNextPlayDownloadWithItsProgress() {
        Podcast28933 list = list();
        Podcast28933_Episode episode = openEpisode(list, 1);
        choose(episode, R.id.preferences);
        Intent preferences = shadowOf(episode).getNextStartedActivity();
        // The episode screen is paused and stopped while the preferences screen is in front, as it
        // would be when opened from the menu.
        episodeScreen.pause().stop();
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayMode.DOWNLOAD.name());
        // The episode screen comes back after the change, so the next play uses the DOWNLOAD mode.
        episodeScreen.restart().resume();
        services.settle();

        // The status text changes several times during one settle, so every value it takes is
        // recorded; afterwards only the last one would still be visible.
        List<String> statuses = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                statuses.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        episode.findViewById(R.id.play).performClick();
        services.settle();
        assertFalse(audio().isPlaying());
        // EP2 is served as 8192 bytes, so the full-progress text must appear among the recorded
        // values.
        assertTrue(statuses.toString(), statuses.contains(FormatUtils.formatDownloadProgress(app, 8192, 8192,
                app.getString(R.string.downloading_x_of_y_bytesize))));
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(8192, progress.getMax());
        assertEquals(8192, progress.getProgress());
        // When the download is done, the progress bar is hidden but keeps its final max and
        // progress.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(cache().isCached(EP2));

        // The second play finds EP2 in the cache and plays the file instead of downloading it
        // again.
        episode.findViewById(R.id.play).performClick();
        services.settle();
        assertTrue(audio().isPlaying() && audio().isPlayingFromCache());
    }

    @Test
    public void episodePausesAndKeepsTheSeekPositionForResume() {
        Podcast28933 list = list();
        Podcast28933_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        services.settle();
        episode.findViewById(R.id.pause).performClick();
        services.settle();
        assertTrue(audio().isPaused());
        assertEquals(CacheItem.Status.PAUSED, cache().getStatus(EP2));
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // The seek bar max equals the 60_000 ms media length.
        assertEquals(60_000, bar.getMax());
        // fromUser true makes the call act as a drag by the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20_000, true);
        services.settle();
        assertEquals(20_000, audio().getPosition());
        assertEquals(20_000, cache().getProgress(EP2));
        assertEquals("0:20", text(episode, R.id.time_current));

        // After another episode has played, the screen shows the kept position and resumes there.
        longPress(row(list, 0));
        pick("Play");
        episode = openEpisode(list, 1);
        assertEquals("0:20", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        services.settle();
        assertEquals(20, audio().getPosition() / 1000);
    }

    @Test
    public void episodeMenusStreamPauseRewindStopAndGoToTheCurrentTrack() {
        // DOWNLOAD is set as the default play mode, so a long press on play is still expected to
        // offer streaming.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast28933 list = list();
        Podcast28933_Episode episode = openEpisode(list, 1);
        assertEquals(Arrays.asList("Stream"), longPress(episode.findViewById(R.id.play)));
        pick("Stream");
        assertTrue(audio().isPlaying() && audio().isStreaming());
        // A long press on the button container opens the player menu; only its first two entries
        // are checked.
        assertEquals(Arrays.asList("Pause", "Stop"), longPress(episode.findViewById(R.id.buttons)).subList(0, 2));
        pick("Pause");
        assertTrue(audio().isPaused());
        SeekBar bar = episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20_000, true);
        choose(episode, R.id.rewind);
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache().getProgress(EP2));

        // Shown another episode of the list, the screen can go back to the one playing.
        assertFalse(options(episode).findItem(R.id.goto_current_track).isVisible());
        row(list, 2).performClick();
        // The tap's intent goes to the existing screen through newIntent instead of building a new
        // one.
        episodeScreen.newIntent(shadowOf(list).getNextStartedActivity());
        assertEquals("Ep 1", text(episode, R.id.title_text));
        assertTrue(options(episode).findItem(R.id.goto_current_track).isVisible());
        // Going to the current track brings the screen back to Ep 2.
        choose(episode, R.id.goto_current_track);
        assertEquals("Ep 2", text(episode, R.id.title_text));
        choose(episode, R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void playChoiceTakesLocalItemsFirstAndDownloadsOnlyToStorage() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast28933 list = list();
        // The bundled episode plays at once even in DOWNLOAD mode, because it is local.
        Podcast28933_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        services.settle();
        assertEquals("episode1.mp3", audio().getCurrentItem().url);
        assertTrue(audio().isPlaying());

        // A drag on an episode the player is not on only keeps the position.
        episode = openEpisode(list, 1);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Ep 2 is not what the player is on, so the drag only stores the position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20_000, true);
        assertEquals("episode1.mp3", audio().getCurrentItem().url);
        // The player has not moved to the dragged position.
        assertTrue(audio().getPosition() < 20_000);
        assertEquals(20_000, cache().getProgress(EP2));

        // Storage is unmounted before play in DOWNLOAD mode, so the download cannot start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        services.settle();
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // The failed attempt leaves EP2 with no status and leaves the player on the bundled
        // episode.
        assertEquals(CacheItem.Status.NONE, cache().getStatus(EP2));
        assertEquals("episode1.mp3", audio().getCurrentItem().url);
    }

    /** Runs the started services and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep fail the test after roughly five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out");
            }
            Thread.sleep(10);
            services.settle();
        }
    }

    private Podcast28933 list() {
        // setup runs the screen through create, start and resume, and settle then lets it bind the
        // services and load its rows.
        Podcast28933 list = Robolectric.buildActivity(Podcast28933.class).setup().get();
        services.settle();
        return list;
    }

    /** Taps the row and opens the screen the tap starts. */
    private Podcast28933_Episode openEpisode(Podcast28933 list, int position) {
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28933_Episode.class.getName(), intent.getComponent().getClassName());
        // Only one episode screen is alive at a time, so the previous one is taken through its
        // full teardown first.
        if (episodeScreen != null) {
            episodeScreen.pause().stop().destroy();
        }
        episodeScreen = Robolectric.buildActivity(Podcast28933_Episode.class, intent).setup();
        services.settle();
        return episodeScreen.get();
    }

    private static View row(Podcast28933 list, int position) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // needs a position that is on screen.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Podcast28933 list) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Titles are read from the adapter, not from the views, so rows that are not laid out
            // are counted too.
            titles.add(((EpisodeAdapter) rows.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    /** Long-presses the view and gives the titles of the context menu it opens. */
    private List<String> longPress(View view) {
        view.performLongClick();
        // Idling the main looper lets the dialog be shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is expected to show as an AlertDialog; its list view is kept for pick.
        contextMenu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < contextMenu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) contextMenu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks an item of the context menu last opened. */
    private void pick(String title) {
        for (int i = 0; i < contextMenu.getAdapter().getCount(); i++) {
            if (((MenuItem) contextMenu.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // After the click, settle runs the service work that the menu item started.
                contextMenu.performItemClick(null, i, i);
                services.settle();
                return;
            }
        }
        // Fails when no entry in the last opened menu has this title.
        fail("no " + title);
    }

    /** The options menu as it is when opened. */
    private static Menu options(Activity activity) {
        ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is read from the screen's toolbar.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(Activity activity, int id) {
        // Invokes the item by its id, as a tap would, and settle then finishes its effects.
        options(activity).performIdentifierAction(id, 0);
        services.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        return services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    /** Serves the feed with an extra item before the two episodes. */
    private void serveFeed(String extraItem) throws Exception {
        // The previous server is closed first, so the fixed port is free to bind again.
        if (server != null) {
            server.close();
        }
        // Episode files of 4096 and 8192 bytes are served; the download tests rely on the
        // 8192-byte size of EP2.
        server = new TestServer(8089).serve("/podcast28933.xml", "application/rss+xml",
                "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                        + "<channel><title>Two</title>" + extraItem + EPISODES + "</channel></rss>")
                .serve("/ep1.mp3", "audio/mpeg", new byte[4096]).serve("/ep2.mp3", "audio/mpeg", new byte[8192]);
    }
}
