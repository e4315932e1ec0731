/*
 * Reads a track's four tags with MediaMetadataRetriever in the background and delivers them in one
 * of two forms, chosen by the constructor. Subclasses only supply setDataSource. doInBackground
 * returns the tags as an array in title, album, artist, year order. onPostExecute passes that
 * array to the receiver, or turns it into a TrackMetadata for the superclass's onPostExecute.
 */
package com.ValraDex.MaareekMp3;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Reads a track's title, album, artist and year tags. A TrackInfoReceiver gets the four tags; a
 * ProgressListener gets a TrackMetadata with the title, TrackMetadata.empty() when the track has
 * no title and null when it could not be read.
 */
abstract class TagLoaderTask extends CacheTask {
    /**
     * Null in listener mode; whether it is set decides which branch onPostExecute takes.
     */
    private final TrackInfoReceiver receiver;

    TagLoaderTask(ProgressListener listener) {
        super(listener);
        receiver = null;
    }

    TagLoaderTask(TrackInfoReceiver receiver) {
        // No listener is given to CacheTask, because in this mode the result goes to the receiver.
        super(null);
        this.receiver = receiver;
    }

    /** Points the retriever at the task's source. */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Object source)
            throws IOException;

    /** The tags title, album, artist and year, or null when the source cannot be read. */
    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An IOException or RuntimeException from setting the source or reading a tag ends in
            // a null result.
            setDataSource(retriever, params[0]);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
            };
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and on failure, so the retriever is released even when its
                // source could not be set.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        String[] tags = (String[]) result;
        if (receiver != null) {
            if (tags == null) {
                // A failed read still reaches the receiver, as four null tags.
                tags = new String[4];
            }
            receiver.onTrackInfoReceived(tags[0], tags[1], tags[2], tags[3]);
        } else if (tags == null) {
            super.onPostExecute(null);
        } else {
            // A null or empty title becomes the shared empty instance, which callers recognise by
            // identity.
            super.onPostExecute(TextUtils.isEmpty(tags[0])
                    ? TrackMetadata.empty() : new TrackMetadata(tags[0]));
        }
    }
}
