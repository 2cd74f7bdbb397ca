/*
 * Exercises AudioCacheMap directly. A status listener and a delete listener turn every callback
 * into a string in changes and deletions, and each test compares those lists with the expected
 * sequence. setUp initialises NetworkUtils with the application, makes AsyncTask work run inline,
 * builds a fresh map and creates the audio_cache directory under the app's files directory.
 * allocatePath is expected to place its files in that directory.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache map's rules: what counts as a change, how file paths are allocated and replaced,
 * what a merge keeps, and how untracked keys answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> changes = new ArrayList<>();
    private final List<String> deletions = new ArrayList<>();
    private AudioCacheMap map;
    private File directory;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkUtils.init(app);
        // AsyncTask bodies now run on the calling thread, but anything posted back to the main
        // looper still waits until the looper is idled, as the path-replacing test does.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        map = newMap();
        directory = new File(app.getFilesDir(), "audio_cache");
        directory.mkdirs();
    }

    @Test
    public void everyChangeAndOnlyAChangeIsTold() {
        map.setStatus("k", CacheItem.CacheState.QUEUED);
        map.setStatus("k", CacheItem.CacheState.QUEUED);
        map.setPinned("k", true);
        map.setPinned("k", true);
        map.setProgress("k", 5);
        map.setProgress("k", 5);
        map.setPath("k", "/p");
        map.setPath("k", "/p");
        map.setStatus("k", CacheItem.CacheState.DOWNLOADED);
        map.setProgress("other", 1);
        // Repeated calls with the same value add nothing. The status listener reports the item's
        // state, which stays QUEUED through the pinned, progress and path changes, so there are
        // four QUEUED entries before DOWNLOADED. An untracked key first touched by setProgress
        // reports NONE.
        assertEquals(Arrays.asList("k QUEUED", "k QUEUED", "k QUEUED", "k QUEUED", "k DOWNLOADED", "other NONE"), changes);
    }

    @Test
    public void pathsAreNamedAfterTheUriAndNumberedPastTakenOnes() throws IOException {
        // Traced from the expected path: the escaped space becomes an underscore and the query
        // string is dropped, which gives a_b.mp3.
        String first = map.allocatePath("http://h/dir/a%20b.mp3?x=1");
        assertEquals(new File(directory, "a_b.mp3").getAbsolutePath(), first);
        map.setPath("http://h/dir/a%20b.mp3?x=1", first);
        // Taken by another entry, then also by a file on disk.
        assertEquals(new File(directory, "a_b-1.mp3").getAbsolutePath(), map.allocatePath("http://other/a%20b.mp3"));
        assertTrue(new File(directory, "a_b-1.mp3").createNewFile());
        assertEquals(new File(directory, "a_b-2.mp3").getAbsolutePath(), map.allocatePath("http://other/a%20b.mp3"));
        // The entry's own path is free while its file is missing, not once it is there.
        assertEquals(first, map.allocatePath("http://h/dir/a%20b.mp3?x=1"));
        assertTrue(new File(first).createNewFile());
        assertEquals(new File(directory, "a_b-2.mp3").getAbsolutePath(), map.allocatePath("http://h/dir/a%20b.mp3?x=1"));
        // A URI with no file name segment falls back to the name audio.
        assertEquals(new File(directory, "audio").getAbsolutePath(), map.allocatePath("http://h/"));
    }

    @Test
    public void replacingAPathDeletesTheOldFileAndTellsTheDeleteListener() throws IOException {
        File old = new File(directory, "old.mp3");
        assertTrue(old.createNewFile());
        map.setPath("k", old.getPath());
        // Only the replacement of the first path produces a deletion record. new.mp3 was never
        // created, and the listener is expected to report only old.mp3, with success true.
        map.setPath("k", new File(directory, "new.mp3").getPath());
        map.setPath("k", new File(directory, "newer.mp3").getPath());
        // Drains the main looper so that any posted deletion work and callbacks have run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        assertEquals(Arrays.asList("k " + old.getPath() + " true"), deletions);
    }

    @Test
    public void mergeKeepsOwnEntriesAndTakesTheOthersWhereBothTrack() {
        map.setPinned("own", true);
        map.setProgress("both", 1);
        map.setProgress("same", 3);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("both", CacheItem.CacheState.DOWNLOADED);
        other.setProgress("same", 3);
        other.setPinned("new", true);
        changes.clear();

        // Expected outcome: own is kept. new is taken over with state NONE. both takes the other
        // map's entry, so its own progress 1 becomes 0 and its state becomes DOWNLOADED. same has
        // progress 3 in both maps and produces no change notice.
        map.mergeFrom(other);
        assertTrue(map.isCached("own") && map.isCached("new"));
        assertEquals(0, map.getItem("both").progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("both"));
        assertEquals(Arrays.asList("both DOWNLOADED", "new NONE"), changes);
        // Copies: the other map's later changes stay out.
        other.setPinned("both", true);
        assertFalse(map.isCached("both"));
    }

    @Test
    public void untrackedKeysAnswerEmpty() {
        assertFalse(map.isTracked("k") || map.isCached("k"));
        assertSame(CacheItem.empty(), map.getItem("k"));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("k"));
        // The screens resolve an item's filePath again: a path the map does not know is itself.
        assertEquals("/some/file.mp3", map.getFilePath("/some/file.mp3"));
        // A null argument resolves to the empty string.
        assertEquals("", map.getFilePath(null));
        map.setStatus("k", CacheItem.CacheState.DOWNLOADED);
        // A DOWNLOADED status on its own does not make the key cached, and the key has no path
        // yet, so getFilePath answers the empty string.
        assertFalse(map.isCached("k"));
        assertEquals("", map.getFilePath("k"));
    }

    /**
     * The delete listener goes in through the constructor, while the status listener is a field
     * assigned afterwards. Both append to lists owned by this test instance.
     */
    private AudioCacheMap newMap() {
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deletions.add(key + " " + path + " " + success));
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        return map;
    }
}
