/*
 * Fetches one URL with HttpURLConnection: the status code and content type are checked before any
 * byte is written, copy() streams the body into a sibling .part file while the listener sees
 * progress and may stop it, and only a complete copy replaces the target. The nested finally
 * blocks delete the part file on any failure or stop and disconnect the connection in every case.
 */
package com.ValraDex.MaareekMp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download of one address to a file. The body goes to a ".part" file next to the
 * target, which is renamed to the target only when the download is complete, so a failed or
 * cancelled download leaves nothing behind.
 */
public final class DownloadTask {
    /** Told of the size and progress of a download, and asked whether to stop. */
    public interface ProgressListener {
        /** The length the server announced, 0 if unknown; called before any progress. */
        void setTotalBytes(long totalBytes);

        /** Called after each step of bytes and once at the end; true stops the download. */
        boolean onProgress(long progressBytes);

        /**
         * Bytes between progress reports, read once at the start of the copy; 0 or less makes
         * every read report.
         */
        int getProgressStepBytes();
    }

    private DownloadTask() {
    }

    /**
     * Downloads url to file, replacing it. acceptHeader (the Accept request header) and
     * unacceptableMimeTypes (content types refused with an IOException) may be null. Returns
     * normally, without a file, when the listener asks to stop.
     */
    public static void download(String url, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code;
            try {
                // getResponseCode opens the connection, so network failures surface here and are
                // rewrapped with the URL.
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw new IOException("Unable to reach " + url, e);
            }
            if (code < 200 || code >= 300) {
                throw new IOException("The server answered " + code + " " + connection.getResponseMessage() + " for " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Keeps only the media type, lowercased, so "Text/HTML; charset=utf-8" is compared
                // as "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(url + " is not audio: the server sent " + mimeType);
                }
            }
            // getContentLengthLong gives -1 when the length is unknown; clamping turns that into
            // the 0 the listener takes as unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            listener.setTotalBytes(total);
            File part = new File(file.getPath() + ".part");
            boolean complete = false;
            try {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    complete = copy(in, out, listener);
                }
                // Reads as (exists && !delete) || !renameTo: a target that cannot be deleted fails
                // before any rename is tried; otherwise the rename itself must succeed.
                if (complete && (file.exists() && !file.delete() || !part.renameTo(file))) {
                    complete = false;
                    throw new IOException("Unable to write " + file);
                }
            } finally {
                // Covers a stop, a failed copy and a failed replace alike; after a successful
                // rename there is no part file left to delete.
                if (!complete) {
                    part.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies the body, reporting each step and the end; false when the listener said stop. */
    private static boolean copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
        long step = listener.getProgressStepBytes();
        long bytes = 0;
        long nextReport = step;
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            bytes += count;
            if (bytes >= nextReport) {
                if (listener.onProgress(bytes)) {
                    return false;
                }
                // The next report waits a full step past the bytes actually reached: with a
                // 65536-byte step, a report at 70000 bytes puts the next one at 135536.
                nextReport = bytes + step;
            }
        }
        // The closing report always comes, even right after a step report, and a stop asked here
        // still discards the download.
        return !listener.onProgress(bytes);
    }
}
