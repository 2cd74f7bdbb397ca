/*
 * Holds the mutable record kept for one track uri: its state, whether it is pinned, where its file
 * lives and the playback position. The shared empty() instance stands for any uri no map tracks,
 * while copy() produces a separate instance with the same four values, so a changed copy never
 * alters the original.
 */
package com.rallanor.rachideljay.Sounnah;

/**
 * One entry of an {@link AudioCacheMap}: what is known about one track uri. The screens read the
 * fields of the item the cache service hands out; only the map changes them.
 */
public class CacheItem {

    /**
     * Download states set by the cache service, and play states the screens mirror from the
     * player, so one list row can show either.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Handed out for uris no map tracks. Shared, so it must never be given to a map to change.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * The downloaded file is kept: the entry counts as cached.
     */
    public boolean pinned;
    /**
     * Absolute path of the downloaded file, or "" before a path is allocated.
     */
    public String filePath = "";
    /**
     * Playback position in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Field-by-field copy; the fields are primitives, an enum and an immutable String, so the copy
     * shares nothing that can change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.pinned = this.pinned;
        item.filePath = this.filePath;
        item.progress = this.progress;
        return item;
    }
}
