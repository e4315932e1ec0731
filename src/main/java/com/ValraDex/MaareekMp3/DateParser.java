/*
 * Turns a feed date string into a Date: ISO zone suffixes are first rewritten as RFC 822 offsets,
 * then each pattern is tried in order with a strict US-locale SimpleDateFormat until one consumes
 * the whole text.
 */
package com.ValraDex.MaareekMp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 pubDates (with or without the weekday and the
 * seconds, zone as a name or an offset) and ISO 8601 dates and times.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date the whole text stands for, or null if no form fits it. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // ISO zones "Z" and "+01:00" become the RFC 822 offsets "+0000" and "+0100".
        String value = text.trim().replaceFirst("(T[0-9:.]+)Z$", "$1+0000")
                .replaceFirst("(T[0-9:.]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Example: "2020-01-05T10:00Z" becomes "2020-01-05T10:00+0000"; both seconds patterns
        // fail, "yyyy-MM-dd'T'HH:mmZ" fits.
        for (String pattern : PATTERNS) {
            // A new format per attempt because SimpleDateFormat keeps parse state; Locale.US gives
            // English month and weekday names.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // Strict parsing rejects fields out of range such as day 32, and the index check
            // rejects trailing text, so "2020-01-05T10:00" fails every pattern.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
