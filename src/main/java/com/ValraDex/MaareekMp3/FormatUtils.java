/*
 * Static helpers that turn milliseconds, seconds and byte counts into the strings and integer
 * values shown for playback and downloads.
 */
package com.ValraDex.MaareekMp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download progress.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** A time in milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatTime(int millis) {
        // Whole seconds, with the remainder dropped: 3725999 ms gives 3725 s and so 1:02:05.
        return formatElapsed(millis / 1000L);
    }

    /** A duration in seconds, in the format of {@link #formatTime(int)}. */
    public static String formatSeconds(int seconds) {
        return formatElapsed(seconds);
    }

    private static String formatElapsed(long seconds) {
        long hours = seconds / 3600;
        // Minutes wrap at 60 because hours take the rest: 3725 s gives 1 hour, 2 minutes and 5
        // seconds.
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        // Under an hour the minutes are not padded: 125 s gives 2:05.
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** Fills a two-argument format (downloaded, total) with the sizes in readable units. */
    public static String formatDownloadProgress(Context context, long progressBytes,
            long totalBytes, String format) {
        // formatFileSize picks the units for the context, so the two sizes may come out in
        // different units.
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills a one-argument format with the downloaded size, for a download of unknown size. */
    public static String formatDownloadProgress(Context context, long progressBytes,
            String format) {
        return String.format(format, Formatter.formatFileSize(context, progressBytes));
    }

    /** A byte count as a ProgressBar value: exact up to Integer.MAX_VALUE, capped above. */
    public static int toProgressValue(long bytes) {
        // Capped before the cast, so 3 GiB, which is above Integer.MAX_VALUE, gives
        // Integer.MAX_VALUE and not a wrapped negative number.
        return (int) Math.min(bytes, Integer.MAX_VALUE);
    }
}
