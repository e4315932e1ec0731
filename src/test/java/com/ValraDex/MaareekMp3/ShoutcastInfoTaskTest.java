/*
 * Serves a stream status page from a local HTTP server and runs the track info task against a
 * stream address on the same host and port. fetch sets the page body, starts the task, waits for
 * its background work, then idles the main looper so the listener's result can be returned. The
 * tests check how the comma-separated status line maps onto the metadata fields, and that short,
 * non-numeric or missing pages give null.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The status page of a stream served on this machine, as the live-stream track info reads it. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private HttpServer server;
    /** The body of /7.html; null answers 404. */
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; fetch reads the actual port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body, which is the case for a 404
            // answer.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the task on the stream's URL and gives what reached the listener. */
    private TrackMetadata fetch(String body) throws Exception {
        page = body;
        // If the listener never runs, the cast at the end fails on this String and the test fails
        // with it.
        final Object[] result = { "not called" };
        ShoutcastInfoTask task = new ShoutcastInfoTask((done, metadata, unused) -> {
            // The listener must be told the task is done each time it is called.
            assertTrue(done);
            result[0] = metadata;
        });
        // Only /7.html is served, yet the task is given /live, so the task itself must derive the
        // status page address from the stream's host and port.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        // The wait is capped at 10 seconds, so a task that hangs fails the test instead of
        // blocking it.
        task.get(10, TimeUnit.SECONDS);
        // Idling the main looper delivers the listener call that the task posts when it finishes.
        shadowOf(Looper.getMainLooper()).idle();
        return (TrackMetadata) result[0];
    }

    @Test
    public void readsTheStatusLineOfOnlineAndOfflineStreams() throws Exception {
        // Field order in the body is current listeners, status, peak, max, unique listeners,
        // bitrate, then the title; the title keeps its own comma, so everything after the sixth
        // comma counts as the title.
        TrackMetadata online = fetch("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band - Song, Part 2</body></html>");
        assertEquals("Band - Song, Part 2", online.getSongTitle());
        assertEquals(1, online.status);
        assertEquals(12, online.currentListeners);
        assertEquals(30, online.peakListeners);
        assertEquals(100, online.maxListeners);
        assertEquals(9, online.uniqueListeners);
        assertEquals(128, online.bitrate);

        // A trailing comma with nothing after it gives an empty title, not null, and status 0
        // still parses.
        TrackMetadata offline = fetch("<html><body>0,0,4,50,0,64,</body></html>");
        assertEquals(0, offline.status);
        assertEquals("", offline.getSongTitle());
        assertEquals(64, offline.bitrate);
    }

    @Test
    public void unreadablePagesGiveNull() throws Exception {
        // Six fields with no title, a status that is not a number, and a 404 answer each produce
        // null metadata.
        assertNull(fetch("<html><body>12,1,30,100,9,128</body></html>"));
        assertNull(fetch("<html><body>12,up,30,100,9,128,Song</body></html>"));
        assertNull(fetch(null));
    }
}
