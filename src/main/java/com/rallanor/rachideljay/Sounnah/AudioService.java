/*
 * Runs the app's playback. A PLAY command either picks a track from the held playlist, or first
 * has an unheld playlist loaded and waits for it. startTrack then loads the MediaPlayer and
 * prepares it asynchronously. The player's callbacks drive the state forward. Every change goes
 * through setState, which mirrors the state into the playlist, refreshes or removes the foreground
 * notification, and broadcasts the new state. Track ends and the next and previous commands go
 * through the playlist's advance and movePrevious. Whenever the service is stopped with no
 * autoplay waiting, it calls stopSelf.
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
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist with one MediaPlayer: asset tracks from the playlist's assets folder, remote
 * files and live streams from their URLs. The screens bind to it and send it commands with
 * startService; it tells them what happens through local broadcasts, and keeps a notification with
 * the playback controls while a track is loaded.
 *
 * All of its work runs on the main thread. The playlist managers' worker threads reach it only
 * through onPlaylistLoaded and onPlaylistExpanded, which hand over to the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing until the track can start; Paused keeps the track and its position; Stopped has
     * no track.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Every command, extra and broadcast name is built from this prefix. Screens receive the
     * command strings through the getAction getters, so the prefix has to match on both sides.
     */
    private static final String PREFIX = "com.example.audioapp.Sounnah.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these. A receiver's filter therefore has to
     * list that category, or the intent will not match it.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The extras the screens read when opened from the notification.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the managers' static calls. Set and cleared on the main thread.
     */
    private static volatile AudioService instance;

    /**
     * The number of tracks started since a screen last handed a playlist over; every screen sets
     * it to 0 right after setPlaylist.
     */
    public int currentIndex;

    /**
     * The binder keeps only a weak reference, so a screen still holding it after onDestroy gets
     * null instead of a dead service.
     */
    private final CacheBinder<AudioService> binder = new CacheBinder<>(this);
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track in the player; null while stopped.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True once the player has prepared the current track, so position and duration are known.
     */
    private boolean prepared;
    /**
     * At most one request waits at a time. Each new PLAY command and each user takeover drops the
     * previous request first.
     */
    private PendingAutoPlay pendingAutoPlay;
    private LocalBroadcastManager broadcastManager;

    /**
     * A track to play once its playlist, which this service did not hold, has been loaded by the
     * playlist's manager. The manager reports a load that found nothing only by broadcast, under
     * its own prefix; that broadcast drops the request.
     */
    private final class PendingAutoPlay extends BroadcastReceiver {
        final String playlistId;
        final int trackIndex;
        final String title;

        PendingAutoPlay(String playlistId, int trackIndex, String title) {
            this.playlistId = playlistId;
            this.trackIndex = trackIndex;
            this.title = title;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The identity check makes a receiver that has already been replaced or dropped do
            // nothing.
            if (pendingAutoPlay == this) {
                dropPendingAutoPlay();
                stopIfIdle();
            }
        }
    }

    /**
     * Called on a manager's worker thread with a playlist it has just loaded. A waiting
     * autoplay-after-load for that playlist adopts it and plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read when the task runs on the main thread, not when it is posted. A
        // service destroyed in between is therefore skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called on a manager's worker thread with a playlist about to be replaced by its expanded
     * version. Expanding rebuilds the tracks, so an index taken before cannot be trusted: a
     * waiting autoplay-after-load for that playlist is dropped.
     */
    public static void onPlaylistExpanded(final Playlist unexpanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a waiting request for the same playlist id is affected. Requests for other
                // playlists keep waiting.
                if (service != null && service.pendingAutoPlay != null && unexpanded != null
                        && service.pendingAutoPlay.playlistId.equals(unexpanded.id)) {
                    service.dropPendingAutoPlay();
                    service.stopIfIdle();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static calls from the managers find the service through this field until onDestroy
        // clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From Android O on, a notification needs an existing channel. Low importance shows the
        // controls without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * START only binds, so it has nothing to do here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and the service is not scheduled to
        // restart.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance returns false when the playlist has no next track in its modes. The current
            // track then carries on untouched.
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.MANUAL)) {
                startTrack(playlist.currentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                startTrack(playlist.currentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the player is released. The instance is cleared only
        // if it still points here, so a newer instance is left alone.
        dropPendingAutoPlay();
        releasePlayer();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the list only: the track in the player goes on, and the list's current index leads
     * from now on.
     */
    public void setPlaylist(Playlist playlist) {
        // The new list immediately takes the current state, because setState only updates
        // whichever list is held when it runs.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * False drops a waiting autoplay-after-load, which the screens do whenever the user takes
     * over. A waiting autoplay comes only from a PLAY command, so true changes nothing.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (!autoPlay) {
            dropPendingAutoPlay();
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /**
     * True for a remote file or live stream, which plays from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The now-playing text: the track's title, its uri without one, or the no-track text.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 until the track is prepared, and for a live stream, which has no end.
     */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    /**
     * Seeks a prepared track and tells the screens the new position.
     */
    public void seekTo(int position) {
        if (!prepared) {
            return;
        }
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * PLAY names a track by index; without one (or with -1) it plays the list's current track, or
     * the first. With a PLAYLIST_ID this service does not hold, it has the playlist loaded first
     * (see PendingAutoPlay).
     */
    private void onPlayCommand(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any earlier request is dropped first, so the latest PLAY command is the one that wins.
        dropPendingAutoPlay();
        // For example, PLAYLIST_ID "B" while the service holds "A" (or holds nothing) triggers a
        // load. Matching ids, or no id at all, play from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, trackIndex);
            return;
        }
        play(trackIndex);
    }

    private void requestPlaylist(Intent intent, String playlistId, int trackIndex) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a way to load the playlist there is nothing to wait for. The service stops
        // itself unless it is still playing.
        if (loadIntent == null) {
            stopIfIdle();
            return;
        }
        pendingAutoPlay = new PendingAutoPlay(playlistId, trackIndex, intent.getStringExtra(EXTRA_TITLE));
        if (managerPrefix != null) {
            // The manager's not-loaded broadcast uses the manager's own prefix. Without a prefix,
            // only onPlaylistLoaded, onPlaylistExpanded or a later command can clear the request.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingAutoPlay, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never report back, so the request is dropped straight
            // away.
            dropPendingAutoPlay();
            stopIfIdle();
        }
    }

    private void dropPendingAutoPlay() {
        if (pendingAutoPlay != null) {
            broadcastManager.unregisterReceiver(pendingAutoPlay);
            pendingAutoPlay = null;
        }
    }

    /**
     * The requested title must still be at the requested index; otherwise the track is looked up
     * by that title, and nothing plays when it is gone.
     */
    private void playLoadedPlaylist(Playlist loaded) {
        PendingAutoPlay request = pendingAutoPlay;
        // Loads of other playlists, and loads arriving after the request was dropped, are ignored.
        if (request == null || loaded == null || !request.playlistId.equals(loaded.id)) {
            return;
        }
        dropPendingAutoPlay();
        int trackIndex = request.trackIndex;
        AudioItem item = loaded.getItem(trackIndex);
        // Suppose index 3 was requested with title "X", and the loaded list has "Y" at 3 and "X"
        // at 5; then 5 is played. With no title, the index is used as given, and play() falls back
        // if it is out of range.
        if (request.title != null && (item == null || !request.title.equals(item.title))) {
            trackIndex = -1;
            for (int i = 0; i < loaded.size() && trackIndex == -1; i++) {
                if (request.title.equals(loaded.getItem(i).title)) {
                    trackIndex = i;
                }
            }
            if (trackIndex == -1) {
                stopIfIdle();
                return;
            }
        }
        setPlaylist(loaded);
        // The counter is reset here in the same way the screens reset it after setPlaylist.
        currentIndex = 0;
        play(trackIndex);
    }

    /**
     * The track already in the player is not restarted: it goes on while preparing or playing,
     * and resumes when paused.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            stopIfIdle();
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // An invalid request falls back to the list's current index, or to 0. For example,
            // index 9 in a 4-track list whose current index is 2 plays track 2.
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.getItem(trackIndex);
        // isSame compares source, uri and title. A list rebuilt with equal items therefore still
        // counts as the same track.
        if (state != PlayerState.Stopped && AudioItem.isSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The player is created once and reset between tracks. The wake mode and listeners set at
        // creation survive reset.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // Keeps the CPU awake while a track plays with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        } else {
            player.reset();
        }
        prepared = false;
        // currentItem is set before setState, so the notification built there already shows the
        // new title.
        currentItem = item;
        currentIndex++;
        setState(PlayerState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(text);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "p1" and uri "a.mp3" open the asset "p1/a.mp3". An empty
                // folder uses the uri as the whole path.
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closing is fine once setDataSource has returned, because the player keeps
                    // its own reference to the file.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The result arrives later through onPrepared or onError. Until then, getPosition and
            // getDuration return -1.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to open or prepare the track stops playback and reports the track's
            // name.
            fail(item);
        }
    }

    /**
     * A track paused while still preparing stays paused once prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // After a stop the state is no longer Preparing, so nothing starts.
        if (state == PlayerState.Preparing) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist's repeat and shuffle modes choose the next track; when it has none, playback
     * stops. Repeating one track starts it again.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance returns false when there is no next track, and playback then stops.
        if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC)) {
            startTrack(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // The player was never started, so only the state changes. onPrepared then sees Paused
            // and leaves the player alone.
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Going back to Preparing lets onPrepared start the track once it is ready.
            setState(PlayerState.Preparing);
        }
    }

    private void stop() {
        // Releasing the player discards the track and its position, so a later play has to start
        // the track again.
        if (state != PlayerState.Stopped) {
            releasePlayer();
            currentItem = null;
            setState(PlayerState.Stopped);
        }
        stopIfIdle();
    }

    /**
     * Stopped first, so the screens clear the title before they show the error in it.
     */
    private void fail(AudioItem item) {
        stop();
        // The title is used, or the uri when there is no title. With no item at all, the message
        // gets an empty name.
        String name = item == null ? "" : TextUtils.isEmpty(item.title) ? item.uri : item.title;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, name));
        broadcast(intent);
    }

    /**
     * With nothing to play and nothing to wait for, the service runs on only while a screen is
     * bound.
     */
    private void stopIfIdle() {
        if (state == PlayerState.Stopped && pendingAutoPlay == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the player's resources for good. The next track creates a new player
            // in startTrack.
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * This is the only place the state changes. Calling it while not stopped also rebuilds the
     * notification, so the icon, title and pause or play action follow the state.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Stopped) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the foreground service type is passed as media playback.
            startForeground(R.id.audio_playback_notification, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // The small icon shows the state, while the first action offers the opposite command.
        boolean paused = state == PlayerState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_play), commandIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_pause), commandIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next), commandIntent(ACTION_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop), commandIntent(ACTION_STOP));
        // Without a playlist id there is no screen class to open, so tapping the notification does
        // nothing.
        if (playlist != null && playlist.id != null) {
            builder.setContentIntent(screenIntent());
        }
        return builder.build();
    }

    private PendingIntent commandIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // All command intents share request code 0. They stay distinct PendingIntents because
        // their actions differ.
        return PendingIntent.getService(this, 0, intent, pendingIntentFlags());
    }

    /**
     * Opens the playlist's screen, whose class name is the playlist id. While a track is preparing
     * or playing the screen asks for it again, which lets it go on; while paused it asks for
     * nothing, so opening the screen does not resume playback.
     */
    private PendingIntent screenIntent() {
        Intent intent = new Intent().setClassName(getPackageName(), playlist.id);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        // -1 means no track, so a screen opened while paused does not resume playback.
        intent.putExtra(EXTRA_AUTO_PLAY_TRACK, state == PlayerState.Paused ? -1 : playlist.getCurrentIndex());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_IMMUTABLE keeps other apps from altering the intent's extras. It is only set where
        // the flag exists, from Android M on.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
