/*
 * Runs the three playlist manager IntentServices through start commands and checks the local
 * broadcasts each job sends, the status each manager records and the playlist it keeps in a static
 * slot. setUp registers one receiver for every result broadcast under all three prefixes. run()
 * clears the recorded broadcasts, starts a command, waits through AppServices.finish and flattens
 * the broadcasts into a string such as "PLAYLIST_NOT_LOADED:STALE". The podcast tests start a
 * local HttpServer for two feeds, whose handler the feedReleased latch can hold so that a cancel
 * arrives mid-fetch; tearDown stops the server so the next test can bind the port again.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each manager job through the manager's own intents, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * EXTRA is the extra prefix shared by all managers; AUDIO, P2 and P3 are the per-manager
     * prefixes that actions and broadcasts are built on.
     */
    private static final String EXTRA = "com.ValraDex.MaareekMp3.PlaylistManager.extra.";
    private static final String AUDIO = "com.ValraDex.MaareekMp3.Audio68785.PlaylistManager.";
    private static final String P2 = "com.ValraDex.MaareekMp3.Podcast28932.PlaylistManager.";
    private static final String P3 = "com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * feedRequested opens once the server has a feed request; feedReleased starts at zero so
     * responses go out at once, and the cancel test swaps in a latch of one to hold them.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    private CountDownLatch feedReleased = new CountDownLatch(0);
    private HttpServer server;
    /** Served instead of the first podcast's feed when set. */
    private volatile String cutFeed;
    /**
     * Raised before every startCommand so each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every result name under every prefix, so one receiver hears all three managers.
        for (String prefix : new String[]{AUDIO, P2, P3}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Tests that serve no feeds leave the server null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void audioLoadReportsFreshStaleMissingAndMalformedFiles() throws Exception {
        ServiceController<Audio68785_PlaylistManager> manager = Robolectric.buildService(
                Audio68785_PlaylistManager.class).create();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The key becomes the playlist id that later broadcasts report.
        builder.key = "Audio68785/playlist_0";
        Audio68785_PlaylistManager.setCurrentPlaylist(builder.withResources(app, R.array.Audio68785_track_files,
                R.array.Audio68785_track_titles, R.array.Audio68785_track_descriptions,
                R.array.Audio68785_track_types).build());
        // SAVE writes the static current playlist to the file and records SAVED.
        assertEquals("PLAYLIST_SAVED", run(manager, save(AUDIO, "Audio68785_playlist.json")));
        assertEquals(PlaylistStatus.SAVED, Audio68785_PlaylistManager.readStatus(manager.get()));

        // Cleared so that the playlist checked next can only come from the file.
        Audio68785_PlaylistManager.setCurrentPlaylist(null);
        Intent oneDay = intent(AUDIO, "LOAD").putExtra(EXTRA + "FILENAME", "Audio68785_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("PLAYLIST_LOADED", run(manager, oneDay));
        assertEquals(PlaylistStatus.FRESH, Audio68785_PlaylistManager.readStatus(manager.get()));
        assertEquals("Audio68785/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Four items, one per entry of the resource arrays.
        assertEquals(4, Audio68785_PlaylistManager.getCurrentPlaylist().size());

        File file = app.getFileStreamPath("Audio68785_playlist.json");
        // Backdating the file two days puts it past the one-day limit, so LOAD reports STALE; the
        // intent from createLoadIntent still loads the same file.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(manager, oneDay));
        assertEquals("PLAYLIST_LOADED",
                run(manager, Audio68785_PlaylistManager.createLoadIntent(app, "Audio68785_playlist.json")));
        try (OutputStream out = new FileOutputStream(file)) {
            // A JSON array cut off before its end reads but does not parse, which is
            // ERROR_LOADING; a deleted file is NOT_FOUND.
            out.write("[\"no playlist\"".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(manager, oneDay));
        assertTrue(file.delete());
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(manager, oneDay));
    }

    @Test
    public void audioExpandsFolderThenSavesAndLoadsBack() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs makes sub.mp3 a directory; the expected list shows it and cover.jpg left out, and
        // a.ogg and b.mp3 added as FILE items in name order, titled without extension.
        assertTrue(new File(music, "sub.mp3").mkdirs());
        for (String name : new String[]{"b.mp3", "a.ogg", "cover.jpg"}) {
            assertTrue(new File(music, name).createNewFile());
        }
        ServiceController<Audio68785_PlaylistManager> manager = Robolectric.buildService(
                Audio68785_PlaylistManager.class).create();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "Audio68785/playlist_0";
        // The seed holds no items, only the id.
        Audio68785_PlaylistManager.setCurrentPlaylist(seed.build());
        // SAVE_AFTER_EXPANDING makes the SAVE broadcast follow the EXPAND one.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, expand(AUDIO, "Audio68785")));
        assertEquals(PlaylistStatus.SAVED, Audio68785_PlaylistManager.readStatus(manager.get()));
        String expected = "ASSET track1.mp3 First Tone|ASSET track2.mp3 Second Tone|FILE " + music
                + "/a.ogg a|FILE " + music + "/b.mp3 b|LIVE_STREAM http://127.0.0.1:8089/live Local Radio|";
        Playlist expanded = Audio68785_PlaylistManager.getCurrentPlaylist();
        assertEquals(expected, tracks(expanded));
        assertEquals("Audio68785", expanded.folder);

        // Loading the saved file gives back the same tracks, so the expansion survives the round
        // trip.
        assertEquals("PLAYLIST_LOADED",
                run(manager, Audio68785_PlaylistManager.createLoadIntent(app, "Audio68785_playlist.json")));
        assertEquals(expected, tracks(Audio68785_PlaylistManager.getCurrentPlaylist()));

        // A folder that does not exist expands to nothing; the other entries stand.
        for (File child : music.listFiles()) {
            assertTrue(child.delete());
        }
        assertTrue(music.delete());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, expand(AUDIO, "Audio68785")));
        assertEquals("ASSET track1.mp3 First Tone|ASSET track2.mp3 Second Tone|LIVE_STREAM "
                + "http://127.0.0.1:8089/live Local Radio|", tracks(Audio68785_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void podcastManagersExpandFeedsThenSaveAndLoadBack() throws Exception {
        serveFeeds();
        // Each podcast manager keeps its playlist through its own static setter and getter, passed
        // in here.
        check(Podcast28932_PlaylistManager.class, P2, "Podcast28932", Podcast28932_PlaylistManager::setLastLoadedPlaylist,
                Podcast28932_PlaylistManager::getLastLoadedPlaylist);
        check(Podcast28933_PlaylistManager.class, P3, "Podcast28933", Podcast28933_PlaylistManager::setLoadedPlaylist,
                Podcast28933_PlaylistManager::getLoadedPlaylist);
    }

    /**
     * Seeds an empty playlist keyed by the screen, expands it from the served feed and checks
     * tracks and channel, then clears the slot, loads the saved file and checks the same values
     * and id, and finally overwrites the file with JSON that does not parse.
     */
    private void check(Class<? extends IntentService> type, String prefix, String screen, Consumer<Playlist> seed,
                       Supplier<Playlist> current) throws Exception {
        ServiceController<? extends IntentService> manager = Robolectric.buildService(type).create();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = screen + "/podcast_playlist";
        seed.accept(builder.build());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, expand(prefix, screen)));
        // The ASSET entry from resources comes first, then the feed items in feed order; 1:02:03
        // becomes 3723 seconds (3600 + 120 + 3), 95 stays 95, the CDATA description keeps its
        // HTML, Ep 1 has no description ("null"), and the item with no enclosure is dropped.
        String expected = "ASSET episode1.mp3 Welcome Episode|REMOTE http://127.0.0.1:8089/ep2.mp3 Ep 2 3723 "
                + "Tue, 02 Jan 2024 10:00:00 GMT <p>Second</p>|REMOTE http://127.0.0.1:8089/ep1.mp3 Ep 1 95 null|";
        // The channel's own title and link win over the nested image fields and the namespaced
        // self link in the feed.
        String channel = screen + "|Sub|About " + screen + "|Ann|http://127.0.0.1:8089/art.png|(c) Ann|"
                + "http://127.0.0.1:8089/" + screen;
        Playlist expanded = current.get();
        assertEquals(expected, tracks(expanded));
        assertEquals(channel, channel(expanded));

        // Cleared so the LOAD below must read the file.
        seed.accept(null);
        assertEquals("PLAYLIST_LOADED", run(manager, intent(prefix, "LOAD")
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")));
        assertEquals(expected, tracks(current.get()));
        assertEquals(channel, channel(current.get()));
        assertEquals(screen + "/podcast_playlist", current.get().id);

        // A file that reads but does not parse is an error, not a load still running.
        try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write("[\"no playlist\"".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(manager, intent(prefix, "LOAD")
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")));
    }

    @Test
    public void feedCutOffMidFileIsAnErrorThatKeepsTheListAndItsFile() throws Exception {
        serveFeeds();
        ServiceController<Podcast28932_PlaylistManager> manager = Robolectric.buildService(
                Podcast28932_PlaylistManager.class).create();
        // The manager holds an empty playlist before the first expansion.
        Podcast28932_PlaylistManager.setLastLoadedPlaylist(
                new Playlist.PlaylistExpander("Podcast28932/podcast_playlist", null).build());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, expand(P2, "Podcast28932")));
        Playlist shown = Podcast28932_PlaylistManager.getLastLoadedPlaylist();
        File file = app.getFileStreamPath("Podcast28932_playlist.json");
        // The file as saved by the good expansion, compared later byte for byte.
        byte[] saved = Files.readAllBytes(file.toPath());

        // The next request gets XML cut off mid-element.
        cutFeed = "<rss><channel><item><title>Harbour Li";
        assertEquals("ERROR:ERROR_EXPANDING", run(manager, expand(P2, "Podcast28932")));
        // The failed expansion leaves both the held playlist instance and the saved file
        // untouched.
        assertSame(shown, Podcast28932_PlaylistManager.getLastLoadedPlaylist());
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        ServiceController<Audio68785_PlaylistManager> audio = Robolectric.buildService(
                Audio68785_PlaylistManager.class).create();
        // A CANCEL sent before the LOAD still cancels it, so the load reports CANCELLED_LOADING.
        audio.withIntent(intent(AUDIO, "CANCEL")).startCommand(0, ++startId);
        assertEquals("ERROR:CANCELLED_LOADING",
                run(audio, Audio68785_PlaylistManager.createLoadIntent(app, "Audio68785_playlist.json")));

        // A cancel that arrives while the feed is being fetched discards the expansion.
        feedReleased = new CountDownLatch(1);
        serveFeeds();
        ServiceController<Podcast28933_PlaylistManager> podcast = Robolectric.buildService(
                Podcast28933_PlaylistManager.class).create();
        Playlist seed = new Playlist.PlaylistExpander("Podcast28933/podcast_playlist_2", null).build();
        Podcast28933_PlaylistManager.setLoadedPlaylist(seed);
        broadcasts.clear();
        // Started without waiting; feedRequested then shows the fetch is under way before CANCEL
        // is sent and the response is released.
        podcast.withIntent(expand(P3, "Podcast28933")).startCommand(0, ++startId);
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        podcast.withIntent(intent(P3, "CANCEL")).startCommand(0, ++startId);
        feedReleased.countDown();
        assertEquals("ERROR:CANCELLED_EXPANDING", finish(podcast.get()));
        // The seed stays in place and the manager records the cancelled status.
        assertSame(seed, Podcast28933_PlaylistManager.getLoadedPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast28933_PlaylistManager.readStatus(podcast.get()));
    }

    private Intent intent(String prefix, String action) {
        // Takes the screen from the prefix, as "Audio68785" from AUDIO; the assert below catches a
        // prefix matched to the wrong manager class.
        String screen = prefix.substring("com.ValraDex.MaareekMp3.".length(), prefix.indexOf(".PlaylistManager"));
        Class<?> type = AUDIO.equals(prefix) ? Audio68785_PlaylistManager.class
                : P2.equals(prefix) ? Podcast28932_PlaylistManager.class : Podcast28933_PlaylistManager.class;
        assertTrue(type.getName().contains(screen));
        return new Intent(prefix + "action." + action, null, app, type);
    }

    private Intent save(String prefix, String filename) {
        return intent(prefix, "SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    /** The EXPAND intent of a screen, with the save after expanding, as the screens send it. */
    private Intent expand(String prefix, String screen) {
        Intent intent = intent(prefix, "EXPAND");
        String[][] arrays = {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}};
        for (String[] array : arrays) {
            // Looks the array ids up by name, as "Podcast28932_track_files"; getIdentifier gives 0
            // when no such array exists.
            intent.putExtra(EXTRA + array[0], app.getResources().getIdentifier(
                    screen + "_track_" + array[1], "array", app.getPackageName()));
        }
        return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with intent and waits for its worker; the broadcasts, with their status. */
    private String run(ServiceController<? extends IntentService> manager, Intent intent) {
        broadcasts.clear();
        manager.withIntent(intent).startCommand(0, ++startId);
        return finish(manager.get());
    }

    /**
     * After AppServices.finish, joins each broadcast's last action segment and its STATUS extra,
     * when present, with spaces; for example "ERROR:CANCELLED_EXPANDING".
     */
    private String finish(IntentService manager) {
        AppServices.finish(manager);
        StringBuilder result = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            result.append(result.length() > 0 ? " " : "")
                    .append(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1))
                    .append(status == null ? "" : ":" + status);
        }
        return result.toString();
    }

    /**
     * Prints source, URL and title, then the duration only when above 0, the date only when not
     * empty and the description only for REMOTE items, ending each item with '|'.
     */
    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (AudioItem item : playlist.items) {
            text.append(item.source).append(' ').append(item.url).append(' ').append(item.title);
            text.append(item.duration > 0 ? " " + item.duration : "").append(item.date.isEmpty() ? "" : " " + item.date);
            text.append(item.source != AudioItem.Source.REMOTE ? "" : " " + item.description);
            text.append('|');
        }
        return text.toString();
    }

    private static String channel(Playlist playlist) {
        // String.join prints a null field as "null".
        return String.join("|", playlist.title, playlist.subtitle, playlist.description, playlist.author,
                playlist.artUri, playlist.copyright, playlist.link);
    }

    /**
     * Serves the two feeds of tracks.xml on 8089, the address the shipped data points at. One
     * names its art in image/url, the other in itunes:image; both carry the elements of other
     * namespaces and the nested image fields that must not pass for the channel's.
     */
    private void serveFeeds() throws Exception {
        // Retries the bind up to 100 times, 100 ms apart, because the previous test's server may
        // still hold the port; the 101st failure is thrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The first podcast's path serves cutFeed instead of its feed whenever a test sets it.
        server.createContext("/podcast28932.xml", exchange -> respond(exchange, cutFeed != null ? cutFeed
                : feed("Podcast28932", "<image><url>http://127.0.0.1:8089/art.png</url><title>Logo</title>"
                        + "<link>http://127.0.0.1:8089/logo</link></image>")));
        server.createContext("/podcast28933.xml", exchange -> respond(exchange, feed("Podcast28933",
                "<itunes:image href=\"http://127.0.0.1:8089/art.png\"/>")));
        server.start();
    }

    private void respond(HttpExchange exchange, String body) throws java.io.IOException {
        // Signals the request before waiting; the await has a timeout and its result is ignored,
        // so a held response goes out anyway after ten seconds.
        feedRequested.countDown();
        try {
            feedReleased.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length sent is the exact byte count; try-with-resources closes the body and ends the
        // exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String feed(String name, String image) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
                + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:atom=\"http://www.w3.org/2005/Atom\">"
                + "<channel><title>" + name + "</title><link>http://127.0.0.1:8089/" + name + "</link>"
                + "<atom:link href=\"http://127.0.0.1:8089/self\" rel=\"self\"/><description>About " + name
                + "</description><itunes:subtitle>Sub</itunes:subtitle><itunes:author>Ann</itunes:author>"
                + "<copyright>(c) Ann</copyright>" + image
                + "<item><title>Ep 2</title><description><![CDATA[<p>Second</p>]]></description>"
                + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://127.0.0.1:8089/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Ep 1</title><enclosure url=\"http://127.0.0.1:8089/ep1.mp3\" type=\"audio/mpeg\" "
                + "length=\"1\"/><itunes:duration>95</itunes:duration></item>"
                + "<item><title>No audio</title></item></channel></rss>";
    }
}
