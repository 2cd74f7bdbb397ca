/*
 * Runs the same playback checks against both audio screens. Each screen is launched, binds, and
 * hands its playlist to the single AudioService held by an AudioHarness. Each test taps list rows,
 * buttons, menu items or notification actions, pumps the harness so the started intents reach the
 * service, and then checks the service's state together with what the screen displays. Because the
 * shadow player prepares only after PREPARE ms of looper time, taps and next/previous are followed
 * by an advance before a track counts as playing.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collection;

import static com.rallanor.rachideljay.Sounnah.AudioHarness.PREPARE;
import static com.rallanor.rachideljay.Sounnah.AudioHarness.advance;
import static com.rallanor.rachideljay.Sounnah.AudioHarness.finishTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback jobs on each audio screen, launched as from the launcher and bound to the service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioServiceScreenTest {

    /**
     * Each row is a display name plus an activity class; the runner builds one test instance per
     * row and puts the name into the test's name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio462139.class.getSimpleName(), Audio462139.class},
                {Audio462142.class.getSimpleName(), Audio462142.class}});
    }

    private final Class<? extends Activity> screen;
    private AudioHarness h;
    private Activity activity;

    /**
     * name is only consumed by the runner for the test name; only the class is kept.
     */
    public AudioServiceScreenTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        // The harness must exist before the screen, so that the screen's bind and broadcasts reach
        // its service and receiver.
        h = new AudioHarness();
        activity = Robolectric.buildActivity(screen).setup().get();
        // Pumping delivers whatever the screen started on launch, playlist manager work included,
        // so the service holds the list before any test starts.
        h.pump();
        // More than two items are required because the tests below use indexes 0, 1 and 2.
        assertTrue("the screen handed its playlist over", h.service.getPlaylist().size() > 2);
    }

    private void tap(int index) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling and then idling lays out and binds the row; findViewHolderForAdapterPosition
        // gives null for a row that is not bound.
        list.scrollToPosition(index);
        AudioHarness.idle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        h.pump();
        // Lets preparation complete, so after tap the track is already playing.
        advance(PREPARE);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        h.pump();
    }

    private void menu(int id) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The item is looked up in the toolbar's menu and passed straight to
        // onOptionsItemSelected, without opening the menu.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        h.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title(int index) {
        return h.service.getPlaylist().getItem(index).title;
    }

    /**
     * Checks that service and screen agree: the state is Playing, the shown title is that playlist
     * item's title, and pause is shown in place of play.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, h.service.getState());
        assertEquals(title(index), text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tapPlaysTheTrackShowingTitleTotalTimeAndPauseWhileTheTimeAdvances() throws Exception {
        tap(1);
        assertPlaying(1);
        // A DURATION of 5000 ms is shown as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        advance(2000);
        // Another 2000 ms of playback is shown as 0:02.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseAndPlayAgain() throws Exception {
        tap(0);
        advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, h.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // This wait happens while paused, so it must not be added to the position.
        advance(2000);
        click(R.id.play);
        assertPlaying(0);
        // Pausing happened at 1000 ms, so after play the position must still be near 1000, within
        // 200, and not 0 or 3000.
        assertEquals("resumed, not restarted", 1000, h.service.getPosition(), 200);
    }

    @Test
    public void nextAndPreviousGoThroughTheService() throws Exception {
        tap(0);
        click(R.id.next);
        // Next loads a new track, which must prepare again before assertPlaying holds.
        advance(PREPARE);
        assertPlaying(1);
        click(R.id.prev);
        advance(PREPARE);
        assertPlaying(0);
    }

    @Test
    public void stopFromTheOptionsMenu() throws Exception {
        tap(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, h.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shadowOf(h.service).isForegroundStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; progress 3000 is taken as
        // milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        AudioHarness.idle();
        assertEquals(3000, h.service.getPosition(), 50);
        assertEquals("0:03", text(R.id.time_current));
        // Exactly one POSITION_CHANGED broadcast is expected, carrying SEEK_POSITION 3000.
        assertEquals(Arrays.asList("3000"), h.sent("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void anEndingTrackGoesOnAsTheRepeatModeSays() throws Exception {
        // Starting at the second-to-last row lets one ending move to the last track and a second
        // ending run past the end.
        int last = h.service.getPlaylist().size() - 1;
        tap(last - 1);
        finishTrack();
        assertPlaying(last);
        finishTrack();
        assertEquals("repeat off stops after the last track", AudioService.PlayerState.Stopped, h.service.getState());

        // Repeat all is chosen through the options menu, so the last track's ending wraps playback
        // to index 0.
        menu(R.id.repeat_mode_all);
        tap(last);
        finishTrack();
        assertPlaying(0);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTitle() throws Exception {
        // Replaces the provider for players created from now on. The error is scheduled 500 ms
        // into the media, so the advance of 600 after tap passes it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AudioHarness.DURATION, PREPARE);
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        tap(1);
        advance(600);
        assertEquals(AudioService.PlayerState.Stopped, h.service.getState());
        // The error text is shown in place of the track title, and the screen offers play again.
        assertEquals("Unable to play " + title(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theNotificationDrivesTheServiceAndItsTapOpensTheScreen() throws Exception {
        tap(1);
        Notification notification = shadowOf(h.service).getLastForegroundNotification();
        assertEquals(title(1), shadowOf(notification).getContentTitle().toString());
        // Used below as index 0 for the play/pause toggle, index 1 for next and index 2 for stop.
        assertEquals(3, notification.actions.length);

        // Starts the action's saved intent the way firing its pending intent would, and then pumps
        // it to the service.
        h.app.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        h.pump();
        assertEquals("pause", AudioService.PlayerState.Paused, h.service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Fetched again after pausing, because the first action of the paused notification is the
        // one that resumes.
        notification = shadowOf(h.service).getLastForegroundNotification();
        h.app.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        h.pump();
        assertPlaying(1);
        // Next goes from track 1 to track 2, which then needs PREPARE ms to start.
        h.app.startService(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        h.pump();
        advance(PREPARE);
        assertPlaying(2);
        advance(1500);

        // The content intent must name this screen class and carry fromNotification true.
        Intent open = shadowOf(shadowOf(h.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // A new screen opened from that intent must show the running track without restarting it;
        // after 1500 ms of play the position is still about 1500.
        activity = Robolectric.buildActivity(screen, open).setup().get();
        h.pump();
        assertPlaying(2);
        assertEquals("the track went on", 1500, h.service.getPosition(), 200);

        // The stop action of the notification fetched after pausing still stops playback, leaves
        // the foreground and clears the track.
        h.app.startService(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
        h.pump();
        assertEquals(AudioService.PlayerState.Stopped, h.service.getState());
        assertTrue(shadowOf(h.service).isForegroundStopped());
        assertFalse(h.service.hasTrack());
    }
}
