/*
 * Holds the four text tags of an audio file and builds them from a MediaMetadataRetriever whose
 * data source is already set, taking the year from the date tag when the year tag is absent or
 * empty.
 */
package com.rallanor.rachideljay.Sounnah;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/**
 * The tags of an audio file that the track-info dialog shows. Each is null when the file does not
 * carry it.
 */
public class ID3Tag {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public ID3Tag(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source. Files without a year tag often carry a
     * recording date such as "20040611T000000.000Z"; its first four digits stand in for the year.
     */
    static ID3Tag read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (TextUtils.isEmpty(year)) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Only a date beginning with four digits is used; anything else, such as an empty
            // string or one starting with a letter, leaves the year null.
            year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : null;
        }
        // Title, artist and album are kept as the retriever returns them, null when absent.
        return new ID3Tag(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year);
    }
}
