/*
 * Models a playlist: AudioItems, a current index, and shuffle and repeat modes that advance and
 * movePrevious follow while holding the shared LOCK. Tracks come from resource string arrays,
 * either directly through PlaylistBuilder or, when entries name M3U files, through
 * PlaylistExpander; both route entries through addEntries, which reads those files with
 * readPlaylistFile. PlaylistLoader saves and restores a playlist as JSON in private app files.
 * init must run first (the builder's constructor calls it) before relative server names can be
 * resolved or asset M3U files opened, since both use the static appContext.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes. The id, the class name
 * of the screen that owns the playlist, tells two instances of the same playlist apart from others.
 *
 * The resource arrays give each track a file, title, description and type. The type is "asset"
 * (a file under the playlist folder in the app's assets), "remote" (a file on the audio server),
 * "live" (a stream on the audio server) or "playlist" (an M3U file, in the assets or at an absolute
 * URL, whose entries become tracks when the playlist is expanded). Relative server names are resolved
 * against the audio server setting, see PodcastPreferences.getServerUrl.
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the user's next; AUTOMATIC follows the end of a track.
     */
    public enum PlaylistAdvance { MANUAL, AUTOMATIC }

    /**
     * Compared with each entry of the types array; any other value, including a missing entry,
     * makes the track an asset.
     */
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * One lock for all instances: advance and movePrevious hold it while they read and change the
     * index, and getLock lets callers hold the same lock around their own steps.
     */
    private static final Object LOCK = new Object();
    /**
     * Held for expanding, which runs in a playlist manager: each manager hands it over in onCreate.
     */
    private static Context appContext;

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String language;
    /**
     * Assets folder the asset tracks' uris are relative to; null when they are full asset paths.
     */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;
    /**
     * Play order while shuffling; rebuilt by shuffle().
     */
    private int[] shuffleOrder;

    /**
     * Static and shared by every playlist; the last call decides the context used.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Object getLock() {
        return LOCK;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(5) or setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameItemAt(int index) {
        // False whenever there is no current track, since -1 is never a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs; with duplicates, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist, by id, in this or another instance. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isSameContent(Playlist other) {
        // Compared position by position: the same tracks in another order answer false.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return sameAs(other);
    }

    public boolean sameAs(Object other) {
        // Reference identity only; equals is not overridden, so isSameInstance and sameAs agree
        // with ==.
        return this == other;
    }

    /**
     * Draws a new play order. The current track comes first, so shuffling never skips it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle with its default source of randomness, so every call gives a new
        // order.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove by value, not by position: order [2, 0, 1] with
            // current track 0 becomes [2, 1] and then [0, 2, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK keeps the current
     * one. Past the last track only ALL_TRACKS starts over, with a new order when shuffling;
     * otherwise the index stays and false is returned.
     */
    public boolean advance(PlaylistAdvance reason) {
        synchronized (LOCK) {
            if (items.isEmpty()) {
                return false;
            }
            // At the end of a track ONE_TRACK answers true without moving, so the same index plays
            // again; a MANUAL next still moves on.
            if (reason != PlaylistAdvance.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            // With no current track position() gives -1, so next is 0, the first track in play
            // order.
            int next = position() + 1;
            // Three tracks in sequence with current index 2: next is 3, so OFF and ONE_TRACK
            // answer false and keep index 2, while ALL_TRACKS goes to 0.
            if (next >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // The index is cleared before shuffling so the new order does not pin the
                    // track that just ended to its front.
                    currentIndex = -1;
                    shuffle();
                }
                next = 0;
            }
            currentIndex = trackAt(next);
            return true;
        }
    }

    /**
     * Moves to the previous track in play order. Before the first only ALL_TRACKS wraps to the
     * last; otherwise the index stays and false is returned.
     */
    public boolean movePrevious() {
        synchronized (LOCK) {
            if (items.isEmpty()) {
                return false;
            }
            // With no current track previous is -2, so only ALL_TRACKS moves, to the last play
            // position.
            int previous = position() - 1;
            if (previous < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // In SHUFFLE mode this is the last play position, which need not be the last item.
                previous = items.size() - 1;
            }
            currentIndex = trackAt(previous);
            return true;
        }
    }

    private int position() {
        // Outside SHUFFLE mode, and with no current track, play position and track index are the
        // same.
        if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(currentIndex)) {
            return currentIndex;
        }
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns a play position back into a track index; callers pass positions from 0 to size - 1.
     */
    private int trackAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder[position];
    }

    /**
     * True when an entry of the arrays names a playlist file, so the playlist must be expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only as many entries as the shorter of the two arrays are looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one track per entry; a playlist-file entry adds the tracks it lists. Returns false when
     * cancelled.
     */
    private static boolean addEntries(List<AudioItem> out, String folder, String[] files, String[] titles,
                                      String[] descriptions, String[] types, PlaylistExpander expander) throws IOException {
        for (int i = 0; i < files.length; i++) {
            if (expander != null && expander.isCancelled()) {
                return false;
            }
            // An entry without a type is taken as an asset.
            String type = i < types.length ? types[i] : "";
            if (TYPE_PLAYLIST.equals(type)) {
                // A playlist entry adds every track of the file in its place; titles[i] and
                // descriptions[i] are not used for them.
                out.addAll(readPlaylistFile(folder, files[i]));
                continue;
            }
            AudioItem.Source source = TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE
                    : TYPE_REMOTE.equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
            // Asset paths stay as given; remote and live names are resolved against the audio
            // server.
            String uri = source == AudioItem.Source.ASSET ? files[i] : resolveServerUri(files[i]);
            // A titles array shorter than the files array leaves the file name as title.
            AudioItem item = new AudioItem(i < titles.length ? titles[i] : files[i], uri, source);
            item.description = i < descriptions.length ? descriptions[i] : null;
            out.add(item);
        }
        return true;
    }

    private static String resolveServerUri(String file) throws IOException {
        // A name with a scheme is already absolute, and without a context a relative name also
        // stays as it is.
        if (file.contains("://") || appContext == null) {
            return file;
        }
        // java.net.URL resolution: a server URL ending in "/" gets the name appended, while one
        // that does not has its last path segment replaced by the name.
        return new URL(new URL(PodcastPreferences.getServerUrl(appContext)), file).toString();
    }

    /**
     * Reads an M3U file. "#EXTINF:-1,Title" names the next entry; a duration of -1 marks a live
     * stream. Relative entries are relative to the file itself.
     */
    private static List<AudioItem> readPlaylistFile(String folder, String file) throws IOException {
        // Whether the playlist file is an asset or remote is decided by the presence of "://"
        // alone.
        boolean asset = !file.contains("://");
        // The folder part of the file name, with its trailing slash: "lists/a.m3u" gives "lists/",
        // a bare "a.m3u" gives "".
        String base = file.contains("/") ? file.substring(0, file.lastIndexOf('/') + 1) : "";
        InputStream in;
        URL url = null;
        if (asset) {
            if (appContext == null) {
                throw new IOException("No context to open " + file);
            }
            in = appContext.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
        } else {
            url = new URL(file);
            in = url.openStream();
        }
        String text = readText(in);
        List<AudioItem> tracks = new ArrayList<>();
        String nextTitle = null;
        boolean nextLive = false;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // Offset 8 is just past "#EXTINF:": "#EXTINF:-1,Radio" gives duration "-1", so
                // live, and title "Radio"; "#EXTINF:215,Song" gives a non-live entry titled
                // "Song".
                nextLive = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-1");
                nextTitle = comma < 0 ? null : line.substring(comma + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                AudioItem item;
                // In an asset playlist a line without a scheme names another asset relative to the
                // playlist file.
                if (asset && !line.contains("://")) {
                    item = new AudioItem(nextTitle, base + line, AudioItem.Source.ASSET);
                } else {
                    // url is set only for a remote playlist, so relative lines resolve against the
                    // playlist's own URL; in an asset playlist an absolute line is used as
                    // written.
                    String uri = url != null ? new URL(url, line).toString() : line;
                    item = new AudioItem(nextTitle, uri, nextLive ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE);
                }
                if (TextUtils.isEmpty(item.title)) {
                    // Without an #EXTINF title the last path segment of the line becomes the
                    // title.
                    item.title = line.substring(line.lastIndexOf('/') + 1);
                }
                tracks.add(item);
                // Reset so one #EXTINF line applies only to the entry that follows it.
                nextTitle = null;
                nextLive = false;
            }
        }
        return tracks;
    }

    /**
     * Reads a stream to its end as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        // The finally block closes the stream also when a read throws.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Passing a context here sets the static appContext that resolving and asset opening
            // rely on.
            init(context);
        }

        /**
         * Adds the tracks of the four arrays. A playlist file that cannot be read adds nothing.
         */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            List<AudioItem> tracks = new ArrayList<>();
            try {
                // Entries go to a local list first, so when any read throws none of this call's
                // tracks reach the builder.
                addEntries(tracks, folder, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                        resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), null);
                items.addAll(tracks);
            } catch (IOException e) {
                // The failure is only printed; the builder keeps the tracks added by earlier
                // calls.
                e.printStackTrace();
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, but the AudioItem objects are shared with the builder and every
            // playlist it builds.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist from the resource arrays on a manager's worker thread. It can be
     * cancelled from another thread; a playlist file that cannot be read fails the expansion.
     */
    public static class PlaylistExpander {
        public String title;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String language;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so a cancel from another thread is seen by the isCancelled checks addEntries
         * makes between entries.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING, so a cancel that came first stays in place and
            // addEntries stops before its first entry.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            try {
                // DONE needs every entry added and no cancel meanwhile; a cancel after the last
                // entry leaves CANCELLED.
                if (addEntries(items, null, files, titles, descriptions, types, this) && state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure after a cancel keeps CANCELLED, so a cancelled expansion never reads
                // as failed.
                if (state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        /**
         * Null unless the tracks were added completely.
         */
        public Playlist build() {
            // Pending, running, failed and cancelled expansions all give null.
            if (state != PlaylistLoader.State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, stamped with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it
         * cannot be read or parsed.
         */
        public void load(Context context, String fileName) throws IOException {
            // Another thread may set CANCELLED while the file is read; the check below then
            // returns without touching playlist or timestamp.
            state = State.RUNNING;
            try {
                // A missing file surfaces from openFileInput as FileNotFoundException and passes
                // through the IOException handler below after state becomes FAILED.
                JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                if (state == State.CANCELLED) {
                    return;
                }
                // getLong throws JSONException when the key is missing, which is rethrown as an
                // IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            // The playlist loaded or passed to the constructor, or null when there is neither.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                // The stamp is taken before writing, so it is the save time even when writing
                // takes a while.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e.getMessage());
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("imageUrl", playlist.imageUrl);
            json.put("language", playlist.language);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // playerState and the shuffle order are not written; a loaded playlist in SHUFFLE mode
            // draws a new order the first time it moves.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("uri", item.uri);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("source", item.source.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = optString(json, "id");
            playlist.name = optString(json, "name");
            playlist.title = optString(json, "title");
            playlist.description = optString(json, "description");
            playlist.author = optString(json, "author");
            playlist.category = optString(json, "category");
            playlist.imageUrl = optString(json, "imageUrl");
            playlist.language = optString(json, "language");
            playlist.folder = optString(json, "folder");
            // The stored names must match the enum constants exactly; valueOf accepts no other
            // names.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(optString(track, "title"), optString(track, "uri"),
                        AudioItem.Source.valueOf(track.getString("source")));
                item.album = optString(track, "album");
                item.artist = optString(track, "artist");
                item.year = optString(track, "year");
                item.description = optString(track, "description");
                playlist.items.add(item);
            }
            // Set after the tracks are added so the saved index is checked against them; an index
            // beyond the loaded list becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * JSONObject drops null values, so a missing key reads back as null.
         */
        private static String optString(JSONObject json, String key) {
            // isNull is true for a missing key and for a JSON null, so both read back as null
            // instead of a string from optString.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
