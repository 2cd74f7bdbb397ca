/*
 * Describes one track and carries it between components as a Parcelable. The source tells the
 * player how to open the uri. isSameAs decides whether a requested track is the one already
 * loaded, and it compares source, uri and title but not the other tags.
 */
package com.rallanor.rachideljay.Sounnah;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track: a file in the app's assets, a remote file or a live stream. An asset's uri is its
 * path relative to the playlist folder; the others are URLs.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * The uri is empty, so isPlayable is false for this placeholder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", Source.ASSET);

    public String title;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String title, String uri, Source source) {
        this.title = title;
        this.uri = uri;
        this.source = source;
    }

    /**
     * The shared placeholder that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Remote files and live streams have a URL worth sharing.
     */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    public boolean isPlayable() {
        return !TextUtils.isEmpty(uri);
    }

    /**
     * Album, artist, year and description are ignored. For example, two items with the same source
     * and uri but titles "A" and "B" are not the same track.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe: two nulls are the same, a null and a track are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // If a is null and b is not, the identity test fails and the second part is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    /**
     * Fields are read back in exactly the order writeToParcel writes them, so a field added to one
     * method must be added at the same position in the other. The item is built with ASSET first
     * and then given the real source read from the parcel's last string.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            AudioItem item = new AudioItem(title, uri, Source.ASSET);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
