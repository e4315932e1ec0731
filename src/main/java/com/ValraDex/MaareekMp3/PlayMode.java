/*
 * Chooses between streaming and downloading first. Because the value is stored by name, renaming a
 * constant breaks stored preferences.
 */
package com.ValraDex.MaareekMp3;

/**
 * How an episode that is neither local nor cached is played: streamed at once, or downloaded
 * first. Stored by name under PodcastPreferences' DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
