/*
 * Handles one request at a time on the IntentService's worker thread. onHandleIntent checks the
 * extras in order, then save gets a name from fileName and fills the file through copy and
 * openSource. save then registers the file with the media store, and the uri it returns becomes
 * the default sound of the type. Each handled request ends in one local broadcast sent through
 * send.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The screens start it
 * with the track, its playlist folder and a RingtoneManager type once the settings and storage
 * permissions are held. The track is copied to the public Ringtones, Notifications or Alarms
 * folder, registered with the media store as that kind of sound (the sound pickers list only
 * such entries) and made the default of its type. The outcome is a local RINGTONE_SET or ERROR
 * broadcast; ERROR carries a reason that can be shown as is.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.example.audioapp.Sounnah.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    /** ERROR: the reason, ready to show. */
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    /** RINGTONE_SET: the uri the default sound now points at. */
    public static final String EXTRA_SOUND_URI = PREFIX + "SOUND_URI";

    /**
     * Used both for connecting and for each read of a remote track, so a stalled server ends the
     * copy with an IOException instead of blocking the worker thread.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Caps the title part of the file name. The extension is added after the cut, so a name has at
     * most 100 characters plus a dot and up to five more.
     */
    private static final int MAX_NAME_LENGTH = 100;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // The default is -1 when the extra is missing. directoryFor maps it to null, so such a
        // request ends in the unknown-type error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = directoryFor(type);
        // Only the first failing check is broadcast: a missing or unplayable track is reported
        // before a bad type, and both come before the live-stream and storage checks.
        if (item == null || !item.isPlayable()) {
            sendError(getString(R.string.ringtone_error_no_track));
        } else if (directory == null) {
            sendError(getString(R.string.ringtone_error_unknown_type, type));
        } else if (item.source.isLive()) {
            // A live stream never ends, so there is nothing to copy.
            sendError(getString(R.string.ringtone_error_live_stream, item.title));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.ringtone_error_no_storage));
        } else {
            try {
                Uri uri = save(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory, type);
                // Runs only after save has returned, so the default is set only to a fully copied
                // file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                send(new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_SOUND_URI, uri.toString()));
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers the media store's refusals and a SecurityException
                // from the settings when a permission was withdrawn meanwhile.
                sendError(getString(R.string.ringtone_error_failed, item.title, String.valueOf(e.getMessage())));
            }
        }
    }

    /**
     * The public folder for a RingtoneManager type, or null for any other value.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The title, without the characters file systems refuse, plus the source's extension, so the
     * sound pickers show a readable name and players recognise the format.
     */
    private static String fileName(AudioItem item) {
        // An asset's uri is a plain relative path. Any other uri is parsed, and its path part,
        // which leaves out any query, supplies the file name.
        String path = item.isAsset() ? item.uri : Uri.parse(item.uri).getPath();
        String base = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        // dot > 0 skips a leading dot, so a base of ".mp3" has no extension and the whole text
        // counts as the base.
        String extension = dot > 0 ? base.substring(dot + 1) : "";
        // Anything other than 1 to 5 letters or digits becomes mp3. "talk.MP3" keeps "MP3",
        // "a.flac" keeps "flac", and "file.backup1" gets "mp3".
        if (!extension.matches("[A-Za-z0-9]{1,5}")) {
            extension = "mp3";
        }
        // Without a title the file's own base name is used, so "ep-12.ogg" with no title gives
        // "ep-12".
        String name = TextUtils.isEmpty(item.title) ? (dot > 0 ? base.substring(0, dot) : base) : item.title;
        // A leading dot would hide the file from the media scanner.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "_").replaceAll("^[.\\s]+", "").trim();
        if (name.length() > MAX_NAME_LENGTH) {
            // Trims again, because the cut may end on a space.
            name = name.substring(0, MAX_NAME_LENGTH).trim();
        }
        // For example, the title "Q/A: part 1?" gives "Q_A_ part 1_.mp3" for an mp3 source. A
        // title made only of dots or spaces ends up empty and becomes "sound".
        return (name.isEmpty() ? "sound" : name) + "." + extension;
    }

    /**
     * Copies the track into the public folder as a sound of the given type and returns its media
     * store entry. From Android 10 apps may no longer name the file path: the media store creates
     * the file in the folder (picking a free name) and hands out a stream to fill. Before that the
     * file is written directly and then registered; a file the media store already knows (the
     * same track set before) is updated rather than listed twice. A failed copy leaves nothing.
     */
    private Uri save(AudioItem item, String folder, String directory, int type) throws IOException {
        String name = fileName(item);
        // The extension keeps its source case, such as "MP3", and is lower-cased before the MIME
        // lookup.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // audio/mpeg matches fileName's mp3 fallback when MimeTypeMap does not know the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three kind flags is true, the one matching type, and IS_MUSIC is
        // false, so the entry counts only as that kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // IS_PENDING 1 keeps the new entry hidden from other apps while it is being filled; it
            // is set back to 0 after the copy.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (entry == null) {
                // The message names the table that refused the insert; it reaches the user through
                // ringtone_error_failed.
                throw new IOException(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
            }
            try (OutputStream out = resolver.openOutputStream(entry)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                resolver.delete(entry, null, null);
                throw e;
            }
            // Cleared so that the update changes only IS_PENDING; the other columns were already
            // written by the insert.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(entry, values, null, null);
            return entry;
        }

        File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder is used as it is. A missing folder that cannot be created ends the
        // request.
        if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
            throw new IOException(directoryFile.getPath());
        }
        File file = new File(directoryFile, name);
        // FileOutputStream replaces a file of the same name, so setting the same track twice
        // overwrites the earlier copy.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(item, folder, out);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Chooses the internal or external audio table according to where the path lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Looks for an entry with this exact path, which exists when a file of the same name was
        // saved before.
        Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Uri entry = ContentUris.withAppendedId(table, cursor.getLong(0));
                    resolver.update(entry, values, null, null);
                    return entry;
                }
            } finally {
                cursor.close();
            }
        }
        Uri entry = resolver.insert(table, values);
        // If the insert gives no entry, the default is pointed straight at the file's uri.
        return entry != null ? entry : Uri.fromFile(file);
    }

    /**
     * Copies an asset (its path is relative to the playlist folder when there is one) or a remote
     * file.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // Only the input stream is closed here; the output stream belongs to save, which closes
        // it.
        try (InputStream in = openSource(item, folder)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "lessons" with uri "a/b.mp3" opens the asset "lessons/a/b.mp3"; an empty or
            // null folder opens "a/b.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // A URL whose connection is not an HttpURLConnection fails this cast with a
        // ClassCastException, which onHandleIntent reports as a failed copy.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int code = connection.getResponseCode();
        // Any 2xx status passes. A 404 gives 4 and is refused with a message naming the status and
        // the URL.
        if (code / 100 != 2) {
            // Disconnected here because the caller gets no stream it could close.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + item.uri);
        }
        return connection.getInputStream();
    }

    private void sendError(String message) {
        send(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because a filter matches only when
        // it holds every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
