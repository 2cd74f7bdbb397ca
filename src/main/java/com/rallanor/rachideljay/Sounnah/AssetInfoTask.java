/*
 * Specialises TrackInfoTask for asset descriptors: lookUp reads the tags through a
 * MediaMetadataRetriever and toResponse turns the ID3Tag into an AudioResponse. Both constructors
 * only pass the listener or Handler through to TrackInfoTask.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets. An asset is a slice of the package file,
 * so the retriever reads the descriptor from the asset's offset for its length. The descriptor
 * the screen opened is closed here once read. The Handler is given the ID3Tag; the listener gets
 * it as AudioResponse.fromID3 reads it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Audio462139.TrackInfoAsyncTaskListener listener) {
        super(listener);
    }

    public AssetInfoTask(Handler handler) {
        super(handler);
    }

    @Override
    Object lookUp(AssetFileDescriptor asset) throws IOException {
        try {
            // The nested finally blocks release the retriever before the descriptor is closed, and
            // both happen even when reading throws.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                return ID3Tag.read(retriever);
            } finally {
                retriever.release();
            }
        } finally {
            asset.close();
        }
    }

    @Override
    AudioResponse toResponse(Object result) {
        // The cast holds because lookUp only returns what ID3Tag.read gives.
        return AudioResponse.fromID3((ID3Tag) result);
    }
}
