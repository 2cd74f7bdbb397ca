/*
 * Exercises Playlist under Robolectric: moving through tracks under each repeat and shuffle mode,
 * the three ways of comparing playlists, a save and load round trip through the app's private
 * files, and turning resource arrays into tracks with PlaylistExpander. Most tests build their
 * playlists with the playlist helper, which marks every entry as an asset and uses each URI as its
 * own title. setUp makes a Playlist.PlaylistBuilder from the application before every test and
 * discards it, so only what its constructor does carries over.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistBuilder(app);
    }

    /**
     * Builds a playlist whose titles equal its URIs, with every type set to "asset". It passes an
     * empty descriptions array, so the expander is expected to build even with fewer descriptions
     * than tracks.
     */
    private Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, null).addTracks(uris, uris, new String[0], types).build();
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowRepeatModeAtBothEnds() {
        // A fresh playlist advances onto index 0. At the last index with repeat OFF, both kinds of
        // advance return false and leave the index at 2.
        Playlist p = playlist("p", "a", "b", "c");
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertFalse(p.advance(Playlist.PlaylistAdvance.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // With ONE_TRACK, an automatic advance stays on track 2, while a manual one still moves
        // from 1 to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.PlaylistAdvance.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // With ALL_TRACKS, index 2 wraps forward to 0, and moving back from 0 wraps to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.movePrevious());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.movePrevious());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceThenStopsOrReshuffles() {
        // The shuffle starts from index 3. Automatic advances must then reach each of the other
        // four tracks exactly once before advance returns false, which gives five tracks seen
        // including the start.
        Playlist p = playlist("p", "a", "b", "c", "d", "e");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        while (p.advance(Playlist.PlaylistAdvance.AUTOMATIC)) {
            // HashSet.add returns false for an index already seen, which fails the test on any
            // repeat within the pass.
            assertTrue("track played twice in one pass", seen.add(p.getCurrentIndex()));
        }
        assertEquals(5, seen.size());
        int last = p.getCurrentIndex();
        // Stepping back and then forward manually must land on the last track of the pass again,
        // so the shuffled order is kept rather than redrawn.
        assertTrue(p.movePrevious());
        assertTrue(p.advance(Playlist.PlaylistAdvance.MANUAL));
        assertEquals(last, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Once the pass is over, ALL_TRACKS lets an automatic advance continue, and the new index
        // must still fall inside the playlist.
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertTrue(p.isValidIndex(p.getCurrentIndex()));
    }

    @Test
    public void samePlaylistTestsCompareIdContentAndIdentity() {
        // isSamePlaylist goes by id alone, so a and c match despite their reversed order, and two
        // null ids never match. isSameContent is order-sensitive, and isSameInstance is reference
        // identity.
        Playlist a = playlist("id", "x", "y");
        Playlist b = playlist("id", "x", "y");
        Playlist c = playlist("id", "y", "x");
        assertFalse(a.isSamePlaylist(null));
        assertFalse(playlist(null, "x").isSamePlaylist(playlist(null, "x")));
        assertTrue(a.isSamePlaylist(c));
        assertFalse(a.isSamePlaylist(playlist("other", "x", "y")));
        assertTrue(a.isSameContent(b));
        assertFalse(a.isSameContent(c));
        assertFalse(a.isSameInstance(b));
        assertTrue(a.isSameInstance(a));
        // In c the order is "y", "x", so "x" sits at index 1. An empty item is in no playlist and
        // gives -1.
        assertEquals(1, c.indexOfUri("x"));
        assertEquals(-1, c.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(a.getItem(0), null));
    }

    @Test
    public void saveAndLoadRoundTripEveryField() throws IOException {
        // The id is shaped like a class name. Only item 1 gets extra fields, so item 0's album
        // coming back null shows that unset fields stay unset.
        Playlist p = playlist("com.example.Screen", "a.wav", "b.wav");
        p.name = "n";
        p.title = "t";
        p.description = "d";
        p.author = "au";
        p.category = "c";
        p.imageUrl = "i";
        p.language = "l";
        p.folder = "f";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        AudioItem item = p.getItem(1);
        item.album = "al";
        item.artist = "ar";
        item.year = "1999";
        item.description = "de";
        item.source = AudioItem.Source.LIVE;

        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist q = loader.getPlaylist(app);
        // The saved timestamp must be no earlier than the clock reading taken just before save.
        assertTrue(loader.timestamp >= before);
        // Joining all eight fields lets one assertion check every one of them; a field lost on
        // load would show up as "null" in the string.
        assertEquals("n t d au c i l f", q.name + " " + q.title + " " + q.description + " " + q.author + " "
                + q.category + " " + q.imageUrl + " " + q.language + " " + q.folder);
        assertEquals(p.id, q.id);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        // p.source is never set above, yet the loaded copy must report AUTOMATIC.
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, q.source);
        assertEquals(1, q.getCurrentIndex());
        assertTrue(q.isSameContent(p));
        AudioItem r = q.getItem(1);
        assertEquals("al ar 1999 de LIVE", r.album + " " + r.artist + " " + r.year + " " + r.description + " " + r.source);
        assertNull(q.getItem(0).album);
    }

    @Test
    public void loadingAMissingOrBrokenFileFails() throws IOException {
        // A file that does not exist must throw FileNotFoundException and leave the loader
        // reporting failure.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        // Mode 0 is Context.MODE_PRIVATE. The JSON is cut off inside the items array.
        FileOutputStream out = app.openFileOutput("broken.json", 0);
        out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        out.close();
        try {
            new Playlist.PlaylistLoader().load(app, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void expandingTurnsAPlaylistFileEntryIntoItsTracks() {
        // Relative remote paths are prefixed with this preference, as the assertion on files/a.wav
        // below shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("audio_server_url", "http://127.0.0.1:9/base/").commit();
        // Audio462139's arrays contain a playlist-file entry. Expanding them must yield more
        // tracks than entries, all of them assets, with no .m3u left in the list.
        String[] files = app.getResources().getStringArray(R.array.Audio462139_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audio462139_track_types);
        int entries = files.length;
        Playlist expanded = new Playlist.PlaylistExpander("id", "name").addTracks(files,
                app.getResources().getStringArray(R.array.Audio462139_track_titles),
                app.getResources().getStringArray(R.array.Audio462139_track_descriptions), types).build();
        assertTrue("the playlist file adds more than its own entry", expanded.size() > entries);
        assertEquals("name", expanded.name);
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(expanded.getItem(i).isAsset());
            assertFalse(expanded.getItem(i).uri.endsWith(".m3u"));
        }

        // A relative remote path gets the base URL prepended, a "live" type gives a live source,
        // and an absolute http URL is kept unchanged.
        Playlist remote = new Playlist.PlaylistExpander("id", null).addTracks(new String[]{"files/a.wav", "stream", "http://h/x"},
                new String[]{"A", "S", "X"}, new String[0], new String[]{"remote", "live", "remote"}).build();
        assertEquals("http://127.0.0.1:9/base/files/a.wav", remote.getItem(0).uri);
        assertTrue(remote.getItem(1).source.isLive());
        assertEquals("http://h/x", remote.getItem(2).uri);

        // A playlist entry naming a file that cannot be found makes build return null. An expander
        // cancelled before adding tracks also builds null and reports itself cancelled.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", null);
        assertNull(missing.addTracks(new String[]{"nowhere.m3u"}, new String[]{"N"}, new String[0], new String[]{"playlist"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", null);
        cancelled.cancel();
        assertNull(cancelled.addTracks(files, files, files, types).build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void onlyArraysWithAPlaylistFileAreExpandable() {
        // Only Audio462139's arrays hold a playlist file, so only they count as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio462139_track_types, R.array.Audio462139_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio462142_track_types, R.array.Audio462142_track_files));
    }
}
