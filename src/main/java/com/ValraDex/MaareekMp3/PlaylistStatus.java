/*
 * Life cycle states of a playlist's load, expand and save steps. Because they are stored by name,
 * renaming a constant breaks saved values.
 */
package com.ValraDex.MaareekMp3;

/**
 * Status of a playlist manager, stored by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
