/*
 * An immutable value holding a song title and six stream figures. ShoutcastInfoTask fills all of
 * them from a status page, while the title-only constructor leaves every figure at zero. A single
 * shared empty instance lets callers detect a missing title by reference.
 */
package com.ValraDex.MaareekMp3;

/**
 * What a live stream's status page tells: the song playing, whether the stream is up, its
 * listeners and bitrate. The tag tasks also hand a file's title over in one of these.
 */
public class TrackMetadata {
    /**
     * Built once when the class loads, with an empty title and every figure at zero.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String songTitle;
    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;

    /**
     * The parameter order (status, current, unique, peak, max, bitrate) is not the order of the
     * status-page line, so callers map each field by position.
     */
    TrackMetadata(String songTitle, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** A title alone, with no stream figures. */
    TrackMetadata(String songTitle) {
        // With a status of zero, a title-only value always reads as an offline stream.
        this(songTitle, 0, 0, 0, 0, 0, 0);
    }

    /** The one instance that stands for no metadata; callers compare against it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when there is no title. */
    public String getSongTitle() {
        return songTitle;
    }
}
