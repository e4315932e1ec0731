/*
 * Holds the per-URL state kept in an AudioCacheMap and the status values shown beside playlist
 * rows; each status carries a string resource id, and 0 marks the statuses that show no text.
 */
package com.ValraDex.MaareekMp3;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache and playback status of a URL, whether a downloaded copy
 * is kept (pinned), the path of that copy and the saved playback position.
 */
public class CacheItem {
    public enum Status {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(0),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(0),
        STREAMING(R.string.status_streaming),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /** The text shown for this status; empty for NONE, READY and STOPPED. */
        public String getLabel(Context context) {
            return labelId == 0 ? "" : context.getString(labelId);
        }
    }

    public Status status = Status.NONE;
    public boolean pinned;
    public String fileName;
    /**
     * Saved position in milliseconds; it stays -1 until a position is saved, the same value
     * CacheStatusSource reports as none known.
     */
    public int progress = -1;

    /** A new item that stands for a URL the cache does not know. */
    public static CacheItem empty() {
        // Every call builds a fresh item (NONE, unpinned, no file, progress -1), so a caller may
        // change it without touching any stored entry.
        return new CacheItem();
    }
}
