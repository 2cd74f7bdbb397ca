/*
 * Supplies the lookUp and toResponse steps of TrackInfoTask for a remote URL: lookUp reads the
 * file's tags through a MediaMetadataRetriever, and toResponse turns the ID3Tag it returned into
 * an AudioResponse.
 */
package com.rallanor.rachideljay.Sounnah;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL. The Handler is given the ID3Tag; the
 * listener gets it as AudioResponse.fromID3 reads it.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(Audio462139.TrackInfoAsyncTaskListener listener) {
        super(listener);
    }

    public MetadataTask(Handler handler) {
        super(handler);
    }

    @Override
    Object lookUp(String url) throws IOException {
        // A new retriever per lookup; release in the finally block frees it also when
        // setDataSource or the tag reading throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers is the one that takes a network URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return ID3Tag.read(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    AudioResponse toResponse(Object result) {
        return AudioResponse.fromID3((ID3Tag) result);
    }
}
