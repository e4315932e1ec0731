package com.ValraDex.MaareekMp3;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, shuffle and repeat modes, and the player
 * state of the service that plays it. Indices are row positions in items; -1 means none.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What moves the cursor: the user (Next), or the end of a track. */
    public enum AddTrigger { MANUAL, AUTOMATIC }

    /** Whether the end of a track moves on to the next one (music) or stops (podcasts). */
    public enum PlaylistAddMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String artUri;
    public String copyright;
    public String link;
    /** Asset folder of asset items; null or empty means the asset name alone. */
    public String folder;
    /** Activity class that shows the playlist's tracks. */
    public String className;
    /** Part of the owner's class name, tested with contains when className does not match. */
    public String ownerKey;
    public List<AudioItem> items = new ArrayList<>();
    /** Play order as indices into items while shuffled; null until shuffle() runs. */
    public List<Integer> shuffledItems;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistAddMode addMode = PlaylistAddMode.MANUAL;
    /** The state of the service while it plays this playlist; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    public int size() {
        return items == null ? 0 : items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isAt(int index) {
        return index == currentIndex;
    }

    /** The URL that keys the cache for the item at index, or null. */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist id; false for null. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** Playlists hold no shared state to refresh. */
    public static void refresh() {
    }

    /** Builds a new random play order over all items. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffledItems = order;
    }

    /**
     * Moves the cursor to the next track in play order. The end of a track keeps a ONE_TRACK
     * repeat on the same track and moves on only in AUTOMATIC add mode. At the end of the order the
     * cursor wraps only with ALL_TRACKS.
     *
     * @return true if there is a track to play at the cursor
     */
    public boolean advance(AddTrigger trigger) {
        if (size() == 0) {
            return false;
        }
        if (trigger == AddTrigger.AUTOMATIC) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
            if (addMode != PlaylistAddMode.AUTOMATIC) {
                return false;
            }
        }
        return step(1);
    }

    /** Moves the cursor to the previous track in play order, wrapping only with ALL_TRACKS. */
    public boolean previous() {
        return size() > 0 && step(-1);
    }

    private boolean step(int direction) {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        int next = position < 0 ? (direction > 0 ? 0 : order.size() - 1) : position + direction;
        if (next < 0 || next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = next < 0 ? order.size() - 1 : 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledItems == null || shuffledItems.size() != size()) {
                shuffle();
            }
            return shuffledItems;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Whether the resource-defined playlist holds an expandable entry (a folder or a feed), so
     * that it is expanded by its playlist manager rather than built directly.
     */
    public static boolean matchesResources(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    public static class PlaylistFile {
        public enum LoaderState { CANCELLED }

        public volatile LoaderState state;
        public long lastModified;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void read(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        public Playlist toPlaylist(Context context) {
            throw new UnsupportedOperationException("TODO");
        }

        public void write(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isReading() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isParsing() {
            throw new UnsupportedOperationException("TODO");
        }
    }

    /**
     * Builds a playlist, from the resource arrays in an activity or, in a playlist manager, by
     * expanding folder and feed entries into their tracks.
     */
    public static class PlaylistExpander {
        public String key;
        public String className;
        public PlaylistAddMode addMode = PlaylistAddMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String subtitle;
        public String description;
        public String author;
        public String artUri;
        public String copyright;
        public String link;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            key = id;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int trackTypesArrayId) {
            throw new UnsupportedOperationException("TODO");
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            throw new UnsupportedOperationException("TODO");
        }

        public Playlist build() {
            throw new UnsupportedOperationException("TODO");
        }

        public void cancel() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isCancelled() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isReading() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isExpanding() {
            throw new UnsupportedOperationException("TODO");
        }
    }
}
