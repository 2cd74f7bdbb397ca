/*
 * Handles only ACTION_SET_DOWNLOADED requests that carry a file name, key and path; anything else
 * is answered ERROR. It takes the map from the cache service's static caches, else reads the file,
 * else starts a new one, then sets the entry's path, pinned flag and state and writes the whole
 * map back. It runs in the foreground like the saver, sharing its notification helper and
 * broadcast form.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after the cache it was requested for stopped being current:
 * KEY becomes DOWNLOADED and pinned at PATH in the cache named AUDIO_CACHE_FILENAME, which is
 * saved. That cache is the map the cache service still holds under the name, if any (the one it
 * would adopt when the cache is selected again), else the app file, else a new map. Answers with
 * a local SAVED, CANCELLED or ERROR broadcast carrying the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.example.sounnah.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.sounnah.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.sounnah.extra.KEY";
    static final String EXTRA_PATH = "com.example.sounnah.extra.PATH";
    static final String BROADCAST_SAVED = "com.example.sounnah.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.example.sounnah.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.sounnah.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set from onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification, R.string.status_updating_cache);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || isEmpty(fileName) || isEmpty(key) || isEmpty(path)) {
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
            return;
        }
        try {
            // The held map is used first, so changes it has and the file does not yet are kept in
            // what is written.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Checked after the read and before any change, so a cancelled request leaves both the
            // map and the file untouched.
            if (this.cancelled) {
                AudioCacheSaver.broadcast(this, BROADCAST_CANCELLED, intent);
                return;
            }
            // If the entry had another file still on disk, setPath deletes it in the background;
            // for a map just read or created there is no deleteListener, so that outcome is not
            // reported.
            cache.setPath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The write follows all three changes on the same map, so the file holds them
            // together; a map held by the cache service is changed in memory as well.
            cache.write(this, fileName);
            AudioCacheSaver.broadcast(this, BROADCAST_SAVED, intent);
        } catch (IOException e) {
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
        }
    }

    private static boolean isEmpty(String text) {
        return (text == null) || (text.length() == 0);
    }
}
