/*
 * Declares what a client may do with the download cache, every operation keyed by the track uri
 * string, plus a listener the cache informs after each entry change. A client starts a fetch with
 * enqueueDownload, reads entries back through getCacheItem, isTracked, isCached and getFilePath,
 * and records pinning, state and playback position through the setters.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.PendingIntent;

/**
 * What a client of the download cache may ask of it, keyed by track uri. AudioCacheService is the
 * implementation; clients reach it through its binder.
 */
public interface CacheController {

    /**
     * Told of every change of a cache entry, with the entry's state after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /**
     * Starts downloading fromUri unless a download of it is already pending. overwrite forces a
     * fresh copy even when one is cached; autoplay asks for autoplayIntent to be sent once the
     * file is there.
     */
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean triggerDownload(String key);

    boolean deleteCache(String key);

    /**
     * Makes the cache stored in the app file named key the current one.
     */
    void selectCache(String key);

    void setStatus(String key, CacheItem.CacheState state);

    void setPinned(String key, boolean pinned);

    /**
     * Records the playback position, in milliseconds.
     */
    void setProgress(String key, int progress);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
