/*
 * Drives AudioService under Robolectric through the same intents and binder the screens use. setUp
 * hooks ShadowMediaPlayer so that every player the service creates is recorded in players, and
 * registers a local receiver that records every broadcast the service sends. Each test binds to
 * get the service, hands it a playlist and sends commands through start(), which also drains the
 * main looper so posted work has run before the assertions. The recorded lists, preparationDelay
 * and startId are instance fields, so every test starts with them empty or at zero.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes that the helpers join with a name, as ACTION + "PLAY", to form the service's
     * action, extra and broadcast strings; PREFIX is the playlist manager prefix a deferred PLAY
     * names.
     */
    private static final String ACTION = "com.ValraDex.MaareekMp3.audio.action.";
    private static final String EXTRA = "com.ValraDex.MaareekMp3.extra.";
    private static final String BROADCAST = "com.ValraDex.MaareekMp3.broadcast.";
    private static final String PREFIX = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.";

    /**
     * Holds broadcasts in arrival order; received() filters them by name, and tests clear the list
     * to look only at what follows.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds shadows in creation order, so its size counts how many players the service built and
     * lastPlayer() is the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Preparation delay of every data source; -1 never prepares. */
    private int preparationDelay = 0;
    private Context context;
    private LocalBroadcastManager broadcastManager;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before every startCommand so each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The lambda reads preparationDelay on each call, so a test that changes the field changes
        // only data sources set after that; every source reports a 3000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, preparationDelay));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction(BROADCAST + name);
        }
        // Every category of an intent must be in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent(ACTION + "START", null, context, AudioService.class);
        // The service is only created here; each test binds and starts it itself.
        controller = Robolectric.buildService(AudioService.class, start).create();
    }

    /** Binds as the screens do and returns the service from the binder. */
    private AudioService bind(Intent intent) {
        // Calls onBind directly instead of binding through the context, then takes the service out
        // of the returned binder.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(intent);
        return (AudioService) binder.serviceReference.get();
    }

    private void start(Intent intent) {
        // Flags are 0; idle() then runs what the command posted, so broadcasts and state are
        // current when the caller asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        // Runs only tasks that are due now; delayed tasks need idleFor, which also advances the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, context, AudioService.class);
    }

    private Intent play(int index) {
        return action("PLAY").putExtra(EXTRA + "TRACK_INDEX", index);
    }

    private static Playlist playlist(String id, AudioItem... items) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.items.addAll(Arrays.asList(items));
        return playlist;
    }

    private static AudioItem remote(String name) {
        // REMOTE items; the tests expect isStreaming() to be true for them.
        return new AudioItem(AudioItem.Source.REMOTE, "http://127.0.0.1:8089/" + name, name, "");
    }

    /**
     * Collects the named extra of every broadcast with the given name, in arrival order, as
     * strings; a missing extra shows as "null".
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                Object value = intent.getExtras().get(EXTRA + extra);
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws when the service has created no player yet.
        return players.get(players.size() - 1);
    }

    @Test
    public void playPauseNextPreviousAndStopThroughIntents() {
        Playlist list = playlist("Audio68785/playlist_0",
                new AudioItem(AudioItem.Source.ASSET, "track1.mp3", "One", ""),
                new AudioItem(AudioItem.Source.ASSET, "track2.mp3", "Two", ""));
        list.folder = "Audio68785";
        Intent firstPlay = play(0).putExtra(EXTRA + "PLAYER_TYPE", 0);
        service = bind(firstPlay);
        idle();
        // Binding alone plays nothing: the state stays Stopped and the text is "No track".
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track", service.getNowPlayingText());

        service.setPlaylist(list);
        // With no preparation delay, one idle carries the track from Preparing to Playing, hence
        // the two STATE_CHANGED values.
        start(firstPlay);
        assertEquals(Arrays.asList("0"), received("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(Arrays.asList("One"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        assertTrue(AudioItem.isSameItem(list.getItem(0),
                broadcasts.get(broadcasts.size() - 1).getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.hasTrack());
        // 3000 is the duration every data source reports from setUp.
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());

        broadcasts.clear();
        // Advancing the clock a second yields one position broadcast at 1000, and the seek then
        // adds one at 1500, both naming the current file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.seekTo(1500);
        idle();
        assertEquals(Arrays.asList("1000", "1500"), received("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(Arrays.asList("track1.mp3", "track1.mp3"), received("POSITION_CHANGED", "FILE"));

        start(action("PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, list.playerState);
        start(play(0));
        // A PLAY of the current index after PAUSE resumes the same player: still one player, now
        // playing.
        assertEquals(1, players.size());
        assertTrue(lastPlayer().isReallyPlaying());
        assertEquals(AudioService.PlaybackState.Playing, service.state);

        broadcasts.clear();
        start(action("NEXT"));
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        start(action("PREVIOUS"));
        // NEXT moves from 0 to 1 and PREVIOUS back to 0; the broadcast list was cleared first, so
        // only these two changes show.
        assertEquals(Arrays.asList("1", "0"), received("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        start(action("STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
        // After STOP the position reads -1, the current item has no URL and the text falls back to
        // "No track".
        assertEquals(-1, service.getPosition());
        assertFalse(service.getCurrentItem().hasUrl());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void completionFollowsRepeatShuffleAndAddMode() {
        service = bind(action("START"));
        Playlist list = playlist("Audio68785/playlist_0", remote("a.mp3"), remote("b.mp3"), remote("c.mp3"));
        // AUTOMATIC add mode, with play starting at the last of three tracks.
        list.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
        service.setPlaylist(list);
        start(play(2));
        assertTrue(service.isStreaming());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        lastPlayer().invokeCompletionListener();
        idle();
        assertEquals(2, service.currentTrackIndex);
        // ONE_TRACK replays index 2 and builds a second player for it.
        assertEquals(2, players.size());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        lastPlayer().invokeCompletionListener();
        idle();
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, service.currentTrackIndex);

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Play order is 1, 0, 2; track 0 sits second in it, so completion moves to the third
        // entry, index 2.
        list.shuffledItems = new ArrayList<>(Arrays.asList(1, 0, 2));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        lastPlayer().invokeCompletionListener();
        idle();
        assertEquals(2, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        lastPlayer().invokeCompletionListener();
        idle();
        // With repeat off, index 2 is last in the play order, so completion stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // A PLAY that names no track starts the first one in play order.
        start(play(-1));
        // The first entry of the shuffled order is 1.
        assertEquals(1, service.currentTrackIndex);

        list.addMode = Playlist.PlaylistAddMode.MANUAL;
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        start(play(0));
        lastPlayer().invokeCompletionListener();
        idle();
        // In MANUAL add mode, completing track 0 stops playback instead of moving on to track 1.
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
    }

    @Test
    public void downloadedCopyPlaysInsteadOfTheStreamOnlyWithCachingEnabled() {
        service = bind(action("START"));
        AudioItem episode = remote("e1.mp3");
        service.setPlaylist(playlist("Podcast28932/podcast_playlist_1", episode));
        // A cache map that holds a downloaded path for the episode URL and sets its flag;
        // putCacheMap registers it statically, and the finally block removes it so later tests
        // don't see it.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(episode.url, "/data/episodes/e1.mp3");
        cache.setFlag(episode.url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            start(play(0));
            // Caching is off until set, so the player still gets the stream URL.
            assertEquals(DataSource.toDataSource(episode.url), lastPlayer().getDataSource());
            assertTrue(service.isStreaming());

            service.setCacheEnabled(true);
            // STOP first so the next PLAY opens a new data source instead of resuming the stream
            // player.
            start(action("STOP"));
            start(play(0));
            assertEquals(DataSource.toDataSource("/data/episodes/e1.mp3"), lastPlayer().getDataSource());
            assertTrue(service.isPlayingFromCache());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playNamingAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        service = bind(action("START"));
        service.setPlaylist(playlist("Audio68785/playlist_0", remote("a.mp3")));
        Intent load = new Intent("test.LOAD_PLAYLIST");
        // Index 1, player type 2 and a 500 ms seek, for a playlist other than the current one,
        // with the PendingIntent that asks its manager to load it.
        Intent deferred = play(1).putExtra(EXTRA + "PLAYER_TYPE", 2).putExtra(EXTRA + "SEEK_TO", 500)
                .putExtra(EXTRA + "PLAYLIST_ID", "Podcast28932/podcast_playlist_1")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", PREFIX)
                .putExtra(EXTRA + "TITLE", "Episode two")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        start(deferred);
        // The service fires the load intent and creates no player; the text shows the TITLE extra
        // meanwhile.
        assertEquals("test.LOAD_PLAYLIST",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(players.isEmpty());
        assertEquals("Episode two", service.getNowPlayingText());

        Playlist loaded = playlist("Podcast28932/podcast_playlist_1", remote("e1.mp3"), remote("e2.mp3"));
        // Calls onPlaylistLoaded from another thread, first with an unrelated playlist, then with
        // the one named; join() makes sure both calls end before the broadcast below.
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(playlist("Podcast28933/podcast_playlist_2", remote("x.mp3")));
            AudioService.onPlaylistLoaded(loaded);
        });
        worker.start();
        worker.join();
        // The manager's PLAYLIST_LOADED broadcast uses the manager's own extra name for the id,
        // not the service's EXTRA prefix.
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ValraDex.MaareekMp3.PlaylistManager.extra.PLAYLIST_ID", loaded.id));
        idle();
        // The service takes the very instance loaded, not the unrelated one, and applies the
        // deferred index, type and seek; both STATE_CHANGED broadcasts carry type 2.
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(2, service.getPlayerType());
        assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
        assertEquals(500, service.getPosition());
        assertEquals(Arrays.asList("2", "2"), received("STATE_CHANGED", "PLAYER_TYPE"));
    }

    @Test
    public void failuresAreBroadcastAsErrorsAndStop() {
        service = bind(action("START"));
        Playlist list = playlist("Podcast28932/podcast_playlist_1", remote("slow.mp3"),
                new AudioItem(AudioItem.Source.ASSET, "missing.mp3", "Missing", ""));
        list.folder = "Podcast28932";
        service.setPlaylist(list);
        // Set before the PLAY, because the provider reads it when the data source is set; -1 keeps
        // the player preparing forever.
        preparationDelay = -1;
        start(play(0));
        assertEquals(AudioService.PlaybackState.Preparing, list.playerState);
        assertFalse(service.hasTrack());
        // While preparing there is no track yet, and the duration reads -1.
        assertEquals(-1, service.getDuration());
        // An error from the preparing player stops playback and broadcasts the first error
        // message.
        lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);

        // The ASSET item names a file the test never provides; its PLAY ends Stopped.
        start(play(1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Naming another playlist with no load PendingIntent yields the third error.
        start(play(0).putExtra(EXTRA + "PLAYLIST_ID", "Podcast28933/podcast_playlist_2")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", PREFIX));
        // The play errors name each item's title.
        assertEquals(Arrays.asList("Unable to play slow.mp3.", "Unable to play Missing.",
                "Unable to load the playlist to play."), received("ERROR", "ERROR_MESSAGE"));
    }
}
