/*
 * Callback for receiver-mode tag tasks; the arguments come in the order TagLoaderTask extracts the
 * tags.
 */
package com.ValraDex.MaareekMp3;

/**
 * Receives the tags a tag task read, on the main thread. Each is null when the file has no such
 * tag or could not be read.
 */
public interface TrackInfoReceiver {
    void onTrackInfoReceived(String title, String album, String artist, String year);
}
