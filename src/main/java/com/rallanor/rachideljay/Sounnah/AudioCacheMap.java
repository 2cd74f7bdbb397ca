/*
 * Keeps a uri-keyed, insertion-ordered map of CacheItem entries behind the object's monitor, and
 * is the one place entries change. Setters create entries on demand through obtain, compare with
 * the old value inside the lock and call notifyChanged after leaving it, so listeners never run
 * while this map is locked. write and read round-trip the map as JSON shaped
 * {"items":{uri:{state,pinned,filePath,progress}}}; mergeFrom folds a later map into this one
 * entry by entry. allocatePath and setPath together pick and switch download files, old files
 * being removed through FileDeleteTask.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: track uri to {@link CacheItem}. One map is current in the cache service;
 * others wait in its static caches under the name of the app file they are stored in, which
 * AudioCacheLoader reads and AudioCacheSaver/AudioCacheUpdater write (JSON, in the app's private
 * files). Downloaded files of every map go to one folder, "audio_cache" under the app's internal
 * files folder: it needs no storage permission, and the files leave with the app.
 *
 * Every change of an entry (added, or its state, pinned flag, path or playback position
 * changed) is told to statusListener with the entry's state after it; the cache service stamps
 * its last change time with it, so the next save writes the map. Setting a value an entry
 * already has changes nothing and tells nothing. The map is used from the main thread and from
 * the services' worker threads, hence the locking; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Placeholder for "no map"; never given listeners or entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY_NAME = "audio_cache";
    /**
     * A fixed charset, so the bytes written and read do not depend on the platform's default
     * charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Volatile so a listener set on one thread is seen by the worker threads that change entries.
     */
    public volatile CacheController.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    /**
     * LinkedHashMap keeps insertion order, so mergeFrom reports changes in the order entries were
     * added to the other map.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return (key != null) && this.items.containsKey(key);
    }

    /**
     * Whether the entry's file is kept (pinned). Whether that file is still on disk is for the
     * caller to check.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = (key == null) ? null : this.items.get(key);
        // An untracked or null key reads as not pinned.
        return (item != null) && item.pinned;
    }

    /**
     * The entry's file path ("" before one is allocated). A string the map does not track is
     * returned as it is, so a path already resolved (the screens pass an item's filePath)
     * resolves to itself; null gives "".
     */
    public synchronized String getFilePath(String key) {
        if (key == null)
            return "";
        CacheItem item = this.items.get(key);
        return (item != null) ? item.filePath : key;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = (key == null) ? null : this.items.get(key);
        // Untracked and null keys both read as NONE, so callers need no separate isTracked check
        // for the state.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of the entry, so the caller reads one consistent state; CacheItem.empty() when the
     * key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key == null) ? null : this.items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * Sets the state, adding the entry if the key is not tracked yet (as do the other setters).
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        if ((key == null) || (state == null))
            return;
        boolean changed;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // changed is worked out before obtain creates or updates the entry, so adding a new
            // key always notifies, even when the state equals what a new item starts with.
            changed = (item == null) || (item.state != state);
            obtain(key).state = state;
        }
        // Notified outside the synchronized block, so the listener never runs holding this map's
        // lock.
        if (changed)
            notifyChanged(key, state);
    }

    public void setPinned(String key, boolean pinned) {
        if (key == null)
            return;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // An equal value returns inside the lock with neither change nor notification; an
            // untracked key is still added, even with pinned false.
            if ((item != null) && (item.pinned == pinned))
                return;
            item = obtain(key);
            item.pinned = pinned;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    /**
     * Records the playback position, in milliseconds.
     */
    public void setProgress(String key, int progress) {
        if (key == null)
            return;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // Same pattern as setPinned: an equal position returns early, and an untracked key is
            // added with the position set.
            if ((item != null) && (item.progress == progress))
                return;
            item = obtain(key);
            item.progress = progress;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    /**
     * Gives the entry a new file. The file it had until now, if another one and still on disk,
     * is deleted in the background, the outcome going to deleteListener: that is how a download
     * forced over a cached copy (to a newly allocated path) replaces it.
     */
    public void setPath(final String key, String path) {
        if ((key == null) || (path == null))
            return;
        final String oldPath;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // An unchanged path returns before oldPath is taken, so the current file is never
            // deleted.
            if ((item != null) && path.equals(item.filePath))
                return;
            item = obtain(key);
            // oldPath is taken under the same lock that sets the new path, so the file deleted is
            // exactly the one this call replaced.
            oldPath = item.filePath;
            item.filePath = path;
            state = item.state;
        }
        notifyChanged(key, state);

        // An entry that had no file has the empty path, which the length check skips; a file
        // already gone needs no delete task.
        if ((oldPath.length() > 0) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    // Read when the delete ends, so the listener in place then gets the outcome;
                    // with none set, the outcome is not reported.
                    FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(key, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    /**
     * The download folder, shared by all maps. Needs the context handed to NetworkUtils.init.
     */
    public String getDirectory() {
        // This only computes the folder's path; nothing here creates the folder.
        Context context = NetworkUtils.getContext();
        if (context == null)
            throw new IllegalStateException("NetworkUtils.init has not been called");
        return new File(context.getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * A path in the download folder named after the uri's last segment ("a b.mp3?x=1" gives
     * "a_b.mp3"), numbered ("a_b-1.mp3", ...) past files on disk and paths of other entries.
     * The entry's own path is free again once its file is gone.
     */
    public synchronized String allocatePath(String key) {
        String name = Uri.parse((key == null) ? "" : key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Names that are empty or only dots, such as "..", become "audio", so a file is never
        // named "." or "..".
        if (name.replace(".", "").isEmpty())
            name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" has base ".mp3" and no extension, so
        // numbered names are ".mp3-1", ".mp3-2" and so on.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        File directory = new File(getDirectory());
        // The loop has no bound; it ends at the first number whose file is absent from disk and
        // not held by another entry. With a_b.mp3 on disk and a_b-1.mp3 held by another uri, it
        // returns a_b-2.mp3.
        for (int number = 0; ; ++number) {
            File file = new File(directory, (number == 0) ? name : (base + "-" + number + extension));
            String path = file.getAbsolutePath();
            // The key's own path is not counted as used, so once its file is deleted the same name
            // is handed back.
            if (!file.exists() && !isUsedByOther(path, key))
                return path;
        }
    }

    /**
     * Copies every entry of other into this map, other's entry winning where both track a uri:
     * other holds what was recorded later.
     */
    public void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this))
            return;
        // other is copied under its own lock, released before this map is locked, so the two locks
        // are never held together and two merges in opposite directions cannot block each other.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.put(entry.getKey(), entry.getValue().copy());
        }
        List<String> changedKeys = new ArrayList<>();
        List<CacheItem.CacheState> changedStates = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem old = this.items.get(entry.getKey());
                CacheItem item = entry.getValue();
                // Only new or differing entries are replaced and reported; entries tracked only by
                // this map are kept as they are.
                if ((old == null) || !isSame(old, item)) {
                    this.items.put(entry.getKey(), item);
                    changedKeys.add(entry.getKey());
                    changedStates.add(item.state);
                }
            }
        }
        // Reports go out after the lock is released, one per changed key.
        for (int i = 0; i < changedKeys.size(); ++i)
            notifyChanged(changedKeys.get(i), changedStates.get(i));
    }

    /**
     * Writes the map to the app file fileName, through a temporary file, so a failed write
     * leaves the previous file whole.
     */
    void write(Context context, String fileName) throws IOException {
        // The JSON is built before any file is touched, so a JSON error leaves the disk unchanged.
        String text;
        try {
            JSONObject entries = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(entry.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("pinned", item.pinned)
                            .put("filePath", item.filePath)
                            .put("progress", item.progress));
                }
            }
            text = new JSONObject().put("items", entries).toString();
        } catch (JSONException e) {
            // Wrapped as IOException so callers handle a single failure type.
            throw new IOException(e.getMessage());
        }

        // getFileStreamPath resolves in the app's private files folder; a fileName containing a
        // path separator makes it throw IllegalArgumentException.
        File file = context.getFileStreamPath(fileName);
        File tempFile = context.getFileStreamPath(fileName + ".tmp");
        OutputStream out = new FileOutputStream(tempFile);
        try {
            out.write(text.getBytes(UTF_8));
        } finally {
            // Closed before the rename so the bytes are flushed into the temporary file.
            out.close();
        }
        // A failed rename removes the temporary file and leaves the previous file as it was.
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException; an unreadable
     * one IOException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The array is sized from file.length(); a missing file gives length 0, and
        // FileInputStream then throws the FileNotFoundException callers rely on.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so the loop goes on until the array is full
            // or the stream ends.
            while ((offset < data.length) && ((count = in.read(data, offset, data.length - offset)) != -1))
                offset += count;
        } finally {
            in.close();
        }

        // The map read here has no delete listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject entries = new JSONObject(new String(data, UTF_8)).getJSONObject("items");
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name; it is caught
                // below with JSON errors, so one bad entry fails the whole read.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.filePath = entry.getString("filePath");
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName + ": " + e.getMessage());
        }
        return map;
    }

    /**
     * Callers hold the lock; a new entry starts with CacheItem's defaults before the caller sets
     * its field.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * A linear scan over all entries, called under the lock from allocatePath.
     */
    private boolean isUsedByOther(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
            if (path.equals(entry.getValue().filePath) && !entry.getKey().equals(key))
                return true;
        return false;
    }

    private static boolean isSame(CacheItem a, CacheItem b) {
        // Every field that write stores is compared, so any difference makes mergeFrom take the
        // other map's entry.
        return (a.state == b.state) && (a.pinned == b.pinned) && a.filePath.equals(b.filePath) && (a.progress == b.progress);
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        // Read once into a local so a concurrent assignment of null cannot slip between the check
        // and the call.
        CacheController.StatusListener listener = this.statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }
}
