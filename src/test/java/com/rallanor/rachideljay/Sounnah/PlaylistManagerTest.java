/*
 * Checks the three playlist manager services directly: each is built and its worker method run on
 * the test thread, then the broadcasts it sends and the playlist in its static current slot are
 * checked. Manager bundles each manager's class, prefixes, preferences name and references to its
 * statics, so one loop can run the same EXPAND, SAVE, LOAD, CANCEL and status checks on all three.
 * Later tests go through the Audio462139 screen with an AudioHarness. They cover expanding once,
 * reloading the saved file while it is fresh, expanding again once it is stale, and the refresh
 * spinner. The last test checks that Audio462142 starts no manager.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three playlist managers through their own intents, and the expandable screen through its
 * manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** One manager's strings and statics. */
    private static final class Manager {
        final Class<? extends IntentService> cls;
        /**
         * Prefix for the manager's "action." and "broadcast." names; extra is the separate prefix
         * for its "extra." names.
         */
        final String action;
        final String extra;
        /**
         * Name of the SharedPreferences file whose STATUS string the loading, saving and expanding
         * predicates read.
         */
        final String prefs;
        /**
         * Setter and getter for the manager's static current playlist, which EXPAND fills and LOAD
         * replaces.
         */
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * The manager's isLoading, isSaving and isExpanding, each given a context.
         */
        final Predicate<ContextWrapper> loading, saving, expanding;

        Manager(Class<? extends IntentService> cls, String action, String extra, String prefs, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                Predicate<ContextWrapper> expanding) {
            this.cls = cls;
            this.action = action;
            this.extra = extra;
            this.prefs = prefs;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }
    }

    /**
     * Only managerExpandsInAProcessWhereNoScreenHasOpened depends on the order, since it uses the
     * first entry.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio462129_PlaylistManager.class, Audio462129_PlaylistManager.getActionPrefix(),
                    "com.example.sermons.Sounnah.PlaylistManager.", "com.example.sermons.Sounnah.Audio462129.PlaylistManager",
                    Audio462129_PlaylistManager::setCurrentPlaylist, Audio462129_PlaylistManager::getCurrentPlaylist,
                    Audio462129_PlaylistManager::isLoading, Audio462129_PlaylistManager::isSaving, Audio462129_PlaylistManager::isExpanding),
            new Manager(Audio462139_PlaylistManager.class, Audio462139_PlaylistManager.getActionPrefix(),
                    "com.example.audioapp.Sounnah.PlaylistManager.", "com.example.Sounnah.Audio462139.PlaylistManager",
                    Audio462139_PlaylistManager::setCurrentPlaylist, Audio462139_PlaylistManager::getCurrentPlaylist,
                    Audio462139_PlaylistManager::isLoading, Audio462139_PlaylistManager::isSaving, Audio462139_PlaylistManager::isExpanding),
            new Manager(Audio462142_PlaylistManager.class, Audio462142_PlaylistManager.getActionPrefix(),
                    "com.example.audioapp.PlaylistManager.", Audio462142_PlaylistManager.PLAYLIST_MANAGER_NAME,
                    Audio462142_PlaylistManager::setCurrentPlaylist, Audio462142_PlaylistManager::getCurrentPlaylist,
                    Audio462142_PlaylistManager::isLoading, Audio462142_PlaylistManager::isSaving, Audio462142_PlaylistManager::isExpanding),
    };

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh broadcast manager keeps receivers left by earlier tests from collecting these
        // broadcasts.
        AudioHarness.isolate();
        IntentFilter filter = new IntentFilter();
        // A single filter covers all five broadcasts of all three managers, so broadcasts records
        // every manager's output in one ordered list.
        for (Manager m : MANAGERS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(m.action + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Runs the worker method and then idles, because local broadcasts are delivered through the
     * main looper and would otherwise not have reached the receiver.
     */
    private static void handle(IntentService service, Intent intent) throws Exception {
        AudioHarness.handle(service, intent);
        AudioHarness.idle();
    }

    /**
     * Addresses the manager class with its full action name. FILENAME is added only when a name is
     * given, so null leaves it out while "" is sent as an empty name.
     */
    private Intent intent(Manager m, String action, String fileName) {
        Intent intent = new Intent(m.action + "action." + action, null, app, m.cls);
        if (fileName != null) {
            intent.putExtra(m.extra + "extra.FILENAME", fileName);
        }
        return intent;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * A playlist with only its id set; set as current before EXPAND, which must keep this id while
     * filling it.
     */
    private static Playlist unexpanded(Context context, String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        return builder.build();
    }

    /**
     * Subtracts millis from the stored timestamp and rewrites the file in place, so a later load
     * sees an older file; for example, 25 * 3600 * 1000L is 90,000,000 ms, 25 hours.
     */
    private static void age(Context context, String fileName, long millis) throws Exception {
        File file = context.getFileStreamPath(fileName);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - millis);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void expandSaveAndLoadThroughEachManager() throws Exception {
        for (Manager m : MANAGERS) {
            // Cleared per manager so that index 0 is this manager's first broadcast.
            broadcasts.clear();
            IntentService service = Robolectric.buildService(m.cls).create().get();
            String file = m.cls.getSimpleName() + ".json";
            m.setCurrent.accept(unexpanded(app, "screen"));
            Intent expand = intent(m, "EXPAND", file);
            // The Audio462139 track arrays are used for all three managers.
            expand.putExtra(m.extra + "extra.FILES_RES_ID", R.array.Audio462139_track_files);
            expand.putExtra(m.extra + "extra.TITLES_RES_ID", R.array.Audio462139_track_titles);
            expand.putExtra(m.extra + "extra.DESCRIPTIONS_RES_ID", R.array.Audio462139_track_descriptions);
            expand.putExtra(m.extra + "extra.TRACK_TYPES_RES_ID", R.array.Audio462139_track_types);
            // With saving after expanding, EXPANDED must be the first broadcast and SAVED the
            // last.
            expand.putExtra(m.extra + "extra.SAVE_AFTER_EXPANDING", true);
            handle(service, expand);
            assertEquals(m.action + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(m.action + "broadcast.PLAYLIST_SAVED", last().getAction());
            Playlist expanded = m.current.get();
            assertEquals("screen", expanded.id);
            assertTrue(expanded.size() > 3);

            // Current is cleared first, so a passing check shows that LOAD itself restored content
            // matching the expanded list.
            m.setCurrent.accept(null);
            handle(service, intent(m, "LOAD", file));
            assertEquals(m.action + "broadcast.PLAYLIST_LOADED", last().getAction());
            assertTrue(m.current.get().isSameContent(expanded));

            // Saving an id-only playlist under the same file replaces the expanded one, so loading
            // it back gives the id other.
            m.setCurrent.accept(unexpanded(app, "other"));
            handle(service, intent(m, "SAVE", file));
            assertEquals(m.action + "broadcast.PLAYLIST_SAVED", last().getAction());
            handle(service, intent(m, "LOAD", file));
            assertEquals("other", m.current.get().id);
            // Once every request has been handled, none of the three status predicates may still
            // be true.
            assertFalse(m.loading.test(app) || m.saving.test(app) || m.expanding.test(app));
        }
    }

    @Test
    public void managerExpandsInAProcessWhereNoScreenHasOpened() throws Exception {
        Manager m = MANAGERS[0];
        m.setCurrent.accept(unexpanded(app, "fresh"));
        // Clears Playlist's static appContext, as in a process where no screen has set it, before
        // the service expands.
        Field appContext = Playlist.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        IntentService service = Robolectric.buildService(m.cls).create().get();
        // Two expands in a row with the two screens' arrays; each must leave exactly four items,
        // so the second replaces the first instead of adding to it.
        int[][] arrays = {
                {R.array.Audio462139_track_files, R.array.Audio462139_track_titles, R.array.Audio462139_track_descriptions, R.array.Audio462139_track_types},
                {R.array.Audio462142_track_files, R.array.Audio462142_track_titles, R.array.Audio462142_track_descriptions, R.array.Audio462142_track_types}};
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int[] ids : arrays) {
            Intent expand = intent(m, "EXPAND", null);
            for (int i = 0; i < ids.length; i++) {
                expand.putExtra(m.extra + "extra." + extras[i], ids[i]);
            }
            handle(service, expand);
            assertEquals(m.action + "broadcast.PLAYLIST_EXPANDED", last().getAction());
            assertEquals(4, m.current.get().size());
        }
        // Items 2 and 3 must resolve against the audio_server_url string, one under files/ and one
        // at stream.
        String server = app.getString(R.string.audio_server_url);
        assertEquals(server + "files/lesson_3.wav", m.current.get().getItemUri(2));
        assertEquals(server + "stream", m.current.get().getItemUri(3));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        for (Manager m : MANAGERS) {
            IntentService service = Robolectric.buildService(m.cls).create().get();
            String file = m.cls.getSimpleName() + "-old.json";
            new Playlist.PlaylistLoader(unexpanded(app, "old")).save(app, file);
            // Makes the file 25 hours old, which a plain LOAD refuses with NOT_LOADED and STALE,
            // leaving current null.
            age(app, file, 25 * 3600 * 1000L);
            m.setCurrent.accept(null);

            handle(service, intent(m, "LOAD", file));
            assertEquals(m.action + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals("STALE", last().getStringExtra(m.extra + "extra.STATUS"));
            assertNull(m.current.get());

            Intent anyAge = intent(m, "LOAD", file);
            // MAX_AGE_MILLISECS 0 lets the same stale file load.
            anyAge.putExtra(m.extra + "extra.MAX_AGE_MILLISECS", 0L);
            handle(service, anyAge);
            assertEquals(m.action + "broadcast.PLAYLIST_LOADED", last().getAction());

            // A missing file reports NOT_FOUND, while an empty file name below gives ERROR with
            // ERROR_LOADING.
            handle(service, intent(m, "LOAD", "absent.json"));
            assertEquals("NOT_FOUND", last().getStringExtra(m.extra + "extra.STATUS"));

            handle(service, intent(m, "LOAD", ""));
            assertEquals(m.action + "broadcast.ERROR", last().getAction());
            assertEquals("ERROR_LOADING", last().getStringExtra(m.extra + "extra.STATUS"));
        }
    }

    @Test
    public void cancelAndStoredStatus() throws Exception {
        for (Manager m : MANAGERS) {
            IntentService service = Robolectric.buildService(m.cls).create().get();
            // CANCEL goes through onStartCommand rather than the worker method; the LOAD handled
            // next reports CANCELLED_LOADING instead of NOT_FOUND.
            service.onStartCommand(intent(m, "CANCEL", null), 0, 1);
            handle(service, intent(m, "LOAD", "absent.json"));
            assertEquals(m.action + "broadcast.ERROR", last().getAction());
            assertEquals("CANCELLED_LOADING", last().getStringExtra(m.extra + "extra.STATUS"));

            // commit writes synchronously, so the predicates see the value at once. EXPANDING
            // counts as loading, saving and expanding; SAVING only as saving; LOADING as loading
            // but not saving.
            app.getSharedPreferences(m.prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
            assertTrue(m.loading.test(app) && m.saving.test(app) && m.expanding.test(app));
            app.getSharedPreferences(m.prefs, 0).edit().putString("STATUS", "SAVING").commit();
            assertTrue(m.saving.test(app));
            assertFalse(m.loading.test(app) || m.expanding.test(app));
            app.getSharedPreferences(m.prefs, 0).edit().putString("STATUS", "LOADING").commit();
            assertTrue(m.loading.test(app));
            assertFalse(m.saving.test(app));
        }
    }

    /**
     * Titles of the rows the screen's adapter shows, in order, or an empty list while there is no
     * adapter.
     */
    private static List<String> rows(Audio462139 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /**
     * Peeks and then removes every queued started service, so the queue ends empty, and reports
     * whether any was the Audio462139 manager's EXPAND.
     */
    private static boolean startedExpand() {
        Intent intent;
        boolean expand = false;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null) {
            expand |= Audio462139_PlaylistManager.ACTION_EXPAND.equals(intent.getAction());
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return expand;
    }

    @Test
    public void expandableScreenExpandsThenReloadsItsSavedFileForADay() throws Exception {
        AudioHarness h = new AudioHarness();
        ActivityController<Audio462139> first = Robolectric.buildActivity(Audio462139.class).setup();
        // First launch: pumping runs everything the screen started until more than three rows are
        // shown.
        h.pump();
        List<String> expanded = rows(first.get());
        assertTrue(expanded.size() > 3);
        // The screen is torn down and pumped, so whatever it starts on the way out is delivered
        // before the next launch.
        first.pause().stop().destroy();
        h.pump();

        ActivityController<Audio462139> second = Robolectric.buildActivity(Audio462139.class).setup();
        // The second launch is stepped by hand: its first started service must be a LOAD, which is
        // run here, and the rest are drained while looking for an EXPAND.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio462139_PlaylistManager.ACTION_LOAD, load.getAction());
        handle(Robolectric.buildService(Audio462139_PlaylistManager.class, load).create().get(), load);
        assertFalse("a fresh file is not expanded again", startedExpand());
        // The rows from the reloaded file equal the first launch's rows, in the same order.
        assertEquals(expanded, rows(second.get()));
        second.pause().stop().destroy();
        h.pump();

        // Moving the saved file two days back makes it stale, so the third launch's LOAD must lead
        // to an EXPAND.
        age(app, "Audio462139_playlist.json", 2 * 86400000L);
        Robolectric.buildActivity(Audio462139.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        load = shadowOf(app).getNextStartedService();
        handle(Robolectric.buildService(Audio462139_PlaylistManager.class, load).create().get(), load);
        assertTrue("a stale file is expanded again", startedExpand());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedOrFailed() throws Exception {
        AudioHarness h = new AudioHarness();
        Audio462139 activity = Robolectric.buildActivity(Audio462139.class).setup().get();
        h.pump();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        // Selecting refresh expands the item's action view as a spinner at once; pumping runs the
        // expand, whose result collapses the spinner.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        h.pump();
        assertFalse(refresh.isActionViewExpanded());

        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The second refresh is ended by a hand-built ERROR broadcast with status ERROR_EXPANDING,
        // not by a pump.
        Intent error = new Intent(Audio462139_PlaylistManager.BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audio462139_PlaylistManager.EXTRA_STATUS, PlaylistStatus.ERROR_EXPANDING.name());
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void directScreenShowsItsPlaylistWithoutAManager() throws Exception {
        // Built only for its setup: a fresh broadcast manager, the media provider and the service
        // binding.
        new AudioHarness();
        Audio462142 activity = Robolectric.buildActivity(Audio462142.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The row count must equal the length of the screen's track_files array, read straight
        // from resources.
        assertEquals(app.getResources().getStringArray(R.array.Audio462142_track_files).length, list.getAdapter().getItemCount());
        Intent intent;
        // Drains every service the launch started; none may be a playlist manager.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(intent.getComponent().getClassName().endsWith("_PlaylistManager"));
        }
    }
}
