/*
 * Serves fixed response bodies by path on the loopback address for the screen tests. The
 * constructor binds, retrying while the port is busy, and starts the server at once, so serve may
 * add paths while it is already running. url builds addresses from the bound port, and close stops
 * the server with no grace period.
 */
package com.ValraDex.MaareekMp3;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * A local HTTP server for the screen tests: serves fixed bodies by path on 127.0.0.1.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    /** Port 0 takes any free port; a busy port (8089, the shipped data's) is retried for a few seconds. */
    TestServer(int port) throws Exception {
        HttpServer bound = null;
        // The loop stops when a bind succeeds; bind failures on attempts 0 to 49 sleep 100 ms
        // each, and the failure on attempt 50 is rethrown, so a busy port is waited on for about 5
        // seconds.
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server = bound;
        // A cached pool lets several requests, such as a feed and its audio, be handled at the
        // same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    TestServer serve(String path, String type, byte[] body) {
        // HttpServer refuses a second context on the same path, so each path can be served only
        // once per server.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is the exact body size; an empty body gives 0, which this API treats as a
            // chunked response with no data.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    TestServer serve(String path, String type, String body) {
        return serve(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        // Uses the bound port, so it is correct even when port 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
