/*
 * Keeps per-URL cache records (status, pinned flag, file path, playback position) in an
 * access-ordered LinkedHashMap bounded by capacity, and serialises them to a versioned binary
 * stream. Every mutator works under the object's lock and then calls deleteEvicted, which removes
 * the files of entries pushed out by removeEldestEntry once the lock is released. Status changes
 * go to statusListener and file deletions to mapListener; each is read into a local first, because
 * the fields are volatile and can be swapped from another thread. Readers get copies, so callers
 * never change entries behind the lock.
 */
package com.ValraDex.MaareekMp3;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by audio URL. It holds at most capacity entries;
 * adding one more evicts the least recently used entry and deletes its downloaded file. All
 * methods are thread-safe: the main thread changes the map while the saver and updater services
 * read and write it on their worker threads. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    /** Told of the deletions the map runs itself, i.e. the files of evicted entries. */
    public interface MapListener {
        void onDeleteResult(String filename, String path, boolean result);
    }

    /** The shared empty map; it has no room, so it stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Version tag of the serialised form written by {@link #write}. */
    private static final int FORMAT_VERSION = 1;

    /**
     * Volatile so a listener set on one thread is seen by code that reads it outside the lock on
     * another.
     */
    public volatile MapListener mapListener;
    public volatile CacheStatusListener statusListener;

    private final int capacity;
    /**
     * Guarded by this object's lock. Because it is access-ordered, even reads such as getStatus,
     * isCached and getProgress move a key to the most recent end, while hasItem's containsKey does
     * not.
     */
    private final LinkedHashMap<String, CacheItem> items;
    /** Entries evicted by the last put, collected under the lock and cleaned up after it. */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

    public AudioCacheMap(int capacity, MapListener listener) {
        this.capacity = capacity;
        this.mapListener = listener;
        // Access order: every read or write of a key makes it the most recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each insertion. With capacity 2, putting a and b,
                // reading a, then putting c evicts b, the least recently used; capacity 0 evicts
                // every new entry at once.
                if (size() > AudioCacheMap.this.capacity) {
                    // The entry is only recorded here, under the lock; its file is deleted later
                    // by deleteEvicted, so no disk work happens while the lock is held.
                    evicted.add(eldest);
                    return true;
                }
                return false;
            }
        };
    }

    /** The directory downloads go to, in the app's folder on external storage. */
    public String getCurrentPath() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
        return dir.getAbsolutePath();
    }

    /**
     * The file a new download of key is written to: the name guessed from the URL, prefixed with
     * the key's hash so that equal names from different addresses do not collide.
     */
    public String getTempPath(String key) {
        // The hash is written as unsigned hex, so a key whose hashCode is 255 gets the prefix ff_
        // before the guessed name.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCurrentPath(), name).getAbsolutePath();
    }

    /**
     * The local path of key's file. A name that is not a key (such as an item's fileName) is
     * returned as is when absolute and resolved against the download directory otherwise; null
     * or empty gives "".
     */
    public String getLocalPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        // Only the map lookup needs the lock; the File checks below run without it.
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                // A key that has an entry but no recorded file gives "" instead of falling through
                // to the path rules below.
                return item.fileName != null ? item.fileName : "";
            }
        }
        File file = new File(key);
        // Examples: /sdcard/a.mp3 comes back unchanged, while a.mp3 becomes a.mp3 inside the
        // download directory.
        return file.isAbsolute() ? key : new File(getCurrentPath(), key).getAbsolutePath();
    }

    /** The name of key's file without its directory, or "" if it has none. */
    public String getFileName(String key) {
        String path = getLocalPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Whether a downloaded copy of key is recorded (its pinned flag). */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An entry that exists but is not pinned counts as not cached; AudioService relies on this
        // to choose between the local file and the stream.
        return item != null && item.pinned;
    }

    /** A copy of key's entry, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, so changing the result does not change the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** The saved playback position in milliseconds, -1 for an unknown key. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            // entry() may add a new key and so evict another; deleteEvicted after the block
            // removes the evicted entry's file.
            entry(key).fileName = path;
        }
        deleteEvicted();
    }

    public void setFlag(String key, boolean flag) {
        synchronized (this) {
            entry(key).pinned = flag;
        }
        deleteEvicted();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        deleteEvicted();
    }

    /**
     * Saves position and status in one step under the lock, reporting a status change to
     * statusListener just as setStatus does.
     */
    public void setProgress(String key, int progress, CacheItem.Status status) {
        update(key, progress, true, status);
    }

    /** Sets key's status, creating the entry if needed; a change is told to statusListener. */
    public void setStatus(String key, CacheItem.Status status) {
        update(key, 0, false, status);
    }

    /**
     * Shared by setStatus and the three-argument setProgress. The old status is compared before it
     * is overwritten, so the listener fires only on an actual change, and it is called after the
     * lock is released and the file cleanup has run.
     */
    private void update(String key, int progress, boolean setProgress, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            if (setProgress) {
                item.progress = progress;
            }
            changed = item.status != status;
            item.status = status;
        }
        deleteEvicted();
        // Read once into a local so that a concurrent reset of the volatile field cannot turn into
        // a call on null.
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Copies the entries of other into this map. On a key held by both, other's entry wins, but
     * this map's file record is kept when other's entry has no file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under other's lock before this map's lock is taken, so the two
        // locks are never held together. Its entries are copies, so changing incoming below leaves
        // other untouched.
        Map<String, CacheItem> source = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : source.entrySet()) {
                CacheItem incoming = e.getValue();
                CacheItem existing = items.get(e.getKey());
                // Example: this map holds k with /x.mp3 and pinned true, while other holds k as
                // STREAMING with no file; the merged entry is STREAMING with /x.mp3 and pinned
                // true.
                if (existing != null && (incoming.fileName == null || incoming.fileName.length() == 0)) {
                    incoming.fileName = existing.fileName;
                    incoming.pinned = existing.pinned;
                }
                // Inserting in other's order, least recently used first, makes the merged keys the
                // most recent in that same order, and may evict this map's older entries.
                items.put(e.getKey(), incoming);
            }
        }
        deleteEvicted();
    }

    /** Writes every entry, least recently used first, so that {@link #read} keeps the order. */
    public void write(OutputStream stream) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: version int, entry count int, then per entry the key, status name, pinned
        // boolean, file name and progress int; read must follow exactly this order. writeUTF
        // throws UTFDataFormatException for a string over 65535 encoded bytes.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            // A null file name is written as "", so it reads back as "" rather than null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
        // Flushes without closing; the caller owns the stream.
        out.flush();
    }

    /** Reads what {@link #write} wrote into a new map without listeners. */
    public static AudioCacheMap read(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Any other version fails the whole read, which AudioCacheLoader reports as ERROR.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        // The new map has no listeners, so evictions while reading delete files without being
        // reported.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // Status is stored by enum name, so renaming a constant makes existing files
                // unreadable.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status in cache file", e);
            }
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            synchronized (map) {
                // Entries go in in file order, which write made least recently used first, so the
                // access order survives a round trip; when count exceeds capacity the earliest
                // entries are evicted.
                map.items.put(key, item);
            }
        }
        map.deleteEvicted();
        return map;
    }

    /** Copies of the entries, least recently used first. */
    private synchronized Map<String, CacheItem> snapshot() {
        // Iterating a LinkedHashMap's entrySet does not count as access, so taking a snapshot
        // leaves the order unchanged.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    /** key's entry, created if absent; called with the lock held. */
    private CacheItem entry(String key) {
        // get here also marks an existing key as most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Deletes the files of the entries evicted so far and reports each to mapListener. */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> gone;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so each evicted entry is handled once even if two
            // threads call this together.
            gone = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> e : gone) {
            String path = e.getValue().fileName;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // Only files that still exist are deleted and reported; an entry with no file, or
                // whose file is already gone, produces no callback.
                if (file.exists()) {
                    boolean result = file.delete();
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDeleteResult(e.getKey(), path, result);
                    }
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
