/*
 * Runs playlist jobs in a background service: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it to a file, each chosen by the
 * action of the incoming intent. Every step records its progress through setStatus, which keeps
 * the status in a field and in shared preferences so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. Results go out as local broadcasts carrying the
 * filename, playlist id or status. A loaded or expanded playlist becomes the static current
 * playlist that EXPAND and SAVE then work on. A CANCEL intent is acted on in onStartCommand, which
 * flags the running loader or expander before the intent is queued.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462129_PlaylistManager extends IntentService {

    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread running onHandleIntent, hence volatile.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance; it is replaced by setCurrentPlaylist
     * and by successful LOAD and EXPAND intents.
     */
    private static Playlist currentPlaylist;

    public Audio462129_PlaylistManager() {
        super("Audio462129_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent whose max age is 0, and since loadPlaylist checks staleness only when
     * maxAge is above 0, a playlist loaded this way is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.sermons.Sounnah.Audio462129.PlaylistManager.action.LOAD", null, context, Audio462129_PlaylistManager.class);
        intent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist read from the file, or null when loading is cancelled, failed, stale,
     * missing or throws an I/O error; a non-null result is also handed to AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began rather than after reading.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, leaving
                // whatever the caller set.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return playlist;
                }
                long age = now - fileLoader.timestamp;
                // Example: with the default maxAge of one day (86,400,000 ms) and a file timestamp
                // two days old, age is 172,800,000, above maxAge, so the result is STALE and null;
                // a timestamp later than now gives a negative age and is also stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.example.sermons.Sounnah.Audio462129.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and reports SAVED with a PLAYLIST_SAVED broadcast; a null
     * playlist, a null or empty filename, or an IOException instead ends in ERROR_SAVING with an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistLoader(playlist);

        if (fileLoader == null)
            return;

        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent sendIntent = new Intent();
            sendIntent.setAction("com.example.sermons.Sounnah.Audio462129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            sendIntent.addCategory("android.intent.category.DEFAULT");
            sendIntent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(sendIntent);
            // Returning here keeps a successful save from falling through to the error report
            // below.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the in-memory status, which broadcastError reads, and persists its name; commit writes
     * synchronously, so a getStatus call right after returns the new value.
     */
    private void setStatus(PlaylistStatus currentStatus) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        status = currentStatus;

        prefs = getSharedPreferences("com.example.sermons.Sounnah.Audio462129.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;

        prefsEditor.putString("STATUS", currentStatus.name());
        prefsEditor.commit();
    }

    /**
     * Sends the ERROR broadcast with the current status, so callers set the failing status first;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermons.Sounnah.Audio462129.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        // EXPANDING counts here as well as in isLoading, so an expansion shows as both loading and
        // saving.
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing was stored; a stored
     * name matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper cw) {
        SharedPreferences prefs = cw.getSharedPreferences("com.example.sermons.Sounnah.Audio462129.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS"))
            return PlaylistStatus.UNKNOWN;

        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager and Playlist setup happen here because onCreate runs before any
        // intent is handled, and every branch of onHandleIntent may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Playlist.init(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, so an
        // in-progress save is not interrupted; a pending or running expander is cancelled
        // regardless of status.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.sermons.Sounnah.Audio462129.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME");
                // Without the extra the max age defaults to one day; createLoadIntent supplies 0,
                // which turns the age check off.
                long maxAge = intent.getLongExtra("com.example.sermons.Sounnah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load, so a CANCEL arriving mid-load reports
                // CANCELLED_LOADING even if a playlist was read, and that playlist is discarded.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.example.sermons.Sounnah.Audio462129.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    sendIntent.addCategory("android.intent.category.DEFAULT");
                    // The loaded playlist becomes the shared current playlist that later EXPAND
                    // and SAVE intents use.
                    currentPlaylist = playlist;
                    sendIntent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME", filename);
                    sendIntent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(sendIntent);
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.example.sermons.Sounnah.Audio462129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    sendIntent.addCategory("android.intent.category.DEFAULT");
                    // The status extra tells receivers why nothing loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    sendIntent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.STATUS", status.name());
                    sendIntent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(sendIntent);
                }
            } else if ("com.example.sermons.Sounnah.Audio462129.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist;
                // with none, it fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                expandedPlaylist = null;

                // Missing resource id extras default to 0.
                int filesResId = intent.getIntExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.sermons.Sounnah.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.sermons.Sounnah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.sermons.Sounnah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME");
                // A save follows only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty; a missing filename passes this test and then fails in savePlaylist with
                // ERROR_SAVING.
                boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra("com.example.sermons.Sounnah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources rsc = getResources();
                    if (rsc != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = rsc.getStringArray(filesResId);
                            String[] titles = rsc.getStringArray(titlesResId);
                            String[] descriptions = rsc.getStringArray(descriptionsResId);
                            String[] types = rsc.getStringArray(trackTypesResId);

                            // The expander copies the title, author, description and category of
                            // the current playlist, then builds a new playlist from the four
                            // resource arrays.
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Checked after build, so a cancel that lands during expansion discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.example.sermons.Sounnah.Audio462129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        sendIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one before the broadcast, so
                        // a save requested now or later writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        sendIntent.putExtra("com.example.sermons.Sounnah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }

                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("com.example.sermons.Sounnah.Audio462129.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.sermons.Sounnah.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.sermons.Sounnah.Audio462129.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
     * a CANCEL can flag a loader or expander still working on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.sermons.Sounnah.Audio462129.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy; super.onStartCommand
            // still queues the CANCEL intent, whose branch in onHandleIntent does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
