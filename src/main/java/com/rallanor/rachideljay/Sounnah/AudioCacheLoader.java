/*
 * Runs on the IntentService worker thread, one request at a time: it checks the FILENAME extra,
 * reads the map with AudioCacheMap.read and hands it to AudioCacheService.putCache. onDestroy sets
 * cancelled, which is checked after the read, so a map read while the service is stopping is
 * dropped rather than published. The answers reuse AudioCacheSaver's extra name and broadcast
 * helper.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a cache map and puts it in the cache service's static caches
 * under that name before answering LOADED, so the service finds it there. Other answers:
 * FILE_NOT_FOUND, CANCELLED (stopped before the map was handed over) and ERROR. Every answer is
 * a local broadcast carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.example.sounnah.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.example.sounnah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.example.sounnah.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.sounnah.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // An empty name is treated like a missing one and never reaches the file system.
        if ((fileName == null) || (fileName.length() == 0)) {
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
            return;
        }
        AudioCacheMap cache;
        try {
            cache = AudioCacheMap.read(this, fileName);
        } catch (FileNotFoundException e) {
            AudioCacheSaver.broadcast(this, BROADCAST_FILE_NOT_FOUND, intent);
            return;
        } catch (IOException e) {
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
            return;
        }
        if (this.cancelled) {
            AudioCacheSaver.broadcast(this, BROADCAST_CANCELLED, intent);
            return;
        }
        // putCache comes before the LOADED broadcast so a receiver that looks the map up by name
        // finds it.
        AudioCacheService.putCache(fileName, cache);
        AudioCacheSaver.broadcast(this, BROADCAST_LOADED, intent);
    }
}
