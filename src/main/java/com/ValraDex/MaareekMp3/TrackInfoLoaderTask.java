/*
 * A tag loader whose source is a location string. Both constructors pass straight to
 * TagLoaderTask, and setDataSource picks the retriever call from the string's scheme.
 */
package com.ValraDex.MaareekMp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its URL (http or https) or file path.
 */
public class TrackInfoLoaderTask extends TagLoaderTask {
    public TrackInfoLoaderTask(ProgressListener listener) {
        super(listener);
    }

    public TrackInfoLoaderTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
        String location = (String) source;
        if (location.startsWith("http://") || location.startsWith("https://")) {
            retriever.setDataSource(location, new HashMap<String, String>());
        } else {
            retriever.setDataSource(location);
        }
    }
}
