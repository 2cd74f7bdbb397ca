package com.rallanor.rachideljay.Sounnah;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shoutcast.ShoutcastServer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track-info dialog of both screens, opened from a track's context menu, against the
 * SHOUTcast stand-in (stubs/) as the audio server; then the rules AudioResponse reads replies by.
 *
 * AsyncTasks are queued rather than run, so each test decides when a lookup runs. Asset lookups
 * hand the retriever a file descriptor, which Robolectric keys by its identity: the descriptor
 * key is fixed to "asset" instead.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String STATION = "Weekly lesson";
    private static final String NL = System.getProperty("line.separator");

    private final List<Runnable> background = new ArrayList<>();
    private Application app;
    private ShoutcastServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The system hands the screens the binder of the player service they bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        server = new ShoutcastServer(0, STATION);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("audio_server_url", server.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void assetTrackShowsItsTags() {
        Activity screen = Robolectric.buildActivity(Audio462139.class).setup().get();
        runPlaylistManagers();
        tag("asset", "Seerah", "Shaykh Ahmad", "Lessons");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_DATE, "20040611T000000.000Z");

        openTrackInfo(screen, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finishTasks();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title(R.array.Audio462139_track_titles, 0) + NL + NL + "Seerah\nShaykh Ahmad \u2014 Lessons (2004)",
                text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    /**
     * The remote track is a file the stand-in serves; the retriever is given tags for its URL.
     */
    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        int remote = track("remote");
        String url = server.getBaseUrl() + app.getResources().getStringArray(R.array.Audio462142_track_files)[remote];
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        tag(url, "Kindness", "Ustadh Yusuf", "Family");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2019");
        Activity screen = Robolectric.buildActivity(Audio462142.class).setup().get();

        openTrackInfo(screen, remote);
        finishTasks();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title(R.array.Audio462142_track_titles, remote) + NL + NL + "Kindness\nUstadh Yusuf \u2014 Family (2019)",
                text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    /**
     * One listener is on the stream while the statistics are read, so the counts come from the
     * server. The listener protocol of Audio462139 is driven directly: its list has no stream.
     */
    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        int live = track("live");
        HttpURLConnection listener = (HttpURLConnection) new URL(server.getBaseUrl() + "stream").openConnection();
        try {
            InputStream audio = listener.getInputStream();
            assertEquals('R', audio.read());
            Activity screen = Robolectric.buildActivity(Audio462142.class).setup().get();

            openTrackInfo(screen, live);
            finishTasks();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(title(R.array.Audio462142_track_titles, live) + NL + NL + STATION, text(dialog, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online) + NL
                    + screen.getString(R.string.metadata_current_listeners, 1, 1) + NL
                    + screen.getString(R.string.metadata_peak_listeners, 1) + NL
                    + screen.getString(R.string.metadata_max_listeners, 32) + NL
                    + screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));

            Recorder recorder = new Recorder();
            new TrackInfoAsyncTask(recorder).execute(server.getBaseUrl() + "stream");
            finishTasks();
            assertEquals(STATION, recorder.response.getName());
            assertEquals(Arrays.asList(1, 1, 1, 128), Arrays.asList(recorder.response.onlineStatus,
                    recorder.response.currentListeners, recorder.response.uniqueListeners, recorder.response.bitrate));
        } finally {
            listener.disconnect();
        }
    }

    /**
     * Audio462139 reports a lookup that found nothing with a toast; Audio462142 opens the dialog
     * with the track's title only. A stream whose server is down is an error for the listener.
     */
    @Test
    public void failedLookupShowsToastOrTitleOnly() throws Exception {
        Activity lectures = Robolectric.buildActivity(Audio462139.class).setup().get();
        runPlaylistManagers();
        openTrackInfo(lectures, 0);
        finishTasks();
        assertEquals(lectures.getString(R.string.error_audio_metadata), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        int live = track("live");
        String stream = server.getBaseUrl() + "stream";
        server.stop();
        server = null;
        Activity lessons = Robolectric.buildActivity(Audio462142.class).setup().get();
        openTrackInfo(lessons, live);
        finishTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title(R.array.Audio462142_track_titles, live), text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.shoutcast_text, R.id.artist_text);

        Recorder recorder = new Recorder();
        new TrackInfoAsyncTask(recorder).execute(stream);
        finishTasks();
        assertNull(recorder.response);
        assertNotNull(recorder.error);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        int remote = track("remote");
        tag(server.getBaseUrl() + app.getResources().getStringArray(R.array.Audio462142_track_files)[remote], "Kindness", null, null);
        Audio462142 screen = Robolectric.buildActivity(Audio462142.class).setup().get();

        openTrackInfo(screen, remote);
        TrackInfoTask<?> task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        finishTasks();

        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Turned while the lookup runs, the screen keeps the track it was looking up and looks it up
     * again; turned while the result shows, it keeps the result. Robolectric saves no managed
     * dialogs, so the test shows again the dialog that was up, as the platform does on restore.
     */
    @Test
    public void trackInfoSurvivesRotation() {
        tag("asset", "Patience", "Shaykh Ahmad", null);
        ActivityController<Audio462142> controller = Robolectric.buildActivity(Audio462142.class).setup();
        openTrackInfo(controller.get(), 0);

        controller.recreate();
        controller.get().showDialog(3);
        finishTasks();
        String expected = title(R.array.Audio462142_track_titles, 0) + NL + NL + "Patience\nShaykh Ahmad";
        assertEquals(expected, text(ShadowDialog.getLatestDialog(), R.id.title_text));

        controller.recreate();
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(expected, text(dialog, R.id.title_text));
    }

    @Test
    public void parseReadsCompletePartialAndBrokenStatistics() throws Exception {
        AudioResponse full = AudioResponse.parse(new JSONObject("{\"currentlisteners\":7,\"peaklisteners\":12,"
                + "\"maxlisteners\":100,\"uniquelisteners\":5,\"averagetime\":340,\"servertitle\":\"Radio\","
                + "\"songtitle\":\"Evening lesson\",\"streamstatus\":1,\"bitrate\":\"64\",\"content\":\"audio/mpeg\"}"));
        assertEquals("Evening lesson", full.getName());
        assertEquals(Arrays.asList(1, 7, 5, 12, 100, 64), Arrays.asList(full.onlineStatus, full.currentListeners,
                full.uniqueListeners, full.peakListeners, full.maxListeners, full.bitrate));

        AudioResponse partial = AudioResponse.parse(new JSONObject("{\"servertitle\":\"Radio\",\"songtitle\":null,\"currentlisteners\":3}"));
        assertEquals("Radio", partial.getName());
        assertEquals(Arrays.asList(0, 3, 0, 0, 0, 0), Arrays.asList(partial.onlineStatus, partial.currentListeners,
                partial.uniqueListeners, partial.peakListeners, partial.maxListeners, partial.bitrate));
        assertEquals("", AudioResponse.parse(new JSONObject("{\"streamstatus\":0}")).getName());

        AudioResponse garbled = AudioResponse.parse(new JSONObject("{\"currentlisteners\":\"many\",\"bitrate\":\"128\"}"));
        assertEquals(0, garbled.currentListeners);
        assertEquals(128, garbled.bitrate);
        assertNull(AudioResponse.parse(new JSONObject("{\"error\":\"Stream not found\"}")));
    }

    @Test
    public void fromID3LeavesOutMissingTags() {
        assertEquals("Seerah\nShaykh Ahmad", AudioResponse.fromID3(new ID3Tag("Seerah", "Shaykh Ahmad", "", null)).getName());
        assertEquals("Lessons (2004)", AudioResponse.fromID3(new ID3Tag(null, " ", "Lessons", "2004")).getName());
        assertEquals("2004", AudioResponse.fromID3(new ID3Tag(null, null, null, "2004")).getName());
        assertNull(AudioResponse.fromID3(new ID3Tag(null, "", " ", null)));
    }

    /** Audio462139's listener, as a test sees it. */
    private static final class Recorder implements Audio462139.TrackInfoAsyncTaskListener {
        AudioResponse response;
        boolean empty;
        String error;

        @Override
        public void trackInfo(AudioItem audioItem, AudioResponse metadata) {
            response = metadata;
        }

        @Override
        public void emptyError(AudioItem audioItem) {
            empty = true;
        }

        @Override
        public void error(String description, AudioItem audioItem) {
            error = description;
        }
    }

    private static void tag(String source, String title, String artist, String album) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
    }

    /** The context menu's "track info" item, as the screens number it: group 6, the track index. */
    private static void openTrackInfo(Activity screen, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the queued AsyncTasks one at a time, delivering each result on the main thread. */
    private void finishTasks() {
        shadowOf(getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Audio462139's list is built by its playlist manager, which a started intent runs. */
    private void runPlaylistManagers() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (Audio462139_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(Audio462139_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                shadowOf(getMainLooper()).idle();
            }
        }
    }

    private int track(String type) {
        return Arrays.asList(app.getResources().getStringArray(R.array.Audio462142_track_types)).indexOf(type);
    }

    private String title(int titlesRes, int index) {
        return app.getResources().getStringArray(titlesRes)[index];
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
