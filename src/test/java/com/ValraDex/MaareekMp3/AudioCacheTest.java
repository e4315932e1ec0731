/*
 * Robolectric tests that drive AudioCacheService through its start intents and direct calls. Each
 * service it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) is taken off the shadow
 * application's started-service queue and built by hand with that same intent, so nothing runs
 * until a test calls started() and then run(). A loopback HttpServer on a free port serves a fixed
 * 3 MiB episode, an HTML page, a 404 and a slow body held back by a latch. A local-broadcast
 * receiver logs every cache and downloader broadcast in arrival order, and helpers filter that log
 * by action or URL.
 */
package com.ValraDex.MaareekMp3;

import static com.ValraDex.MaareekMp3.AppServices.finish;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs as the screens start them (AudioCacheService intents and binder calls), with
 * FileDownloader and the loader, saver and updater services driven from the intents they are
 * started with, and downloads served by a local HTTP server; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes joined to a name to form extra keys (X) and the broadcast actions of the cache
     * service (ACS) and the downloader (FD); the filter in setUp and every lookup depend on them
     * matching the services' own strings.
     */
    private static final String X = "com.ValraDex.MaareekMp3.extra.";
    private static final String ACS = "com.ValraDex.MaareekMp3.AudioCache.broadcast.";
    private static final String FD = "com.ValraDex.MaareekMp3.FileDownloader.broadcast.";
    /**
     * Shared cache file that startCache switches to and that the save and load tests write and
     * read.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Cache file of one screen, merged in by loadAndMerge; setUp clears the map held under this
     * name.
     */
    private static final String SCREEN_CACHE = "Podcast28932_cache.dat";
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 3 MiB, so with a 2 MiB minimum step a download reports exactly one intermediate step before
     * the end.
     */
    private final byte[] episode = new byte[3 * MIB];
    /**
     * Every recorded broadcast in arrival order; startCache clears it so a test sees only what
     * follows.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One snapshot of the download notification per PROGRESS broadcast, taken at the moment the
     * broadcast arrives.
     */
    private final List<Notification> progressNotifications = new ArrayList<>();
    /**
     * AsyncTask runnables captured instead of run, so a test decides when a delete happens.
     */
    private final List<Runnable> deleteTasks = new ArrayList<>();
    /**
     * Gate for the slow handler; the cancel test opens it, and tearDown always opens it so no
     * server thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server executor thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;

    /**
     * Registered in setUp before any service, so it hears each broadcast before the services do.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if ((FD + "PROGRESS").equals(intent.getAction())) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification as it stands right now, before any receiver registered later
                // has reacted to this broadcast.
                progressNotifications.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }
    };

    /**
     * Resets shared state, builds the HTTP server and registers the recorder for every action the
     * tests inspect.
     */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh broadcast manager, so services of earlier tests no longer receive anything.
        AppServices.reset();
        // Setting the map for this name to null keeps a map left by an earlier test from being
        // reused.
        AudioCacheService.putCacheMap(SCREEN_CACHE, null);
        for (int i = 0; i < episode.length; i++) {
            // Truncated pattern (i * 31) so a byte-for-byte compare catches shifted or reordered
            // data, which an all-zero body would not.
            episode[i] = (byte) (i * 31);
        }
        // Port 0 picks a free port; base below is built from the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so the slow handler blocking on its latch does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/episode.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, 200, "audio/mpeg", episode);
        });
        server.createContext("/page", exchange -> send(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> send(exchange, 404, "text/plain", "gone".getBytes()));
        // Sends 2.5 MiB of 3 and holds the rest back until the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full 3 MiB length is announced even though only 2.5 MiB are sent before the
            // release.
            exchange.sendResponseHeaders(200, episode.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(episode, 0, 5 * MIB / 2);
                out.flush();
                // Bounded wait: if the test never opens the latch the handler finishes after 10 s
                // anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(episode, 5 * MIB / 2, episode.length - 5 * MIB / 2);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(ACS + action);
        }
        for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        // With DEFAULT in the filter, intents that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping, so a slow.mp3 handler still waiting can finish.
        release.countDown();
        server.stop(0);
    }

    /**
     * A DOWNLOAD intent queues the URL and goes foreground; running the downloader yields the
     * file, progress, autoplay, and later an ALREADY_IN_CACHE answer.
     */
    @Test
    public void downloadsARemoteEpisodeAndThenReportsItAlreadyInCache() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = controller.get();
        String url = base + "/episode.mp3";
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // The service is expected to send this exactly once when the download finishes (checked by
        // played).
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay);

        // Start id 2, because startCache already used 1 for START.
        controller.withIntent(download).startCommand(0, 2);
        // QUEUED as soon as the command is handled, before any downloader has run.
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(url));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("audio_cache", shown.getChannelId());
        assertEquals("Downloading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        finish(run(started(FileDownloader.class)).get());

        assertEquals("audio/*", acceptHeader);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(url));
        // One step of 2 MiB (5 % of 3 MiB is less), then the end.
        List<Intent> progress = received(FD + "PROGRESS");
        assertEquals(2, progress.size());
        long step = progress.get(0).getLongExtra(X + "PROGRESS_BYTES", 0);
        // Worked: 5 % of 3,145,728 is 157,286, below 2,097,152, so the step is 2 MiB; the next
        // step at 4 MiB lies past the end, so the only other report is 3,145,728. The 64 KiB
        // margin allows the report to land on the first read that crosses the step.
        assertTrue(step >= 2 * MIB && step < 2 * MIB + 64 * 1024);
        assertEquals(episode.length, progress.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        // The recorder hears each broadcast before the service: the second snapshot shows the first step.
        Notification bar = progressNotifications.get(1);
        assertEquals("audio_cache", bar.getChannelId());
        assertEquals(episode.length, bar.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals((int) step, bar.extras.getInt(Notification.EXTRA_PROGRESS));
        String path = received(ACS + "DOWNLOADED").get(0).getStringExtra(X + "TO_PATH");
        assertArrayEquals(episode, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getLocalPath(url));
        assertTrue(service.isCached(url));
        assertEquals(1, played.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same intent again: the file is cached, so no downloader is started and foreground
        // ends again.
        controller.withIntent(download).startCommand(0, 3);
        assertEquals(path, received(ACS + "ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
        // next drains the queue; null means no FileDownloader start was queued.
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrUnreachableDownloadsEndInErrorWithTheirMessage() throws Exception {
        AudioCacheService service = startCache().get();
        int closedPort;
        // A port bound and then closed at once, so a connection to it is refused unless something
        // else takes it meanwhile.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String page = base + "/page";
        String unreachable = "http://127.0.0.1:" + closedPort + "/episode.mp3";
        for (String url : new String[] {page, unreachable}) {
            // Returns true: the download was accepted and a FileDownloader start is queued.
            assertTrue(service.downloadWithOptions(url, false, false, null));
            finish(run(started(FileDownloader.class)).get());
            assertEquals(CacheItem.Status.ERROR, service.getStatus(url));
            // An error leaves nothing at the local path.
            assertFalse(new File(service.getLocalPath(url)).exists());
        }
        List<Intent> errors = received(ACS + "ERROR");
        assertEquals(2, errors.size());
        // Errors arrive in the order the URLs were tried: the HTML page first, then the refused
        // port.
        assertEquals(page + " is not audio: the server sent text/html", errors.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals("Unable to reach " + unreachable, errors.get(1).getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cancellingARunningDownloadStopsItAndLeavesNoFile() throws Exception {
        AudioCacheService service = startCache().get();
        String url = base + "/slow.mp3";
        service.download(url, false);
        ServiceController<? extends Service> downloader = run(started(FileDownloader.class));
        // Polls up to 1000 times at 10 ms, idling the main looper so queued broadcasts are
        // delivered. slow.mp3 sends 2.5 MiB before it stalls, so the 2 MiB step report always
        // comes before the stall.
        for (int i = 0; i < 1000 && received(FD + "PROGRESS").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(url));

        // The cancel reaches the downloader as a new start intent, which the next line takes from
        // the queue and delivers to the running instance.
        service.cancelDownload(url);
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // Lets the blocked read go on, so the downloader sees the cancel and ends with CANCELLED
        // and no ERROR.
        release.countDown();
        finish(downloader.get());

        assertFalse(received(FD + "CANCELLED").isEmpty());
        assertTrue(received(FD + "ERROR").isEmpty());
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(url));
        String path = service.getLocalPath(url);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its .part file may remain.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deletingACachedFileRemovesItAndAFileGoneMeanwhileGivesAnError() throws Exception {
        // Delete work is held in deleteTasks until runDeleteTasks, which lets the test remove the
        // file in between.
        ShadowPausedAsyncTask.overrideExecutor(deleteTasks::add);
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = controller.get();
        String url = base + "/episode.mp3";
        service.download(url, false);
        finish(run(started(FileDownloader.class)).get());
        String path = service.getLocalPath(url);
        Intent delete = cacheIntent("DELETE").putExtra(X + "FROM_URI", url);

        controller.withIntent(delete).startCommand(0, 2);
        runDeleteTasks();
        assertFalse(new File(path).exists());
        Intent deleted = received(ACS + "DELETED").get(0);
        assertEquals(url, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(service.isCached(url));
        // The entry stays READY while isCached turns false once its file is gone.
        assertEquals(CacheItem.Status.READY, service.getStatus(url));

        Files.write(new File(path).toPath(), episode);
        service.setFlag(url, true);
        controller.withIntent(delete).startCommand(0, 3);
        // The file vanishes after the DELETE is queued but before its task runs, so the task
        // reports an error naming the URL.
        assertTrue(new File(path).delete());
        runDeleteTasks();
        Intent error = received(ACS + "ERROR").get(0);
        assertEquals("Unable to delete file " + path, error.getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(url, error.getStringExtra(X + "FILE"));
    }

    @Test
    public void savedCacheComesBackAfterARestartAndAScreensCacheFileIsMergedIn() throws Exception {
        // AsyncTasks run inline on the calling thread here.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String a = "http://127.0.0.1:8089/a.mp3";
        String b = "http://127.0.0.1:8089/b.mp3";
        String d = "http://127.0.0.1:8089/d.mp3";
        ServiceController<AudioCacheService> first = startCache();
        first.get().setProgress(a, 61000, CacheItem.Status.PAUSED);
        first.get().setStatus(b, CacheItem.Status.DOWNLOADED);
        first.get().setFlag(b, true);
        first.withIntent(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", CACHE)).startCommand(0, 2);
        // The save runs in AudioCacheSaver, which must be taken from the queue and run like the
        // other services.
        ServiceController<? extends Service> saver = run(started(AudioCacheSaver.class));
        assertEquals("audio_cache", shadowOf(saver.get()).getLastForegroundNotification().getChannelId());
        finish(saver.get());
        assertEquals(CACHE, received(ACS + "SAVED").get(0).getStringExtra(X + "FILENAME"));
        first.destroy();
        // After destroy the map kept under CACHE is cleared, so the second start has to read it
        // back from the saved file.
        AudioCacheService.putCacheMap(CACHE, null);
        // The screen's own older file: another position for a, and a track only it knows.
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        screenMap.setProgress(a, 5000, CacheItem.Status.STOPPED);
        screenMap.setProgress(d, 7000, CacheItem.Status.PAUSED);
        try (OutputStream out = app.openFileOutput(SCREEN_CACHE, Context.MODE_PRIVATE)) {
            screenMap.write(out);
        }

        ServiceController<AudioCacheService> second = startCache();
        AudioCacheService service = second.get();
        // Restored from the saved file, not from the screen's file.
        assertEquals(61000, service.getProgress(a));
        assertEquals(CacheItem.Status.PAUSED, service.getStatus(a));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(b));
        assertTrue(service.isCached(b));

        service.loadAndMerge(SCREEN_CACHE);
        finish(run(started(AudioCacheLoader.class)).get());
        // The merge keeps the service's 61000 for a over the screen's 5000, and adds d.
        assertEquals(61000, service.getProgress(a));
        assertEquals(7000, service.getProgress(d));
        assertEquals(CacheItem.Status.PAUSED, service.getStatus(d));
        // A merged screen file is removed, so the second loadAndMerge below has nothing to load
        // and starts no loader.
        assertFalse(app.getFileStreamPath(SCREEN_CACHE).exists());
        service.loadAndMerge(SCREEN_CACHE);
        assertNull(next(AudioCacheLoader.class));

        // A reload from disk keeps what was gathered since the save.
        second.withIntent(cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", CACHE)).startCommand(0, 2);
        finish(run(started(AudioCacheLoader.class)).get());
        // Index 1 because the first LOADED since startCache cleared the log came from the merge
        // above.
        assertEquals(CACHE, received(ACS + "LOADED").get(1).getStringExtra(X + "FILENAME"));
        assertEquals(7000, service.getProgress(d));
        assertEquals(61000, service.getProgress(a));
    }

    @Test
    public void theFirstSwitchKeepsWhatWasGatheredAndChangesMadeWhileASaveRunsAreSavedNext() throws Exception {
        String a = "http://127.0.0.1:8089/a.mp3";
        String b = "http://127.0.0.1:8089/b.mp3";
        // Only b is on disk; a exists only in memory before the first switch.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        saved.setProgress(b, 7000, CacheItem.Status.STOPPED);
        try (OutputStream out = app.openFileOutput(CACHE, Context.MODE_PRIVATE)) {
            saved.write(out);
        }
        AudioCacheService.putCacheMap(CACHE, null);
        // Built directly rather than through startCache, so nothing has been loaded before a is
        // set.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, cacheIntent("START"))
                .create().startCommand(0, 1).get();
        service.setProgress(a, 5000, CacheItem.Status.PAUSED);
        service.switchFile(CACHE);
        finish(run(started(AudioCacheLoader.class)).get());
        assertEquals(5000, service.getProgress(a));
        assertEquals(7000, service.getProgress(b));

        // The saver start is taken but not run yet; b changes while that save is pending.
        AudioCacheService.saveCache(app, service);
        Intent save = started(AudioCacheSaver.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.setStatus(b, CacheItem.Status.DOWNLOADED);
        finish(run(save).get());
        // Because of the change to b, this call queues a second saver.
        AudioCacheService.saveCache(app, service);
        finish(run(started(AudioCacheSaver.class)).get());
        // Nothing has changed since that save started.
        AudioCacheService.saveCache(app, service);
        assertNull(next(AudioCacheSaver.class));
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedEntryWithItsFileAndMergesIncomingEntries() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback logs key, path and result for each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + path + " " + result));
        File fileA = new File(app.getFilesDir(), "a.mp3");
        File fileB = new File(app.getFilesDir(), "b.mp3");
        Files.write(fileA.toPath(), episode);
        Files.write(fileB.toPath(), episode);
        map.setPath("a", fileA.getPath());
        map.setPath("b", fileB.getPath());
        // Reading a makes b the least recently used, so adding c below evicts b and deletes its
        // file.
        map.getStatus("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("b " + fileB.getPath() + " true"), deleted);
        assertFalse(fileB.exists());
        assertTrue(fileA.exists() && map.hasItem("a") && !map.hasItem("b"));

        AudioCacheMap incoming = new AudioCacheMap(2, null);
        incoming.setProgress("a", 9, CacheItem.Status.PLAYING);
        // Incoming progress and status replace a's, while a's path is kept.
        map.mergeFrom(incoming);
        assertEquals(9, map.getProgress("a"));
        assertEquals(CacheItem.Status.PLAYING, map.getStatus("a"));
        assertEquals(fileA.getPath(), map.getLocalPath("a"));
        // Names that are not keys: absolute paths as they are, others in the download folder.
        assertEquals(fileB.getPath(), map.getLocalPath(fileB.getPath()));
        assertEquals(new File(map.getCurrentPath(), "x.mp3").getPath(), map.getLocalPath("x.mp3"));
    }

    @Test
    public void downloadStepsAreFivePercentButAtLeast2MiBAndAStopLeavesNoFile() throws Exception {
        // Step rule of the downloader's listener: the larger of 5 % of the total and 2 MiB.
        FileDownloader.DownloadProgressListener rule =
                Robolectric.buildService(FileDownloader.class).create().get().new DownloadProgressListener("", new Intent());
        // Worked: 5 % of 100 MiB is 5 MiB, above the floor; 5 % of 10 MiB is 512 KiB, so 2 MiB; an
        // unknown total of 0 gives 2 MiB.
        rule.setTotalBytes(100L * MIB);
        assertEquals(5 * MIB, rule.getProgressStepBytes());
        rule.setTotalBytes(10L * MIB);
        assertEquals(2 * MIB, rule.getProgressStepBytes());
        rule.setTotalBytes(0);
        assertEquals(2 * MIB, rule.getProgressStepBytes());

        File file = new File(app.getFilesDir(), "stopped.mp3");
        List<Long> reports = new ArrayList<>();
        // Step of 1 MiB; returning true from onProgress stops the download, so the first report
        // near 1 MiB is the only one and no file is left.
        DownloadTask.download(base + "/episode.mp3", file, null, null, new DownloadTask.ProgressListener() {
            @Override
            public void setTotalBytes(long totalBytes) {
                assertEquals(episode.length, totalBytes);
            }

            @Override
            public boolean onProgress(long progressBytes) {
                reports.add(progressBytes);
                return true;
            }

            @Override
            public int getProgressStepBytes() {
                return MIB;
            }
        });
        assertEquals(1, reports.size());
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
        try {
            // A null listener is accepted; a 404 status ends in an IOException whose message
            // contains the code.
            DownloadTask.download(base + "/missing.mp3", file, null, null, null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("404"));
        }
    }

    /**
     * Sends the fixed-length body and closes the stream, which ends the exchange.
     */
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Explicit intent to AudioCacheService with the cache action prefix.
     */
    private static Intent cacheIntent(String action) {
        return new Intent("com.ValraDex.MaareekMp3.AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /** Starts the service as the screens do, switched to the shared cache file and loaded. */
    private ServiceController<AudioCacheService> startCache() throws Exception {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, cacheIntent("START")).create().startCommand(0, 1);
        controller.get().switchFile(CACHE);
        finish(run(started(AudioCacheLoader.class)).get());
        // Clears the loader's broadcasts so each test's log starts empty.
        broadcasts.clear();
        return controller;
    }

    /**
     * Takes started-service intents in order and discards those for other classes until one
     * matches; discarded intents cannot be fetched again.
     */
    private Intent next(Class<?> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Like next, but fails the test with the class name when no start of that class was queued.
     */
    private Intent started(Class<?> serviceClass) {
        Intent intent = next(serviceClass);
        assertTrue(serviceClass.getSimpleName() + " started", intent != null);
        return intent;
    }

    /**
     * Builds the service class named by the intent's component, then creates it and runs one start
     * command with start id 1.
     */
    private static ServiceController<? extends Service> run(Intent intent) throws Exception {
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the captured delete tasks, then idles the main looper so results they post there are
     * delivered.
     */
    private void runDeleteTasks() {
        for (Runnable task : deleteTasks) {
            task.run();
        }
        deleteTasks.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Status values broadcast for one URL, in the order they arrived.
     */
    private List<String> statusChanges(String url) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received(ACS + "STATUS_CHANGE")) {
            if (url.equals(intent.getStringExtra(X + "FILE"))) {
                result.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return result;
    }
}
