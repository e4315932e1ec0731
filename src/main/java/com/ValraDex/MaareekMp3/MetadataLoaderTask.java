/*
 * A TagLoaderTask whose source is a bundled asset: setDataSource points the retriever at the
 * asset's byte range and then releases the descriptor.
 */
package com.ValraDex.MaareekMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. It takes the asset's AssetFileDescriptor and closes it.
 */
public class MetadataLoaderTask extends TagLoaderTask {
    public MetadataLoaderTask(ProgressListener listener) {
        super(listener);
    }

    public MetadataLoaderTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, Object source)
            throws IOException {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            // Offset and length are needed because an asset descriptor covers a slice of a larger
            // packaged file, not the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed in finally, also when setDataSource throws; the retriever does not need the
            // descriptor once the call has returned.
            afd.close();
        }
    }
}
