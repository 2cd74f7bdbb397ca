/*
 * Checks AudioService's own playback rules without a screen. A three-track playlist is written as
 * a file, read back through Playlist.PlaylistLoader and set on the service, and commands are then
 * sent through the harness. The tests cover how a track ending follows each repeat and shuffle
 * mode, what every command does in each state, and how failures are reported. They also cover the
 * autoplay path, where a PLAY for a playlist the service does not hold makes
 * Audio462142_PlaylistManager load it first, and what the notification offers. Assertions read the
 * service's getters and the ordered broadcasts that the harness recorded.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.rallanor.rachideljay.Sounnah.AudioHarness.P;
import static com.rallanor.rachideljay.Sounnah.AudioHarness.PREPARE;
import static com.rallanor.rachideljay.Sounnah.AudioHarness.advance;
import static com.rallanor.rachideljay.Sounnah.AudioHarness.finishTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's own rules, driven by the intents and calls the screens and managers use.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Folder and id written into every test playlist; ID is also the playlist id that autoplay
     * PLAY intents ask for.
     */
    private static final String FOLDER = "Audio462139/playlist_889344_584538_462139";
    private static final String ID = Audio462142.class.getName();

    private AudioHarness h;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        h = new AudioHarness();
        service = h.service;
    }

    /** Three asset tracks of one folder, then any remote ones given, read as a saved playlist is. */
    private Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, String... remote) throws Exception {
        // Writes the same JSON layout a saved playlist uses and reads it back through a real file
        // and the loader, so the playlist is parsed like one from storage.
        JSONArray items = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            items.put(new JSONObject().put("title", "T" + i).put("uri", "lecture_" + i + ".wav").put("source", "ASSET"));
        }
        for (String url : remote) {
            items.put(new JSONObject().put("title", url).put("uri", url).put("source", "REMOTE"));
        }
        JSONObject json = new JSONObject().put("timestamp", 0L).put("id", ID).put("folder", FOLDER).put("source", "AUTOMATIC")
                .put("shuffleMode", shuffle.name()).put("repeatMode", repeat.name()).put("items", items);
        // Mode 0 is MODE_PRIVATE, which overwrites the file, so one file name serves every call.
        try (OutputStream out = h.app.openFileOutput("test_playlist.json", 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(h.app, "test_playlist.json");
        return loader.getPlaylist(h.app);
    }

    private int playing() {
        // The index of the current item, as the held playlist's indexOf finds it.
        return service.getPlaylist().indexOf(service.getCurrentItem());
    }

    @Test
    public void anEndingTrackFollowsTheRepeatAndShuffleModes() throws Exception {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        h.command("PLAY", 1);
        // Track 1 ends and the last track, 2, starts; its ending with repeat off stops playback
        // and leaves the foreground.
        finishTrack();
        assertEquals(2, playing());
        finishTrack();
        assertEquals("off: stops after the last", AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // currentIndex is zeroed here and is expected to be 3 afterwards: one for the PLAY and one
        // for each of the two endings that restart track 1.
        service.currentIndex = 0;
        h.command("PLAY", 1);
        finishTrack();
        finishTrack();
        assertEquals(1, playing());
        assertEquals("one track: started again each time", 3, service.currentIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // NEXT moves from track 1 to the last track, and that track's ending wraps to 0 under
        // repeat all.
        h.command("NEXT", -1);
        advance(PREPARE);
        finishTrack();
        assertEquals("all: wraps to the first", 0, playing());

        // Shuffle is switched on the held playlist itself; three endings in a row must visit all
        // three tracks and keep playing.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playing());
            finishTrack();
        }
        assertEquals("shuffle: every track once per round", 3, played.size());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void commandsInEachState() throws Exception {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        // PAUSE while stopped changes nothing; the full STATE_CHANGED list checked below starts
        // with Preparing.
        h.command("PAUSE", -1);
        h.command("NEXT", -1);
        assertEquals("next while stopped plays the next track", 0, playing());
        assertTrue(service.isPreparing());
        // The duration is -1 until preparation ends and DURATION afterwards.
        assertEquals(-1, service.getDuration());

        h.command("PAUSE", -1);
        advance(PREPARE);
        // A PAUSE during preparation is kept, so the track ends up Paused instead of starting.
        assertTrue("paused while preparing stays paused once prepared", service.isPaused());
        assertEquals(AudioHarness.DURATION, service.getDuration());
        h.command("PLAY", -1);
        assertTrue(service.isPlaying());

        advance(1000);
        // A PLAY naming the track already playing keeps its position of about 1000 ms.
        h.command("PLAY", 0);
        assertEquals("playing track is not restarted", 1000, service.getPosition(), 50);
        // With repeat off, PREVIOUS on track 0 neither moves to another track nor rewinds.
        h.command("PREVIOUS", -1);
        assertEquals("no previous before the first with repeat off", 0, playing());
        assertEquals(1000, service.getPosition(), 50);

        h.command("PLAY", 2);
        advance(PREPARE);
        h.command("NEXT", -1);
        assertEquals("no next after the last with repeat off", 2, playing());
        assertTrue(service.isPlaying());

        // A replacement list with the same content, set while playing, does not interrupt
        // playback.
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        assertTrue("a new list leaves the track playing", service.isPlaying());

        // STOP clears the track: the position becomes -1 and the title falls back to the no_track
        // string.
        h.command("STOP", -1);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(service.getString(R.string.no_track), service.getTrackTitle());
        // PAUSE and a second STOP while stopped add no broadcasts, so the whole history can be
        // compared exactly.
        h.command("PAUSE", -1);
        h.command("STOP", -1);
        // One state per real change: NEXT prepares, PAUSE, PLAY, PLAY 2 prepares, it then plays,
        // and STOP. The no-op commands add nothing.
        assertEquals(Arrays.asList("Preparing", "Paused", "Playing", "Preparing", "Playing", "Stopped"),
                h.sent("STATE_CHANGED", "STATE"));
        // The now-playing text changes only when a new track is loaded, T1 and then T3, matching
        // the two TRACK_CHANGED broadcasts.
        assertEquals(Arrays.asList("T1", "T3"), h.sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(2, h.sent("TRACK_CHANGED", null).size());
    }

    @Test
    public void unplayableTracksReportAnErrorAfterStopping() throws Exception {
        String url = "http://127.0.0.1:1/missing.mp3";
        // The shadow player throws this IOException when it is given that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, url);
        // Item 0 is pointed at another asset name, which the expected messages below show failing
        // as T1.
        playlist.getItem(0).uri = "no_such_lecture.wav";
        service.setPlaylist(playlist);

        // Index 3 is the remote item appended after the three assets.
        h.command("PLAY", 3);
        h.command("PLAY", 0);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(Arrays.asList("Unable to play " + url, "Unable to play T1"), h.sent("ERROR", "ERROR_MESSAGE"));
        List<String> states = h.sent("STATE_CHANGED", "STATE");
        assertEquals("Stopped", states.get(states.size() - 1));
        // The very last broadcast must be ERROR, sent after the Stopped state.
        Intent last = h.broadcasts.get(h.broadcasts.size() - 1);
        assertEquals("the error comes after Stopped, which clears the title", P + "broadcast.ERROR", last.getAction());
    }

    @Test
    public void playWithAnUnheldPlaylistLoadsItThroughItsManagerThenPlays() throws Exception {
        Playlist saved = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Saved under the file name the load intent names, so the manager finds it.
        new Playlist.PlaylistLoader(saved).save(h.app, "Audio462142_playlist.json");
        Intent load = Audio462142_PlaylistManager.createLoadIntent(h.app, "Audio462142_playlist.json");

        // The service holds no playlist, so this PLAY carries a load intent; once the manager's
        // load completes, the service plays index 2, T3.
        autoPlay(load, 2, "T3");
        assertTrue(service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(2, playing());

        // Clearing the held playlist forces a new load. Index 0 together with the title T3 still
        // ends on index 2, so the title decides when the index names another track.
        service.setPlaylist(null);
        autoPlay(load, 0, "T3");
        assertEquals("a moved track is found by its title", 2, playing());

        service.setPlaylist(null);
        h.command("STOP", -1);
        // This PLAY is delivered by hand with start id 90, so that autoplay can be switched off
        // between the request and the manager's load that pump then runs.
        Intent play = autoPlayIntent(load, 0, "T1");
        h.app.startService(play);
        AudioHarness.idle();
        service.onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 90);
        service.setAutoPlay(false);
        h.pump();
        assertFalse("the user took over before the load", service.hasTrack());

        // Start ids 91 and 92 are ones pump does not use. Each call sends the PLAY again, and a
        // different event must then drop it.
        service.onStartCommand(play, 0, 91);
        // onPlaylistExpanded is called from another thread, as a manager's worker would call it,
        // and joined so the call has returned before pump runs.
        Thread worker = new Thread(() -> AudioService.onPlaylistExpanded(saved));
        worker.start();
        worker.join();
        h.pump();
        assertFalse("expanding drops the request", service.hasTrack());

        service.onStartCommand(play, 0, 92);
        // PLAYLIST_NOT_LOADED is sent by hand with the default category, as the manager would
        // broadcast it.
        Intent notLoaded = new Intent(Audio462142_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).sendBroadcast(notLoaded);
        h.pump();
        assertFalse("a load that found nothing drops the request", service.hasTrack());
    }

    private Intent autoPlayIntent(Intent load, int index, String title) {
        Intent play = new Intent(P + "audio.action.PLAY", null, h.app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", ID);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio462142_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", title);
        // Immutable pending intent wrapping the manager's load intent, for the service to fire
        // when it lacks the named playlist.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(h.app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    /** Sends the autoplay PLAY as a finished download does, then lets the manager load. */
    private void autoPlay(Intent load, int index, String title) throws Exception {
        h.app.startService(autoPlayIntent(load, index, title));
        AudioHarness.idle();
        // The PLAY itself must be first in the queue, before pump delivers it and whatever it
        // starts.
        assertEquals(P + "audio.action.PLAY", shadowOf(h.app).peekNextStartedService().getAction());
        h.pump();
        advance(PREPARE);
    }

    @Test
    public void theNotificationWhilePausedOffersPlayAndOpensTheScreenWithoutResuming() throws Exception {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        h.command("PLAY", 1);
        advance(PREPARE);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // While playing, the content intent carries AutoPlayTrack 1, the playing index, plus
        // FLAG_ACTIVITY_NEW_TASK, which starting an activity from a service requires.
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        h.command("PAUSE", -1);
        Notification paused = shadowOf(service).getLastForegroundNotification();
        // Once paused, the first action becomes PLAY and the content intent carries AutoPlayTrack
        // -1, so opening the screen does not resume playback.
        assertEquals(P + "audio.action.PLAY", shadowOf(paused.actions[0].actionIntent).getSavedIntent().getAction());
        open = shadowOf(paused.contentIntent).getSavedIntent();
        assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));
    }
}
