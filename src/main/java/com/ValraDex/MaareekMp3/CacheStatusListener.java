/*
 * Callback through which an AudioCacheMap reports each file's new status.
 */
package com.ValraDex.MaareekMp3;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
