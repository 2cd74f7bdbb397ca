/*
 * Keeps a map of audio download entries under a name and drives downloading, loading, saving and
 * deleting. It does this by starting separate worker services and reacting to their local
 * broadcasts. Requests arrive as intents through onStartCommand or as direct CacheController
 * calls, and worker results come back to four inner receivers registered in onCreate. The current
 * map and its name are the shared state, while the static caches table holds maps by name so a map
 * survives a switch and can be merged later. A counter of active downloads keeps the service in
 * the foreground with a progress notification until the last one ends, and the map is saved
 * whenever a change is newer than the last save.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files and keeps track of them in cache maps.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Assigned in onCreate and null before that; every broadcast method and both listener objects
     * dereference it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Turns a map's file-deletion outcome into a DELETED broadcast on success, or an ERROR
     * broadcast with a localized message naming the path on failure. It is attached to every map
     * this service adopts and detached from the current map in onDestroy.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Fields initialize in textual order and statusListener is declared below, so this map gets no
     * status listener here; onCreate attaches it, replacing the map only if it is null or the
     * shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * An empty name means the current map has nothing to be saved or loaded under; saveCache then
     * returns early and selectCache adopts the chosen name with merging.
     */
    private String currentFileName = "";
    /**
     * Stamped by every status change and by applied loads; compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the save in progress, so a cancelled or failed
     * save leaves the map counted as changed.
     */
    private long lastSaveTime;
    /**
     * Fetched in onCreate and used both to create the channel and to post progress updates under
     * the download notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update rewrites content text and progress on one
     * shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Finish handlers clamp a result below zero back to zero, so an unmatched finish broadcast
     * cannot leave the counter negative.
     */
    private int activeDownloads;

    // - static
    private static Map<String, AudioCacheMap> caches;
    /**
     * Null rather than empty when nothing is pending, so every reader checks for null first; each
     * removal resets it to null once the set becomes empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener, called after the local broadcast and only when non-null.
     */
    private CacheController.StatusListener listener;
    /**
     * Attached to each map the service makes current. Every change stamps lastChangeTime so a
     * later saveIfChanged writes it, then broadcasts STATUS_CHANGE carrying the key and the state.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            // - broadcast
            Intent intent = new Intent();
            intent.setAction("com.example.sounnah.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant's name string, not as the enum object.
            intent.putExtra("com.example.sounnah.extra.STATUS", state.name());
            intent.putExtra("com.example.sounnah.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Registers a map under a name in the table shared by all instances, or removes the name when
     * the map is null; a null or empty name is ignored. The table is a ConcurrentHashMap, created
     * on first use, which throws on null keys or values, so the checks here also keep put from
     * failing.
     */
    public static void putCache(final String fileName, AudioCacheMap cache)
    {
        if ((fileName == null) || (fileName.length() <= 0))
            return;

        if (AudioCacheService.caches == null)
            AudioCacheService.caches = new ConcurrentHashMap<>();

        if (AudioCacheService.caches != null)
            if (cache != null)
                AudioCacheService.caches.put(fileName, cache);
            else
                AudioCacheService.caches.remove(fileName);
    }

    /**
     * Returns null for a null or empty name, before anything was ever registered, or when nothing
     * is stored under the name; setCurrentCache treats null as the signal to start a load.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if ((fileName == null) || (fileName.length() <= 0))
            return null;

        return ((AudioCacheService.caches == null) ? null : AudioCacheService.caches.get(fileName));
    }

    /**
     * Records in the private preferences file that the named saved map is missing, using a key
     * with the notfound_ prefix. preload reads the same key and skips starting a loader for such a
     * name.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName == null) || (fileName.length() <= 0))
            return;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                // apply writes to disk in the background and does not block the receiver that
                // calls this; the new value is visible to later reads right away.
                editor.apply();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service, giving the client direct access to
        // the CacheController calls.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialized first because enqueueDownload and deleteCache both call isNetworkAvailable.
        NetworkUtils.init(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)(getSystemService(Context.NOTIFICATION_SERVICE));
        // On Android O and later a notification must name an existing channel, so the audio_cache
        // channel used by getDownloadNotificationBuilder is created here. It is low-importance and
        // shows no lights, vibration, badge or lock-screen content; creating an existing channel
        // again just updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // - Create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
            // - Configure the notification channel
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            this.notificationManager.createNotificationChannel(channel);
        }

        // Listeners are never attached to the shared EMPTY instance; a map already made by the
        // field initializer is kept.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY))
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        // Attached here because the status listener was still null when the field initializer
        // built the map.
        this.cacheMap.statusListener = this.statusListener;

        // Each receiver is created and registered only when its field is null, so the four
        // registrations happen at most once until onDestroy unregisters them and nulls the fields.
        if (this.downloaderReceiver == null) {
            // - Attach to the FileDownloader broadcasts
            IntentFilter downloaderFilter = new IntentFilter("com.example.sounnah.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.sounnah.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.sounnah.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.sounnah.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.sounnah.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        if (this.saverReceiver == null) {
            // - Attach to the saver broadcasts
            IntentFilter saverFilter = new IntentFilter("com.example.sounnah.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.sounnah.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.sounnah.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // An empty saverFileName means no save is in progress; saveCache and the saver
                // receiver both compare names against it.
                this.saverFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            // - Attach to the loader broadcasts
            IntentFilter loaderFilter = new IntentFilter("com.example.sounnah.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.sounnah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.sounnah.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.sounnah.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // An empty loaderFileName means no load is in progress, so loadCache will accept
                // any name.
                this.loaderFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            // - Attach to the updater broadcasts
            IntentFilter updaterFilter = new IntentFilter("com.example.sounnah.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.sounnah.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.sounnah.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no worker broadcast reaches a service that is being
     * torn down. Next a final save runs if anything changed, and only then are the listeners
     * detached from the map. The map stays in the static table if it was put there.
     */
    @Override
    public void onDestroy()
    {
        // - shutdown
        FileDownloaderReceiver downloaderReceiver = this.downloaderReceiver;
        if (downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        AudioCacheSaverReceiver saverReceiver = this.saverReceiver;
        if (saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.saverFileName = "";
        }
        AudioCacheLoaderReceiver loaderReceiver = this.loaderReceiver;
        if (loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loaderFileName = "";
        }
        AudioCacheUpdaterReceiver updaterReceiver = this.updaterReceiver;
        if (updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because saveCache returns early when the map is
        // null.
        this.saveIfChanged();
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null) {
            // The map object may live on in the static table after this service is gone, so its
            // listeners are cleared so that it no longer calls back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches by action. START and SET_ITEM only keep the service started. SAVE_CACHE and
     * LOAD_CACHE fall back to the current name when no FILENAME extra is given. DOWNLOAD and
     * DELETE use FROM_URI as the key. START_NOT_STICKY means the system does not recreate the
     * service after killing it just to redeliver work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // - handle the intents
        String action = intent.getAction();
        if (action.equals("com.example.sounnah.AudioCache.action.START"))
            ;
        else if (action.equals("com.example.sounnah.AudioCache.action.SAVE_CACHE")) {
            String fileInput = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
            if (((fileInput == null) || (fileInput.length() == 0)) && ((this.currentFileName != null) && (this.currentFileName.length() > 0)))
                fileInput = this.currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. Example: lastChangeTime 5000 and lastSaveTime 7000 gives no save; with the
            // flag false the save runs either way.
            if (!intent.getBooleanExtra("com.example.sounnah.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave())
                this.saveCache(fileInput);
        } else if (action.equals("com.example.sounnah.AudioCache.action.LOAD_CACHE")) {
            String fileInput = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
            if (((fileInput == null) || (fileInput.length() == 0)) && ((this.currentFileName != null) && (this.currentFileName.length() > 0)))
                fileInput = this.currentFileName;
            this.loadCache(fileInput);
        } else if (action.equals("com.example.sounnah.AudioCache.action.SET_ITEM"))
            ;
        else if (action.equals("com.example.sounnah.AudioCache.action.DOWNLOAD")) {
            this.enqueueDownload(intent.getStringExtra("com.example.sounnah.extra.FROM_URI"), intent.getBooleanExtra("com.example.sounnah.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.sounnah.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.sounnah.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.sounnah.AudioCache.action.DELETE")) {
            this.deleteCache(intent.getStringExtra("com.example.sounnah.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Returns true when the key is already pending, when a cached file for it is still on disk, or
     * when a download was started. Returns false for a null or empty key, no current map, or no
     * network.
     */
    @Override
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (this.isPending(fromUri))
            return true;

        // - start the service for foreground work
        Notification notification = this.getDownloadNotificationBuilder().setContentText("").build();

        AudioCacheMap cacheMap = this.cacheMap;
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        // overwrite forces a fresh download even when a cached copy exists. When it is
        // false and the file is still on disk, the item is marked READY and ALREADY_IN_CACHE is
        // broadcast instead of downloading.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // isCached alone does not prove the file still exists, so the path is checked on disk;
            // a missing file falls through to a fresh download.
            String toPath = cacheMap.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                // - broadcast
                Intent intent = new Intent();
                intent.setAction("com.example.sounnah.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.sounnah.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.sounnah.extra.TO_PATH", toPath);

                this.broadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            // - if there is no network connection
            return false;
        }

        // Every download that is started raises this counter and starts the foreground
        // notification. Only the DOWNLOADED, CANCELLED and ERROR handlers lower it, and only for
        // keys that are pending or belong to the current cache. The service leaves the foreground
        // when the counter reaches zero.
        ++this.activeDownloads;
        // Each new download calls startForeground with the same notification id; when the service
        // is already in the foreground this just replaces the notification.
        this.startForeground(R.id.audio_download_notification, notification);

        // The entry is QUEUED from now on and moves to DOWNLOADING only when the downloader
        // reports that it has begun.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // - Make sure the downloads directory exists
        File downloadsDir = new File(cacheMap.getDirectory());
        // mkdirs returns false when the directory already exists; the result is not needed here.
        downloadsDir.mkdirs();

        // - allocate a path name
        String toPath = cacheMap.allocatePath(fromUri);
        // The path is stored on the entry before the downloader starts, and the TO_PATH extra
        // below is read back through getFilePath.
        cacheMap.setPath(fromUri, toPath);

        // - start the download
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.sounnah.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.sounnah.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.example.sounnah.extra.ACCEPT_HEADER", "audio/*");
        // autoplay is forwarded to the downloader as the AUTOPLAY flag. The
        // AUTOPLAY_INTENT below is sent only when that flag comes back true.
        downloadIntent.putExtra("com.example.sounnah.extra.AUTOPLAY", autoplay);
        // Tags the download with the current map name, so the receiver can tell whether a result
        // belongs to the map that is current when it arrives, or must be handed to the updater for
        // another saved map.
        downloadIntent.putExtra("com.example.sounnah.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        downloadIntent.putExtra("com.example.sounnah.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.example.sounnah.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.example.sounnah.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.sounnah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(downloadIntent);

        // Marked pending after the start request, so a repeat call for the same key stops at the
        // isPending check instead of starting a second download.
        this.addPendingDownload(fromUri);
        return true;
    }

    @Override
    public final boolean triggerDownload(String key)
    {
        // A plain download of a key: no overwrite and no autoplay, so a cached file still on disk
        // only produces ALREADY_IN_CACHE.
        return this.enqueueDownload(key, false, false, null);
    }

    /**
     * Sends a CANCEL request only for entries in QUEUED or DOWNLOADING state. The counter and the
     * pending set are adjusted later, when the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String key)
    {
        final AudioCacheMap cacheMap = this.cacheMap;
        if ((cacheMap == null) || (key == null) || (key.length() <= 0))
            return;

        CacheItem.CacheState status = cacheMap.getStatus(key);
        if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent("com.example.sounnah.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.sounnah.extra.FROM_URI", key);
            intent.putExtra("com.example.sounnah.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.sounnah.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            this.startService(intent);
        }
    }

    /**
     * Returns false when there is no map, no key, no network, or the key is not cached. When the
     * file exists, deletion runs on a FileDeleteTask and true is returned before it finishes. When
     * the path is empty, true is returned and nothing changes.
     */
    @Override
    public final boolean deleteCache(final String key)
    {
        final AudioCacheMap cacheMap = this.cacheMap;
        if ((cacheMap == null) || (key == null) || (key.length() <= 0))
            return false;

        if (!NetworkUtils.isNetworkAvailable())
            return false;

        if (!cacheMap.isCached(key))
            // - file not cached, so there is nothing to delete
            return false;

        final String path = this.cacheMap.getFilePath(key);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                // The callback updates the map captured when the call was made, so a map switch
                // during deletion does not redirect the unpin and status change.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                    @Override
                    public final void onResult(boolean success)
                    {
                        if (success) {
                            cacheMap.setPinned(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                        } else
                            AudioCacheService.this.broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);

                return true;
            }

            // - file is not on the device for whatever reason
            this.cacheMap.setPinned(key, false);
            this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Starts a loader in MERGE_AND_DELETE mode for the saved map of the given name; the loader
     * receiver then combines it with the current map. Nothing starts for an empty key, for a name
     * flagged as not found, or for the current map's own name. The do-while(false) lets each check
     * leave with break.
     */
    public final void preload(final String key)
    {
        if (key.length() > 0) do {
            if (key.length() > 0) {
                SharedPreferences pref = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    if (pref.getBoolean("notfound_" + key, false))
                        // - the file is already known to be missing
                        break;
                }
            }

            if (key.equals(this.currentFileName))
                break;

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.sounnah.extra.FILENAME", key);
            intent.putExtra("com.example.sounnah.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        } while(false);
    }

    /**
     * Starts the loader unless this name is already loading, so repeated LOAD_CACHE requests for
     * one name collapse into a single load. loaderFileName stays set until a matching result
     * clears it. A matching queuedFileName is cleared because the load it was waiting for has now
     * started.
     */
    final void loadCache(final String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(this.loaderFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.sounnah.extra.FILENAME", fileName);
            this.loaderFileName = fileName;
            this.startService(intent);

            if (fileName.equals(this.queuedFileName))
                this.queuedFileName = "";
        }
    }

    /**
     * Switches the current map to the named one; selecting the current name does nothing. Example:
     * current name a with map A, select b with nothing stored: A is stored under a and a save of a
     * starts. Then a fresh map becomes current for b, is registered, and a load of b begins.
     */
    @Override
    public final void selectCache(final String key)
    {
        AudioCacheMap cacheMap = this.cacheMap;
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(this.currentFileName))
                    // - Already current
                    return;

                // An unnamed cache has nothing to save under. With mergePrevious set, its entries
                // are merged into the selected map when one is already stored.
                if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                    this.setCurrentCache(key, true);
                    return;
                }

                // - cache the previous file info
                putCache(this.currentFileName, cacheMap);
                // - save the previous cache in the background
                this.saveCache(this.currentFileName);
            }

            this.setCurrentCache(key, false);
        }
    }

    /**
     * The CacheController setters and queries below forward to the current map and do nothing when
     * there is none, as after onDestroy.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheState state) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null)
            cacheMap.setStatus(key, state);
    }

    @Override
    public final void setPinned(String key, boolean pinned) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null)
            cacheMap.setPinned(key, pinned);
    }

    @Override
    public final void setProgress(String key, int progress) {
        AudioCacheMap cacheMap = this.cacheMap;
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        final AudioCacheMap cacheMap = this.cacheMap;
        // Without a map, queries answer with an empty item, false, or an empty path instead of
        // null.
        return ((cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean isTracked(String key)
    {
        final AudioCacheMap cacheMap = this.cacheMap;
        return ((cacheMap != null) ? cacheMap.isTracked(key) : false);
    }

    @Override
    public final boolean isCached(String key)
    {
        final AudioCacheMap cacheMap = this.cacheMap;
        return ((cacheMap != null) ? cacheMap.isCached(key) : false);
    }

    @Override
    public final String getFilePath(String key)
    {
        final AudioCacheMap cacheMap = this.cacheMap;
        return ((cacheMap != null) ? cacheMap.getFilePath(key) : "");
    }

    /**
     * If no map is stored under the name, a fresh empty map becomes current, is registered and a
     * load is started; the previous map's entries are not carried over. If a map is stored, it is
     * adopted with this service's listeners. mergePrevious decides whether the previous map is
     * merged into it first.
     */
    private void setCurrentCache(final String currentFileName, boolean mergePrevious)
    {
        AudioCacheMap cacheMap = this.getCache(currentFileName);
        // Example of the null branch: name x was never stored, so a new map is registered under x
        // and loadCache(x) starts. When LOADED for x arrives, the loader receiver calls this
        // method again with mergePrevious true. That adopts whatever map is then stored under x
        // and merges the interim map into it if it is a different object.
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            this.putCache(currentFileName, this.cacheMap);

            this.loadCache(currentFileName);
        } else {
            // Listeners are reattached because a stored map may have had them cleared when an
            // earlier service instance was destroyed.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusListener;
            // The identity check keeps a map from being merged into itself when the stored map is
            // already current.
            if (mergePrevious && (this.cacheMap != null) && (cacheMap != this.cacheMap))
                cacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = cacheMap;
        }

        // The name changes last in both branches, after cacheMap, so the name and the map switch
        // together.
        this.currentFileName = currentFileName;
    }

    /**
     * Handles the downloader's broadcasts. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME matches the current name, or when the key is already tracked in the
     * current map. DOWNLOADED is additionally forwarded to the updater whenever the name differs
     * from the current one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.example.sounnah.extra.AUDIO_CACHE_FILENAME");
            // False for a missing name, and for downloads started under a map that is no longer
            // current.
            boolean isCurrent = ((fileName != null) && fileName.equals(AudioCacheService.this.currentFileName));

            // - FileDownloader DOWNLOADING broadcast
            if ("com.example.sounnah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.example.sounnah.extra.TO_PATH");

                        // - set the item status
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // - mark as downloading
                        addPendingDownload(fromUri);

                        // - broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.sounnah.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.sounnah.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.example.sounnah.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
            }

            // - FileDownloader DOWNLOADED broadcast
            if ("com.example.sounnah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.example.sounnah.extra.TO_PATH");
                        // Pinned and set DOWNLOADED; the status listener stamps lastChangeTime, so
                        // the save after the last download includes this entry.
                        AudioCacheService.this.cacheMap.setPinned(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // send throws CanceledException if the PendingIntent was cancelled; that
                        // is swallowed so the rest of the handling still runs.
                        if (intent.getBooleanExtra("com.example.sounnah.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sounnah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // - if it was queued, or this is for playing, then remove it from downloading queue
                        boolean wasQueued = (isCurrent || AudioCacheService.this.isPending(fromUri));

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        // - broadcast
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);

                        // Example: two downloads running, counter 2. The first DOWNLOADED makes it
                        // 1 and stays in the foreground. The second makes it 0, saves if anything
                        // changed, and removes the notification through stopForeground(true).
                        if (wasQueued) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // - add to the indicated cache
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.example.sounnah.extra.TO_PATH");
                        if ((fileName != null) && !fileName.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (path != null) && !path.isEmpty()) {
                            Intent atcIntent = new Intent("com.example.sounnah.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                atcIntent.putExtras(intent.getExtras());
                            atcIntent.putExtra("com.example.sounnah.extra.AUDIO_CACHE_FILENAME", fileName);
                            atcIntent.putExtra("com.example.sounnah.extra.KEY", fromUri);
                            atcIntent.putExtra("com.example.sounnah.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, atcIntent);
                        }
                    }
                }
            }

            // - FileDownloader PROGRESS broadcast
            if ("com.example.sounnah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only the notification is updated; entry progress in the map is not changed here.
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        // - send update notification
                        long progressBytes = intent.getLongExtra("com.example.sounnah.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.sounnah.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.example.sounnah.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            int posSlash = path.lastIndexOf('/');
                            if (posSlash < 0)
                                posSlash = path.lastIndexOf('\\');
                            // The display name is the text after the last slash, or else the last
                            // backslash. Example: dir/abc.mp3 gives abc.mp3, and a path with
                            // neither separator is used as is.
                            displayName = (posSlash >= 0) ? path.substring(posSlash + 1) : path;
                        }

                        // setProgress takes ints, so the byte counts are narrowed, with total as
                        // maximum and progress as current value.
                        Notification notification = AudioCacheService.this.getDownloadNotificationBuilder().setContentText(displayName).setProgress((int)(totalBytes), (int)(progressBytes), false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            }

            // - FileDownloader CANCELLED broadcast
            if ("com.example.sounnah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        // Unlike DOWNLOADED, a cancellation does not pin the entry and sends no
                        // DOWNLOADED broadcast; the state change itself is announced through
                        // STATUS_CHANGE.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Here the pending check runs before the removal below, so a current or
                        // pending key lowers the counter once for this broadcast.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
            }

            // - FileDownloader ERROR broadcast
            if ("com.example.sounnah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.example.sounnah.extra.ERROR_MESSAGE");
                        // Without a message, broadcastError sends an empty FILE.
                        if ((message != null) && (message.length() > 0))
                            AudioCacheService.this.broadcastErrorFor(fromUri, message);
                        else
                            AudioCacheService.this.broadcastError();

                        // Same bookkeeping as CANCELLED: drop the key from the pending set, lower
                        // the counter, and on reaching zero save and leave the foreground.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Handles results of recording a finished download in another saved map; keys come from KEY
     * rather than FROM_URI. SAVED sends the autoplay intent if flagged and always broadcasts
     * DOWNLOADED. CANCELLED and ERROR broadcast nothing and only clear bookkeeping for a pending
     * key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // - AudioCacheUpdater SAVED broadcast
            if ("com.example.sounnah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String path = intent.getStringExtra("com.example.sounnah.extra.PATH");

                    if (intent.getBooleanExtra("com.example.sounnah.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sounnah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // A key that is no longer pending still gets its DOWNLOADED broadcast but
                    // leaves the counter unchanged.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        // - broadcast
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // - broadcast
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                    }
                }
            }

            // - AudioCacheUpdater CANCELLED broadcast
            if ("com.example.sounnah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.KEY");
                if (((fromUri != null) && (fromUri.length() > 0)) && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

            // - AudioCacheUpdater ERROR broadcast
            if ("com.example.sounnah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sounnah.extra.KEY");
                if (((fromUri != null) && (fromUri.length() > 0)) && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results whose FILENAME equals the save in progress. Example: a save of a is
     * running and SAVED for b arrives, so it is ignored and a stays in progress. Each handled
     * result clears saverFileName so another save can start, then starts any load waiting in
     * queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // - AudioCacheSaver SAVED broadcast
            if ("com.example.sounnah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
                if ((fileName != null) && fileName.equals(AudioCacheService.this.saverFileName)) {
                    // Makes hasChangedSinceSave false until the next status change or applied
                    // load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    // - broadcast the change
                    Intent broadIntent = new Intent();
                    broadIntent.setAction("com.example.sounnah.AudioCache.broadcast.SAVED");
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadIntent.putExtra("com.example.sounnah.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadIntent);

                    AudioCacheService.this.saverFileName = "";

                    // - load any queued files
                    String queuedFileName = AudioCacheService.this.queuedFileName;
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }

            // - AudioCacheSaver CANCELLED broadcast
            if ("com.example.sounnah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
                if ((fileName != null) && fileName.equals(AudioCacheService.this.saverFileName)) {
                    // - broadcast the change
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.saverFileName = "";

                    // - load any queued files
                    String queuedFileName = AudioCacheService.this.queuedFileName;
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }

            // - AudioCacheSaver ERROR broadcast
            if ("com.example.sounnah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
                if ((fileName != null) && fileName.equals(AudioCacheService.this.saverFileName)) {
                    // - broadcast the error
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.saverFileName = "";

                    // - load any queued files
                    String queuedFileName = AudioCacheService.this.queuedFileName;
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, set by preload, the loaded map
     * takes in the current one and becomes current. Its saved file is deleted in the background,
     * flagged not found, and dropped from the static table. Without it, only a load of the current
     * name is applied, through setCurrentCache with merging.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // - AudioCacheLoader LOADED broadcast
            if ("com.example.sounnah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.example.sounnah.extra.MERGE_AND_DELETE", false)) {
                        // A preload of the current name is ignored because that map is already the
                        // one in use.
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            // If no map is stored under the loaded name, this result changes
                            // nothing and no LOADED broadcast is sent.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                // - found-do the merge
                                if (cache != null) {
                                    cache.deleteListener = AudioCacheService.this.deleteListener;
                                    cache.statusListener = AudioCacheService.this.statusListener;

                                    // Example: current map C and loaded map P; P.mergeFrom(C) is
                                    // called and P becomes current. P is then registered under the
                                    // current name, while the loaded name is removed from the
                                    // table below.
                                    if ((cache != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null))
                                        cache.mergeFrom(AudioCacheService.this.cacheMap);
                                    AudioCacheService.this.cacheMap = cache;

                                    // With an unnamed current map this registers nothing, because
                                    // putCache ignores an empty name.
                                    putCache(currentFileName, AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File srcFile = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = srcFile.getAbsolutePath();
                                if (srcFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                            ; // ignore the result
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name stops later preload calls from starting
                                // another loader for a file that is being deleted.
                                markNotFound(AudioCacheService.this, fileName);

                                // - delete the cache
                                if ((fileName != null) && (fileName.length() > 0))
                                    if (AudioCacheService.caches != null)
                                        AudioCacheService.caches.remove(fileName);

                                // - broadcast the load
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // mergePrevious is true so entries recorded while the file was loading
                        // are merged into the loaded map.
                        AudioCacheService.this.setCurrentCache(fileName, true);

                        if (fileName.equals(AudioCacheService.this.queuedFileName))
                            // - the queued up file is here
                            AudioCacheService.this.queuedFileName = "";

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        // - broadcast the change
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Cleared only after a load of the current name is applied, so loadCache
                        // refuses a second load of the same name until then.
                        AudioCacheService.this.loaderFileName = "";
                    }
                }
            }

            // - AudioCacheLoader CANCELLED broadcast
            if ("com.example.sounnah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
                // preload does not set loaderFileName, so a cancelled merge-mode load only matches
                // here if the same name is also loading normally.
                if ((fileName != null) && fileName.equals(AudioCacheService.this.loaderFileName)) {
                    // - broadcast the cancellation
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loaderFileName = "";
                }
            }

            // - AudioCacheLoader FILE_NOT_FOUND broadcast
            if ("com.example.sounnah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
                // In merge mode a missing file is only remembered for preload; no error is
                // broadcast.
                if (intent.getBooleanExtra("com.example.sounnah.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(AudioCacheService.this.loaderFileName)) {
                        // - broadcast the error
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loaderFileName = "";
                    }
                }
            }

            // - AudioCacheLoader ERROR broadcast
            if ("com.example.sounnah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sounnah.extra.FILENAME");
                // Merge-mode errors produce no broadcast and leave loaderFileName as it was.
                if (!intent.getBooleanExtra("com.example.sounnah.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && fileName.equals(AudioCacheService.this.loaderFileName)) {
                        // - broadcast the error
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loaderFileName = "";
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress; null until onCreate sets it empty. saveCache refuses a second
     * save of the same name while it is set.
     */
    private String saverFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, compared against loader results so stale or unrelated ones are
     * ignored.
     */
    private String loaderFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name whose load waits for the running save to finish; each saver result starts it and clears
     * it.
     */
    private String queuedFileName = "";

    /// Download Methods

    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        // The channel id matches the one created in onCreate. Only-alert-once keeps repeated
        // progress updates silent, and ongoing stops the user from dismissing the notification
        // while downloads run.
        if (this.notificationBuilder == null)
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);

        return this.notificationBuilder;
    }

    /**
     * Creates the set on first use; ArraySet ignores a duplicate key, so adding again from the
     * DOWNLOADING broadcast does not grow it.
     */
    private void addPendingDownload(String key)
    {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(key);
    }

    final boolean isPending(String key)
    {
        // False when the set is null, which is how an empty pending set is represented.
        return ((this.pendingDownloads != null) && (key != null) && this.pendingDownloads.contains(key));
    }

    private boolean hasChangedSinceSave()
    {
        // Both times start at zero, so a fresh service reports no change until something stamps
        // lastChangeTime. Example: change at 1200 and save at 1000 gives true.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Starts the saver for the current map under the given name. It skips a null or empty name, a
     * missing map, or a name already being saved. The labeled block and do-while(false) let each
     * check exit with break.
     */
    private void saveCache(final String fileName)
    {
        put_Cache:
        {
            do {
                if ((fileName == null) || (fileName.length() <= 0))
                    // - there was no name associated with the current cached files
                    break put_Cache;

                if (this.cacheMap == null)
                    // - nothing to save
                    break put_Cache;

                if (fileName.equals(this.saverFileName))
                    // - already saving
                    break put_Cache;

                Intent intent = new Intent(this, AudioCacheSaver.class);

                // - save the cache
                putCache(fileName, this.cacheMap);
                intent.putExtra("com.example.sounnah.extra.FILENAME", fileName);
                this.saverFileName = fileName;
                // On Android O and later the saver must enter the foreground soon after being
                // started this way.
                ContextCompat.startForegroundService(this, intent);
            } while (false);
        }
    }

    private void saveIfChanged()
    {
        do {
            // Saves under the current name only when a change is newer than the last save; with an
            // unnamed map, saveCache returns without doing anything.
            if (this.hasChangedSinceSave()) {
                // - save the cache
                this.saveCache(this.currentFileName);
            } else
                // - don't need to do anything
                break;
        } while(false);
    }

    /// broadcast methods

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Sent by both the downloader and updater receivers, carrying the key and the on-disk
        // path.
        final Intent intent = new Intent();
        intent.setAction("com.example.sounnah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sounnah.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.sounnah.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Sent by the delete listener and by the deleteCache callback after a file is removed.
        final Intent intent = new Intent();
        intent.setAction("com.example.sounnah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sounnah.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.sounnah.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // A general error with an empty FILE and no message, used when no key or message is at
        // hand.
        final Intent intent = new Intent();
        intent.setAction("com.example.sounnah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sounnah.extra.FILE", "");

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String key, String error)
    {
        // An error tied to a key, with a readable message under ERROR_MESSAGE.
        final Intent intent = new Intent();
        intent.setAction("com.example.sounnah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sounnah.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.sounnah.extra.FILE", key);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key)
    {
        // Sent after a load is applied, whether as a plain load of the current name or as a
        // preload merge.
        final Intent intent = new Intent();
        intent.setAction("com.example.sounnah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sounnah.extra.FILENAME", key);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key)
    {
        // Reports a cancelled save or load by name; cancelled downloads are reported only through
        // STATUS_CHANGE.
        final Intent intent = new Intent();
        intent.setAction("com.example.sounnah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sounnah.extra.FILENAME", key);

        this.broadcastManager.sendBroadcast(intent);
    }
}
