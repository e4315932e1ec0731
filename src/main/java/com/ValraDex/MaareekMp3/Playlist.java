/*
 * Models a playlist and the two ways one is made. Playlist holds the items, the cursor and the
 * modes; advance and previous move the cursor through a play order that step gets from playOrder,
 * either the item indices in order or the shuffled list. PlaylistFile saves a Playlist as JSON in
 * private app storage and loads it back on a thread that another thread may cancel, with
 * compare-and-set state changes so that a cancel always wins. PlaylistExpander gathers AudioItems
 * from resource arrays, local folders and RSS feeds, and build() copies them, with its own fields,
 * into a new Playlist.
 */
package com.ValraDex.MaareekMp3;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of AudioItems with a current track, shuffle and repeat modes, and the player
 * state of the service that plays it. Indices are row positions in items; -1 means none.
 */
public class Playlist {
    private static final String TAG = "Playlist";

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
    /**
     * Public and replaceable. size() treats null as empty, so getItem, indexOf and indexOfUrl give
     * null or -1 on a null list instead of throwing.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Play order as indices into items while shuffled; null until shuffle() runs. */
    public List<Integer> shuffledItems;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistAddMode addMode = PlaylistAddMode.MANUAL;
    /** The state of the service while it plays this playlist; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 until set. setCurrentIndex stores any value without checking it, and getCurrentItem
     * returns null for a value outside the list.
     */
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
        // Compares raw indices, so isAt(-1) is true while nothing is current.
        return index == currentIndex;
    }

    /** The URL that keys the cache for the item at index, or null. */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // The first match by isSameAs wins; -1 when there is none, which includes an empty
            // list.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < size(); i++) {
            // Items with a null url are skipped, and a null url argument matches nothing.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist id; false for null. */
    public boolean matches(Playlist other) {
        // Two playlists without an id never match, not even each other.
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
        // Indices 0 to size()-1, so the new order has exactly one entry per item at the time of
        // the call; three items may give [2, 0, 1].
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
        // An empty list has no next track, whatever the modes are.
        if (size() == 0) {
            return false;
        }
        if (trigger == AddTrigger.AUTOMATIC) {
            // ONE_TRACK replays the current track: the cursor stays, and the result only says
            // whether it points at an item.
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
            // In MANUAL add mode a finished track does not lead on to another, so nothing plays
            // next.
            if (addMode != PlaylistAddMode.AUTOMATIC) {
                return false;
            }
        }
        // A MANUAL trigger reaches this line in every repeat mode, so Next under ONE_TRACK still
        // moves, but only ALL_TRACKS lets it wrap.
        return step(1);
    }

    /** Moves the cursor to the previous track in play order, wrapping only with ALL_TRACKS. */
    public boolean previous() {
        // Unlike advance, previous looks at neither ONE_TRACK nor addMode.
        return size() > 0 && step(-1);
    }

    private boolean step(int direction) {
        List<Integer> order = playOrder();
        // The position of the current index within the play order, not the index itself; -1 when
        // the cursor is unset or not in the order.
        int position = order.indexOf(currentIndex);
        // With no position, the first step lands on the start going forward and on the end going
        // back. For example, order [0, 1, 2] with cursor 1 and direction 1 gives position 1 and
        // next 2.
        int next = position < 0 ? (direction > 0 ? 0 : order.size() - 1) : position + direction;
        // Past either end, without ALL_TRACKS the cursor stays where it is and false is returned.
        if (next < 0 || next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wrapping: forward from the last position goes to 0 and back from the first goes to
            // the last, so cursor 2 moving forward in [0, 1, 2] becomes 0.
            next = next < 0 ? order.size() - 1 : 0;
        }
        // Maps the play position back to an item index: with shuffled order [2, 0, 1] and cursor
        // 0, position 1 steps to position 2 and the cursor becomes 1.
        currentIndex = order.get(next);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one built for a different item count, is rebuilt, so adding or
            // removing items reshuffles. An order of the right size is kept as it is.
            if (shuffledItems == null || shuffledItems.size() != size()) {
                shuffle();
            }
            return shuffledItems;
        }
        // The sequential order is built fresh on each call, with one entry per item.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Whether the resource-defined playlist holds an expandable entry (a folder or a feed), so
     * that it is expanded by its playlist manager rather than built directly. The type token alone
     * tells the kind, so the files array is not read.
     */
    public static boolean matchesResources(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        // Only the types array is read; an unknown token throws IllegalArgumentException out of
        // sourceOf.
        for (String token : context.getResources().getStringArray(trackTypesArrayId)) {
            if (sourceOf(token).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** The item kind named by a track-type token of the resource arrays. */
    private static AudioItem.Source sourceOf(String token) {
        // Tokens are matched exactly, including case.
        switch (token) {
            case "asset":
                return AudioItem.Source.ASSET;
            case "file":
                return AudioItem.Source.FILE;
            case "remote":
                return AudioItem.Source.REMOTE;
            case "live":
                return AudioItem.Source.LIVE_STREAM;
            case "folder":
                return AudioItem.Source.FOLDER;
            case "feed":
                return AudioItem.Source.FEED;
            default:
                throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. A loader is READING from its
     * creation until the file's text is in, then PARSING; another thread may set state to
     * CANCELLED at any time, and the reader never overwrites that.
     */
    public static class PlaylistFile {
        /**
         * READING and PARSING mean a load is under way; DONE means a load succeeded or the object
         * is a saver; FAILED and CANCELLED end a load.
         */
        public enum LoaderState { READING, PARSING, DONE, FAILED, CANCELLED }

        /**
         * Every transition in read expects a specific earlier state, so a CANCELLED set by another
         * thread is never replaced.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoaderState.class, "state");

        /**
         * Public, so a canceller sets CANCELLED by plain assignment; after that every
         * compare-and-set in read fails, because none of them expects CANCELLED.
         */
        public volatile LoaderState state;
        /** When the file read was written, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * Set only by the saver constructor or by a read that ends in DONE; null on a loader until
         * then.
         */
        private Playlist playlist;

        /** A loader, for read. */
        public PlaylistFile() {
            // Because a loader starts in READING, a cancel made before read is called makes read
            // stop without parsing.
            state = LoaderState.READING;
        }

        /** A saver of playlist, for write. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // A saver is DONE from the start, so read on it parses nothing and leaves the playlist
            // as it was, since read's transitions need READING.
            state = LoaderState.DONE;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException; malformed
         * content returns with hasFailed() true; a cancel returns with isCancelled() true.
         */
        public void read(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                // Taken after the open succeeds, so a missing file throws before lastModified is
                // set.
                lastModified = context.getFileStreamPath(filename).lastModified();
                byte[] buffer = new byte[8192];
                // The cancel flag is checked before each chunk of up to 8192 bytes, so reading
                // stops within one chunk of a cancel.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Marks a failure only while still READING, so an I/O error after a cancel leaves
                // CANCELLED. The exception is rethrown either way, including FileNotFoundException
                // for a missing file.
                STATE.compareAndSet(this, LoaderState.READING, LoaderState.FAILED);
                throw e;
            }
            // Fails only when the load was cancelled; the method then returns with no playlist and
            // the state still CANCELLED.
            if (!STATE.compareAndSet(this, LoaderState.READING, LoaderState.PARSING)) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8 and parsed in one go; an empty file makes
                // JSONObject throw, which counts as malformed.
                Playlist parsed = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                // fromJson returns null only after a cancel, and then this compare-and-set fails
                // as well, so the playlist is never set to null here.
                if (STATE.compareAndSet(this, LoaderState.PARSING, LoaderState.DONE)) {
                    playlist = parsed;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on a mode or source name that is not
                // a constant. Both kinds end in FAILED unless a cancel came first.
                Log.w(TAG, "Malformed playlist file " + filename, e);
                STATE.compareAndSet(this, LoaderState.PARSING, LoaderState.FAILED);
            }
        }

        /** The playlist read, or null when no read completed. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            byte[] bytes;
            try {
                // The JSON is built in full before the file is opened, because openFileOutput
                // truncates; a JSONException therefore leaves the old file intact and reaches the
                // caller as an IOException.
                bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE keeps the file to this app and replaces any earlier content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The read failed: on content that is no playlist (read returned) or on an I/O error (read threw). */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isParsing() {
            return state == LoaderState.PARSING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            // Null fields drop out of each item's object, since JSONObject.put with a null value
            // removes the key; duration and source are always written.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("url", item.url)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("date", item.date)
                        .put("duration", item.duration).put("source", item.source.name()));
            }
            // Modes are stored by enum name and currentIndex as a number, so renaming a constant
            // makes files written earlier fail to parse.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("title", playlist.title).put("subtitle", playlist.subtitle)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("artUri", playlist.artUri).put("copyright", playlist.copyright)
                    .put("link", playlist.link).put("folder", playlist.folder)
                    .put("className", playlist.className).put("ownerKey", playlist.ownerKey)
                    .put("addMode", playlist.addMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        /** The playlist in json; null strings are absent keys. Stops early, giving null, on a cancel. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // optString with a null fallback turns an absent key back into null, the reverse of
            // put dropping null values.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artUri = json.optString("artUri", null);
            playlist.copyright = json.optString("copyright", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            playlist.ownerKey = json.optString("ownerKey", null);
            // getString throws JSONException for a missing mode and valueOf throws
            // IllegalArgumentException for an unknown one; read turns both into FAILED.
            playlist.addMode = PlaylistAddMode.valueOf(json.getString("addMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Taken as stored, with no check against the item count.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // Checked once per item, so a cancel during a long list ends parsing early.
                if (isCancelled()) {
                    return null;
                }
                JSONObject object = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Source.valueOf(object.getString("source")),
                        object.optString("url", null), object.optString("title", null),
                        object.optString("description", null));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.date = object.optString("date", null);
                // duration is required: an item without it throws JSONException and fails the
                // whole file.
                item.duration = object.getInt("duration");
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist: in an activity from the resource arrays (withResources), in a playlist
     * manager by expanding folder and feed entries into their tracks (addTracks). The id's part
     * before "/" is the asset folder and the owner key of the playlist built.
     */
    public static class PlaylistExpander {
        /**
         * READING until addTracks starts, EXPANDING while it runs, DONE after it; withResources
         * leaves the phase unchanged.
         */
        private enum Phase { READING, EXPANDING, DONE }

        /**
         * With namespace processing on, elements in this namespace get the itunes: prefix in
         * parseFeed's paths, whatever prefix the feed itself uses.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Lower-case only, but the file's extension is lower-cased before the lookup, so Song.MP3
         * is accepted.
         */
        private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
                "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "amr", "mid", "wma");

        /**
         * The playlist id; build() also derives folder and ownerKey from it.
         */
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

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that isReading and isExpanding see the phase set on the expanding thread,
         * and so that addTracks sees a cancel made on another thread.
         */
        private volatile Phase phase = Phase.READING;
        private volatile boolean cancelled;
        /** An entry could not be expanded, so build() gives null. */
        private boolean failed;

        /** A builder for an activity's playlist. */
        public PlaylistExpander(Context context) {
            name = null;
        }

        /** An expander for the playlist with this id and name. */
        public PlaylistExpander(String id, String name) {
            key = id;
            this.name = name;
        }

        /** Adds one track per index of the four arrays, as they are. */
        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] trackTypes = resources.getStringArray(trackTypesArrayId);
            // Every index of files also reads the other three arrays, so they must be at least as
            // long as files. Folder and feed entries are added as plain items here and are not
            // expanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(sourceOf(trackTypes[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds one track per index, a folder entry replaced by the audio files of that folder and
         * a feed entry by the feed's episodes. Stops at a cancel, or at an entry that cannot be
         * expanded.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The phase changes once before the loop and once after it.
            phase = Phase.EXPANDING;
            // cancelled and failed are tested before each entry, so an expansion under way
            // completes and later entries are skipped. build() then gives null after a failure,
            // but the partial list after a cancel.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                // An unknown type token throws IllegalArgumentException, which is not caught here.
                AudioItem.Source source = sourceOf(trackTypes[i]);
                try {
                    if (source == AudioItem.Source.FOLDER) {
                        addFolder(files[i]);
                    } else if (source == AudioItem.Source.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                    }
                } catch (IOException | XmlPullParserException e) {
                    // Only addFeed throws these; a folder that cannot be listed adds nothing and
                    // is not a failure.
                    Log.w(TAG, "Cannot expand " + files[i], e);
                    failed = true;
                }
            }
            phase = Phase.DONE;
            return this;
        }

        /** The playlist built; null when an entry could not be expanded. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.author = author;
            playlist.artUri = artUri;
            playlist.copyright = copyright;
            playlist.link = link;
            // The key up to the first "/", or the whole key when there is none: "music/rock" gives
            // "music", "music" gives "music", and null stays null.
            playlist.folder = key == null || key.indexOf('/') < 0 ? key : key.substring(0, key.indexOf('/'));
            playlist.ownerKey = playlist.folder;
            playlist.className = className;
            playlist.addMode = addMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, so later addTracks calls do not change a playlist already built;
            // the AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops addTracks before its next entry; may be called from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created, not yet expanding. */
        public boolean isReading() {
            return phase == Phase.READING;
        }

        public boolean isExpanding() {
            return phase == Phase.EXPANDING;
        }

        /**
         * The audio files of a folder on external storage (or at an absolute path), by name; none
         * when the folder cannot be listed.
         */
        private void addFolder(String path) {
            // A relative path is taken under the external storage root, so "Music/Talks" becomes
            // that root plus /Music/Talks.
            File folder = new File(path).isAbsolute() ? new File(path)
                    : new File(Environment.getExternalStorageDirectory(), path);
            // Only regular files with a non-empty name before the last dot and a listed extension
            // pass: "track.mp3" passes, ".mp3" and "notes.txt" do not.
            File[] files = folder.listFiles(file -> {
                int dot = file.getName().lastIndexOf('.');
                return file.isFile() && dot > 0
                        && AUDIO_EXTENSIONS.contains(file.getName().substring(dot + 1).toLowerCase(Locale.ROOT));
            });
            // listFiles gives null when the path is not a folder or cannot be read.
            if (files == null) {
                return;
            }
            // File sorts by path name, so the tracks follow name order.
            Arrays.sort(files);
            for (File file : files) {
                String fileName = file.getName();
                // The title is the name without its extension, so "01 Intro.mp3" gives "01 Intro";
                // the filter guarantees that there is a dot.
                items.add(new AudioItem(AudioItem.Source.FILE, file.getAbsolutePath(),
                        fileName.substring(0, fileName.lastIndexOf('.')), ""));
            }
        }

        /** The episodes of an RSS 2.0 feed; the channel fills the playlist's fields. */
        private void addFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                // Any status other than 200 throws, and addTracks then marks the expansion failed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces processed, getNamespace returns the namespace URI, which
                    // parseFeed compares with ITUNES_NS.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser take the encoding from the XML declaration
                    // or from the bytes.
                    parser.setInput(in, null);
                    parseFeed(parser);
                }
            } finally {
                // Runs even when the status check or the parsing throws.
                connection.disconnect();
            }
        }

        /**
         * Walks the feed keeping the path of the open elements ("/rss/channel/item/title"; iTunes
         * elements as "itunes:name", other namespaced ones as "other:name"). A feed that ends with
         * elements still open is an error.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String path = "";
            StringBuilder text = new StringBuilder();
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String namespace = parser.getNamespace();
                    // An element without a namespace adds just its name, so itunes:duration inside
                    // an item gives /rss/channel/item/itunes:duration.
                    path += "/" + (namespace.isEmpty() ? "" : ITUNES_NS.equals(namespace) ? "itunes:" : "other:")
                            + parser.getName();
                    // Text is collected only since the last start tag, so a leaf element's value
                    // never includes text that came before it.
                    text.setLength(0);
                    if (path.equals("/rss/channel/item")) {
                        // Each item starts as a remote track with an empty url and title, and its
                        // fields are filled in as its children end.
                        item = new AudioItem(AudioItem.Source.REMOTE, "", "", null);
                    } else if (path.equals("/rss/channel/item/enclosure")) {
                        // Read at the start tag; a later enclosure in the same item replaces an
                        // earlier one.
                        item.url = parser.getAttributeValue(null, "url");
                    } else if (path.equals("/rss/channel/itunes:image")) {
                        // Both itunes:image and image/url set artUri, so whichever comes later in
                        // the feed wins.
                        artUri = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // next() reports CDATA sections as TEXT too, and text split over several
                    // events is joined here.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    // Whitespace around the text is trimmed before it is stored.
                    String value = text.toString().trim();
                    switch (path) {
                        case "/rss/channel/title": title = value; break;
                        case "/rss/channel/itunes:subtitle": subtitle = value; break;
                        case "/rss/channel/description": description = value; break;
                        case "/rss/channel/itunes:author": author = value; break;
                        case "/rss/channel/image/url": artUri = value; break;
                        case "/rss/channel/copyright": copyright = value; break;
                        case "/rss/channel/link": link = value; break;
                        case "/rss/channel/item/title": item.title = value; break;
                        case "/rss/channel/item/description": item.description = value; break;
                        case "/rss/channel/item/pubDate": item.date = value; break;
                        case "/rss/channel/item/itunes:duration": item.duration = seconds(value); break;
                        // The item is kept only if hasUrl() holds once all its children, the
                        // enclosure among them, have been seen.
                        case "/rss/channel/item":
                            if (item.hasUrl()) {
                                items.add(item);
                            }
                            break;
                        default:
                            break;
                    }
                    // Pops the element that ended: /rss/channel/title becomes /rss/channel.
                    path = path.substring(0, path.lastIndexOf('/'));
                    text.setLength(0);
                }
            }
            if (!path.isEmpty()) {
                throw new XmlPullParserException("Feed ends inside " + path);
            }
        }

        /** Seconds of an itunes:duration, "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable. */
        private static int seconds(String duration) {
            int seconds = 0;
            try {
                // Each part shifts the total up by one unit of 60: "1:02:03" gives (1 × 60 + 2) ×
                // 60 + 3 = 3723, and "12:05" gives 725.
                for (String part : duration.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // A part that is not a number, the empty string included, makes the whole value 0,
                // as for "" or "1:xx".
                return 0;
            }
            return seconds;
        }
    }
}
