/*
 * Turns a stream URL into the status of its SHOUTcast server. doInBackground builds the /7.html
 * address on the same host and port and fetches it with HttpURLConnection. read collects the body
 * as UTF-8 text, and parse strips the tags and splits the line into a TrackMetadata. Every failure
 * gives a null result: a malformed URL, a reply other than 200, or a line that does not parse.
 */
package com.ValraDex.MaareekMp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status of a SHOUTcast (v1) stream from the /7.html page of its server. The page holds
 * one line, "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle", inside HTML. The result is null when the page cannot be had or read.
 */
public class ShoutcastInfoTask extends CacheTask {
    /**
     * Used for both the connect and the read timeout, so each of those steps gives up after 15
     * seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public ShoutcastInfoTask(ProgressListener listener) {
        super(listener);
    }

    /** Takes the stream's URL. */
    @Override
    protected Object doInBackground(Object... params) {
        try {
            URL stream = new URL((String) params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // SHOUTcast servers give the page to browsers only; others get the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // Only a 200 reply reaches here; parse may still return null if the body is not a
                // valid status line.
                return parse(read(connection.getInputStream()));
            } finally {
                // In finally, so the connection is closed on the early null return and on a failed
                // read as well.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // MalformedURLException is an IOException. RuntimeException covers a parameter that is
            // not a String, and a non-HTTP URL whose connection cannot be cast to
            // HttpURLConnection.
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies only the count bytes each read filled and stops when read returns -1 at the
            // end of the stream.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // Decoded as one block after the whole body is in, so a multi-byte character split
            // across two buffers is still read correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The status in a page, or null without seven fields or with a figure that is no number. */
    static TrackMetadata parse(String page) {
        // The song title is last and may hold commas, so it takes the rest of the line.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven pieces means the page is not a status line, for example an empty body
        // or an HTML error page.
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The page's order is current, status, peak, max, unique, bitrate, and the constructor's
        // order differs. So "12,1,30,100,9,128,Ann - Tune" gives status 1, current 12, unique 9,
        // peak 30, max 100, bitrate 128 and the title "Ann - Tune".
        return new TrackMetadata(fields[6].trim(), figures[1], figures[0], figures[4], figures[2],
                figures[3], figures[5]);
    }
}
