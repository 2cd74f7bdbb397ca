/*
 * Checks both audio screens through one parameterized class, so every test runs once against
 * Audio462139 and once against Audio462142 with that screen's expected title, Up button and track
 * titles. Before each test an AudioHarness is made and the activity is set up and pumped through
 * open; after each test the current controller is torn down. The helpers lay out the window so the
 * RecyclerView has rows, re-prepare the toolbar menu before reading it, long-press rows to read
 * the context-menu dialog, and take share intents from the started activities. Tests that reopen
 * or recreate the screen replace controller and activity, so the helpers always act on the newest
 * instance.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both audio screens as the user meets them: what they show on opening, the shuffle and repeat
 * controls and menus, the options menu and a track's context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Opaque white as an ARGB int, the tint an indicator gets while its mode is on.
     */
    private static final int WHITE = 0xFFFFFFFF;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives the test name, the activity class, its title string, whether it shows Up,
        // and its track titles in list order.
        return Arrays.asList(new Object[][]{
                {"Audio462139", Audio462139.class, R.string.Audio462139_activity_title, false, new String[]{
                        "Introduction to the Sunnah", "How the Hadith Were Preserved",
                        "The Forty Hadith of an-Nawawi", "Good Character in the Sunnah"}},
                {"Audio462142", Audio462142.class, R.string.Audio462142_activity_title, true, new String[]{
                        "Manners of Seeking Knowledge", "Patience and Gratitude", "Kindness to Parents", "Live Lesson"}}});
    }

    private final Class<? extends AppCompatActivity> screen;
    private final int title;
    private final boolean showsUp;
    private final List<String> tracks;
    private AudioHarness h;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;

    public ScreenTest(String name, Class<? extends AppCompatActivity> screen, int title, boolean showsUp, String[] tracks) {
        this.screen = screen;
        this.title = title;
        this.showsUp = showsUp;
        this.tracks = Arrays.asList(tracks);
    }

    @Before
    public void launch() throws Exception {
        // The harness is made before open because open pumps it.
        h = new AudioHarness();
        open();
    }

    @After
    public void close() {
        // Closes whichever controller is current; a test that reopened the screen has already
        // destroyed the earlier one.
        controller.pause().stop().destroy();
    }

    private void open() throws Exception {
        // setup takes the activity through its whole start to a resumed state before the harness
        // is pumped.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        h.pump();
    }

    @Test
    public void opensWithItsTitleTracksAndIdleControls() {
        assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(tracks, rowTitles());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // With nothing playing, only the play button is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** Up, shown only where a parent screen is declared, reopens that screen and closes this one. */
    @Test
    public void upGoesToTheParentScreen() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        View up = null;
        // Scans the toolbar's children for an ImageButton and keeps the last one found, which is
        // taken to be the Up button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            up = toolbar.getChildAt(i) instanceof ImageButton ? toolbar.getChildAt(i) : up;
        }
        assertEquals(showsUp, up != null);
        if (showsUp) {
            up.performClick();
            // Up must start Audio462139 with FLAG_ACTIVITY_CLEAR_TOP and finish this screen.
            Intent parent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Audio462139.class.getName(), parent.getComponent().getClassName());
            assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void indicatorsCycleTheModesWithToastsAndTints() {
        // Indicators are tinted with the indicator_off colour while their mode is off and with
        // WHITE while it is on.
        int off = activity.getResources().getColor(R.color.indicator_off);
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_repeat_black_24dp, off);
        // Each click moves repeat on one step: off, then current song, then all songs, then off
        // again. Each step has its own toast, icon and tint.
        int[][] repeat = {{R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, WHITE},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, WHITE},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, off}};
        for (int[] step : repeat) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(activity.getString(step[0]), ShadowToast.getTextOfLatestToast());
            assertIndicator(R.id.indicator_repeat, step[1], step[2]);
        }
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, WHITE);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, off);
    }

    @Test
    public void menusShowTheCheckedModesSetThemAndTheChoiceLastsOverARestart() throws Exception {
        // Both modes start off. Destroying and reopening the screen must keep the choices made
        // through the menu and restore the indicators to match.
        assertTrue(checked(R.id.repeat_mode_off));
        assertTrue(checked(R.id.shuffle_mode_off));
        menu().performIdentifierAction(R.id.repeat_mode_single, 0);
        menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertTrue(checked(R.id.repeat_mode_single));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, WHITE);

        controller.pause().stop().destroy();
        open();
        assertTrue(checked(R.id.repeat_mode_single));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertIndicator(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, WHITE);
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, WHITE);
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndSharesTheAppWhileNothingPlays() {
        // With no track playing, going to the current track only shows a toast, and sharing sends
        // the app's own text.
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Sounnah", sharedText());
    }

    @Test
    public void trackMenuOffersTheRingtoneOnlyWithTelephony() {
        // Long-pressing row 1 opens a dialog titled with that track. Once the phone type is set to
        // none, the ringtone entry is dropped and the others keep their order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                longPress(1));
        assertEquals(tracks.get(1), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), longPress(1));
    }

    /**
     * Title, then album, artist and year in brackets as far as given; a remote track adds its
     * address; a track without a title is shared by its address.
     */
    @Test
    public void sharingATrackNamesItsDetails() {
        // The adapter's item is changed in place, and each share reads it again. Each case gives
        // album, artist, year, title and the expected text; a null or empty album or artist is
        // left out of the brackets, and with none of the three given no brackets appear.
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(1);
        String t = item.title;
        Object[][] cases = {
                {"Forty Hadith", "an-Nawawi", "1270", t, t + " (Forty Hadith, an-Nawawi, 1270)"},
                {"Forty Hadith", null, "1270", t, t + " (Forty Hadith, 1270)"},
                {"", "an-Nawawi", "1270", t, t + " (an-Nawawi, 1270)"},
                {null, null, "1270", t, t + " (1270)"},
                {null, null, null, t, t}};
        for (Object[] c : cases) {
            item.album = (String) c[0];
            item.artist = (String) c[1];
            item.year = (String) c[2];
            assertEquals("Listening to " + c[4], shareTrack(1));
        }
        // A remote track adds its URI after the title. With an empty title only the URI is shared.
        item.source = AudioItem.Source.REMOTE;
        item.uri = "http://localhost:8765/files/lesson_9.wav";
        assertEquals("Listening to " + t + " " + item.uri, shareTrack(1));
        item.title = "";
        assertEquals("Listening to " + item.uri, shareTrack(1));
    }

    @Test
    public void aRotationKeepsThePlayingTrackAndTheModes() throws Exception {
        // Clicking row 1 starts that track. The harness is pumped and advanced past PREPARE before
        // shuffle is turned on, so both the playing state and the mode exist when the screen is
        // recreated.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        h.pump();
        AudioHarness.advance(AudioHarness.PREPARE);
        activity.findViewById(R.id.indicator_shuffle).performClick();

        controller.recreate();
        activity = controller.get();
        h.pump();
        assertEquals(tracks.get(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, WHITE);
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            marked.add(list().getChildAt(i).findViewById(R.id.row_marker).getVisibility());
        }
        // Only the playing track's row shows its marker.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE), marked);
    }

    private RecyclerView list() {
        // Measures and lays out the decor view at a fixed 1080 by 4000 pixels. Without a layout
        // the RecyclerView has no children, and at this height all four rows are present.
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 4000);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The options menu as the toolbar holds it, prepared again as before it is shown. */
    private Menu menu() {
        // Invalidating and then idling makes the activity prepare the menu again, so checked
        // states reflect the current modes.
        activity.supportInvalidateOptionsMenu();
        AudioHarness.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private boolean checked(int id) {
        return menu().findItem(id).isChecked();
    }

    /** Long-presses a track and returns the titles of the context menu it opens. */
    private List<String> longPress(int index) {
        list().findViewHolderForAdapterPosition(index).itemView.performLongClick();
        AudioHarness.idle();
        // The context menu is an AlertDialog; each adapter entry's toString is its visible label.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private String shareTrack(int index) {
        List<String> items = longPress(index);
        // Share is found by its label, because its position changes when the ringtone entry is
        // missing.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(items.indexOf("Share"));
        return sharedText();
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share intent; it must be a
        // plain-text ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertIndicator(int id, int icon, int tint) {
        ImageView indicator = (ImageView) activity.findViewById(id);
        // The icon is checked by the resource id its drawable was created from, and the tint by
        // equality with a SRC_IN colour filter.
        assertEquals(icon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN), indicator.getColorFilter());
    }
}
