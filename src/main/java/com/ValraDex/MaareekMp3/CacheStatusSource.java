package com.ValraDex.MaareekMp3;

/**
 * Gives the cache status and saved position of a file, keyed by its URL.
 */
public interface CacheStatusSource {
    /** The saved position in milliseconds, or -1 when none is known. */
    int getProgress(String file);

    /** The cache status, NONE when the file is unknown. */
    CacheItem.Status getStatus(String file);
}
