/*
 * Drives AudioCacheService through onStartCommand and its binder, against a com.sun HttpServer on
 * a free local port, and collects LocalBroadcastManager broadcasts into received. Services that
 * the cache service starts never run by themselves. runNext pops the next started intent from the
 * shadow application, checks its class, runs it on a fresh instance through AudioHarness.handle,
 * then idles the main looper so its broadcasts arrive. setUp clears the named static caches and
 * makes AsyncTask run inline. tearDown releases the slow handler before stopping the server and
 * unregisters every receiver. The last two tests call Downloader.download directly with a
 * recording ProgressListener.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache driven through AudioCacheService's intents and binder, as a caller would,
 * against an HTTP server on this machine; the services it starts are run from the started-service
 * queue. Then the downloader's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by joining these prefixes with a suffix, for
     * example ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.example.sounnah.AudioCache.action.";
    private static final String BROADCAST = "com.example.sounnah.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.sounnah.extra.";
    /**
     * Every cache file name the tests select. setUp puts null for each one through
     * AudioCacheService.putCache, so an in-memory cache from an earlier test does not carry over.
     */
    private static final List<String> CACHE_NAMES = Arrays.asList("saved.dat", "a.dat", "b.dat", "old.dat", "current.dat");
    /**
     * 100 × 1024 = 102400 bytes, the size the progress and notification checks expect.
     */
    private static final byte[] AUDIO = bytes(100 * 1024);
    /**
     * 6 MiB, which respondSlowly sends as two halves of 3 MiB each.
     */
    private static final byte[] SLOW_AUDIO = bytes(6 * 1024 * 1024);

    private Application app;
    private HttpServer server;
    /**
     * Written on server threads and read on the test thread, hence volatile. It holds the Accept
     * header of the latest request served by respond.
     */
    private volatile String acceptHeader;
    /**
     * Opened by the server once the first half of the slow body is flushed. The cancel test waits
     * on it before checking for DOWNLOADING.
     */
    private final CountDownLatch slowHalfSent = new CountDownLatch(1);
    /**
     * Opened by the cancel test or by tearDown to let respondSlowly send the second half.
     * Otherwise the server waits at most 20 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** AudioCache broadcasts, in order. */
    private final List<Intent> received = new ArrayList<>();
    /** The download notification as it was when the downloader reported DOWNLOADED. */
    private Notification notificationAtDownloaded;
    /** LocalBroadcastManager outlives a test: its receivers must not. */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than a single thread, so a handler blocked in respondSlowly does not hold
        // up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/talk.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/page.html", exchange -> respond(exchange, 200, "text/html", "<html></html>".getBytes()));
        server.createContext("/page2", exchange -> respond(exchange, 200, "Text/HTML; charset=UTF-8", "<p>".getBytes()));
        server.createContext("/broken.mp3", exchange -> respond(exchange, 500, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", this::respondSlowly);
        server.start();

        // AsyncTask work runs synchronously on the calling thread from here on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : CACHE_NAMES)
            AudioCacheService.putCache(name, null);

        // Registered before the service's own receivers, so it sees the notification the
        // PROGRESS broadcast left, before DOWNLOADED ends the foreground state.
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notificationAtDownloaded = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }, filter("com.example.sounnah.FileDownloader.broadcast.DOWNLOADED"));
        // One filter covers STATUS_CHANGE and every result broadcast, so received keeps their
        // relative order.
        IntentFilter filter = filter(BROADCAST + "STATUS_CHANGE");
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(BROADCAST + action);
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        service = newService();
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting in respondSlowly before the server is stopped.
        slowRelease.countDown();
        server.stop(0);
        // controller always points at the latest service instance, because newService reassigns
        // it.
        controller.destroy();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // - jobs

    @Test
    public void downloadQueuesDownloadsPinsAndAutoplaysThenAnswersAlreadyInCache() throws Exception {
        String url = url("/audio/talk.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay request carries a PendingIntent, and after the download the test looks for
        // its test.AUTOPLAY broadcast on the application.
        start(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
        // The DOWNLOAD intent only queues the work; the FileDownloader request is popped and run
        // here.
        runNext(FileDownloader.class);

        assertEquals("audio/*", acceptHeader);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertNotNull(find("DOWNLOADING"));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.pinned);
        assertEquals(new File(app.getFilesDir(), "audio_cache/talk.mp3").getAbsolutePath(), item.filePath);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(item.filePath, find("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Both progress and maximum equal 102400 on the notification captured by the first
        // receiver, which means the last PROGRESS update covered the whole file.
        assertEquals(AUDIO.length, notificationAtDownloaded.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, notificationAtDownloaded.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("talk.mp3", notificationAtDownloaded.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        received.clear();
        // A second request for a file already downloaded answers ALREADY_IN_CACHE, starts no
        // service and leaves the service out of the foreground.
        start(download(url));
        idle();
        assertEquals(item.filePath, find("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aScreenDownloadsAndDeletesThroughTheServiceIntents() {
        // Audio462142's third track is its remote lesson; the screen needs the player's binder.
        server.createContext("/audio/files/", exchange -> respond(exchange, 200, "audio/wav", AUDIO));
        // The screen builds lesson URLs from this preference, so they land on the files/ context
        // registered above.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("audio_server_url", url("/audio/")).commit();
        // Binding to AudioService returns the binder of a real, created AudioService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Audio462142 screen = Robolectric.buildActivity(Audio462142.class).setup().get();
        String url = url("/audio/files/lesson_3.wav");
        // Drains everything the screen started during setup, so the next started intent is the one
        // from the menu action.
        while (shadowOf(app).getNextStartedService() != null)
            ;

        // Menu item id 2 in group 12 is the pair this test uses for the download action, and group
        // 19 below for delete.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        screen.onContextItemSelected(download);
        // The screen's request travels through the started-service queue and is handed to
        // onStartCommand by hand.
        start(nextStarted(AudioCacheService.class));
        runNext(FileDownloader.class);
        assertTrue(service.isCached(url));

        RoboMenuItem delete = new RoboMenuItem(2);
        delete.setGroupId(19);
        screen.onContextItemSelected(delete);
        start(nextStarted(AudioCacheService.class));
        idle();
        assertEquals(url, find("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void htmlAnswerOrServerErrorEndsInError() {
        // Each pair gives a path and text the error message must contain. The HTML answer is
        // refused by its content type, and the server error by its status 500.
        for (String[] c : new String[][] {{"/page.html", "text/html"}, {"/broken.mp3", "500"}}) {
            String url = url(c[0]);
            received.clear();
            start(download(url));
            runNext(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertTrue(find("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(c[1]));
            // The path allocated for the URL holds no file after the failure.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelDownloadOfARunningDownloadEndsCancelled() throws Exception {
        String url = url("/slow.mp3");
        start(download(url));
        // The downloader runs on its own thread because onHandleIntent blocks until the slow
        // server is released.
        Intent request = nextStarted(FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        assertTrue(slowHalfSent.await(20, TimeUnit.SECONDS));
        // Idling delivers the progress broadcasts that moved the item to DOWNLOADING.
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(url).state);

        service.cancelDownload(url);
        // cancelDownload starts a CANCEL intent for FileDownloader, which is delivered here to the
        // instance already busy on the worker thread, with start id 2.
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals("com.example.sounnah.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        // Lets the blocked server thread write the second half. If the client has stopped reading,
        // the server closes the exchange.
        slowRelease.countDown();
        worker.join(20000);
        assertFalse(worker.isAlive());
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertNull(find("ERROR"));
        String path = service.getFilePath(url);
        // Neither the final file nor its .part file is left after the cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A cancel with no extras at all stops whatever is current.
        downloader.get().onStartCommand(new Intent(cancel.getAction()), 0, 3);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/audio/talk.mp3");
        start(download(url));
        runNext(FileDownloader.class);
        String path = service.getFilePath(url);

        start(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        idle();

        assertFalse(new File(path).exists());
        Intent deleted = find("DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(url));
        // After a delete the key stays tracked, in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);

        // The delete may end after the service is gone.
        start(download(url));
        runNext(FileDownloader.class);
        received.clear();
        start(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        // The service is destroyed before the looper is idled, so the DELETED broadcast must still
        // arrive after destruction.
        controller.destroy();
        idle();
        assertNotNull(find("DELETED"));
    }

    @Test
    public void savedCacheIsLoadedBackByANewServiceInstance() {
        String url = url("/audio/talk.mp3");
        // selectCache starts an AudioCacheLoader, which has to run before the cache is used.
        service.selectCache("saved.dat");
        runNext(AudioCacheLoader.class);
        start(download(url));
        runNext(FileDownloader.class);
        service.setProgress(url, 4321);
        CacheItem saved = service.getCacheItem(url);

        // SAVE_CACHE starts an AudioCacheSaver, which writes the current cache to saved.dat and
        // broadcasts SAVED.
        start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        runNext(AudioCacheSaver.class);
        assertEquals("saved.dat", find("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: the static caches are gone, the file stays.
        controller.destroy();
        // Drains whatever destruction started, so the later runNext picks the loader.
        while (shadowOf(app).getNextStartedService() != null)
            ;
        AudioCacheService.putCache("saved.dat", null);
        received.clear();
        service = newService();
        start(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        service.selectCache("saved.dat");
        runNext(AudioCacheLoader.class);

        assertEquals("saved.dat", find("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem loaded = service.getCacheItem(url);
        // State, pin, path and the progress value 4321 set by hand all survive the save and load.
        assertEquals(Arrays.asList(CacheItem.CacheState.DOWNLOADED, true, saved.filePath, 4321),
                Arrays.asList(loaded.state, loaded.pinned, loaded.filePath, loaded.progress));
    }

    @Test
    public void selectCacheSwitchesFilesSavingThePreviousOne() throws IOException {
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        service.setPinned("http://h/x.mp3", true);

        // Switching caches starts a saver for a.dat and then a loader for b.dat, in that order.
        service.selectCache("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // The pin made while a.dat was current is in the saved file and is not tracked in b.dat.
        assertTrue(AudioCacheMap.read(app, "a.dat").isCached("http://h/x.mp3"));
        assertFalse(service.isTracked("http://h/x.mp3"));

        service.selectCache("a.dat");
        // Switching back is answered before any loader runs, and it still has the pin.
        assertTrue(service.isCached("http://h/x.mp3"));
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("b.dat").exists());
    }

    @Test
    public void preloadMergesAnOlderCacheFileAndDeletesIt() throws IOException {
        // Writes an older cache file straight to disk, with one pinned and downloaded entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPinned("http://h/old.mp3", true);
        old.setStatus("http://h/old.mp3", CacheItem.CacheState.DOWNLOADED);
        old.write(app, "old.dat");
        service.selectCache("current.dat");
        runNext(AudioCacheLoader.class);
        service.setProgress("http://h/new.mp3", 10);

        // preload merges the old file into the current cache, keeping the entry added since, and
        // deletes the file.
        service.preload("old.dat");
        runNext(AudioCacheLoader.class);

        assertEquals("old.dat", find("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(service.isCached("http://h/old.mp3"));
        assertEquals(10, service.getCacheItem("http://h/new.mp3").progress);
        // A second preload of the same name, now that the file is gone, starts nothing.
        service.preload("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedForACacheNoLongerCurrentIsRecordedByTheUpdater() throws IOException {
        String url = url("/audio/talk.mp3");
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The download request is taken before the cache switch, so it finishes while b.dat is
        // current.
        Intent request = nextStarted(FileDownloader.class);
        service.selectCache("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        // The finished download is not tracked in b.dat. An AudioCacheUpdater is started, and it
        // records the result in a.dat, where it is pinned and DOWNLOADED, and still fires the
        // autoplay intent.
        run(FileDownloader.class, request);
        assertFalse(service.isTracked(url));
        runNext(AudioCacheUpdater.class);

        CacheItem item = AudioCacheMap.read(app, "a.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned && new File(item.filePath).exists());
        assertEquals(item.filePath, find("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void networkUtilsAnswersFromTheActiveNetworkAndNoNetworkQueuesNothing() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A connected Wi-Fi network allows data.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifi() && NetworkUtils.isDataAllowed());
        // Mobile data is metered.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkAvailable());
        assertFalse(NetworkUtils.isWifi() || NetworkUtils.isDataAllowed());

        // With no active network, nothing is available and no data is allowed.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable() || NetworkUtils.isDataAllowed());
        String url = url("/audio/talk.mp3");
        // With no network, DOWNLOAD is dropped: the key is not tracked, nothing is started and no
        // foreground notification is shown.
        start(download(url));
        assertFalse(service.isTracked(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    // - downloader rules

    @Test
    public void downloaderReportsAtTheListenersIntervalAndStopsWhenTold() throws IOException {
        List<Long> reports = new ArrayList<>();
        long[] total = new long[1];
        File file = new File(app.getFilesDir(), "d/talk.mp3");
        // Interval 30000 with no stop. Over 102400 bytes the reports come at least 30000 apart and
        // the last is 102400, so there are at most four, for example near 30000, 60000, 90000 and
        // 102400.
        Downloader.download(url("/audio/talk.mp3"), file, null, null, listener(30000, total, reports, Long.MAX_VALUE));
        assertEquals(AUDIO.length, total[0]);
        assertEquals(AUDIO.length, (long) reports.get(reports.size() - 1));
        for (int i = 1; i < reports.size(); ++i)
            assertTrue(reports.get(i) - reports.get(i - 1) >= ((i == reports.size() - 1) ? 1 : 30000));
        assertTrue(reports.get(0) >= 30000 && reports.size() <= 4);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // Stopped at the first report: no error, the existing file is left alone, no partial file.
        reports.clear();
        Files.write(file.toPath(), new byte[] {1});
        // stopAt 1 makes the first report return true, which stops the download.
        Downloader.download(url("/audio/talk.mp3"), file, null, null, listener(30000, total, reports, 1));
        assertEquals(1, reports.size());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void downloaderRefusesListedTypesWhateverTheirCaseOrParameters() throws IOException {
        File file = new File(app.getFilesDir(), "page");
        List<Long> reports = new ArrayList<>();
        try {
            // The server answers "Text/HTML; charset=UTF-8", and the listed "text/html" must still
            // match despite the case and the parameter.
            Downloader.download(url("/page2"), file, "audio/*", Collections.singletonList("text/html"), listener(1, new long[1], reports, Long.MAX_VALUE));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("text/html"));
        }
        assertFalse(file.exists());
        assertTrue(reports.isEmpty());
        // Listing only text/plain lets the same answer through, and the file is written.
        Downloader.download(url("/page2"), file, "audio/*", Collections.singletonList("text/plain"), listener(1, new long[1], reports, Long.MAX_VALUE));
        assertTrue(file.exists());
    }

    // - helpers

    private AudioCacheService newService() {
        // tearDown destroys whatever controller holds, so it is reassigned on each call.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Reached through its binder, as the screens do.
        @SuppressWarnings("unchecked")
        CacheBinder<AudioCacheService> binder = (CacheBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // The test goes through the binder's service field, as the screens do, rather than calling
        // controller.get().
        return binder.service.get();
    }

    private void start(Intent intent) {
        // Every start uses start id 1 and flags 0.
        service.onStartCommand(intent, 0, 1);
    }

    private Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    private Intent nextStarted(Class<?> cls) {
        // getNextStartedService removes the intent from the shadow queue, so each intent is seen
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runNext(Class<? extends IntentService> cls) {
        run(cls, nextStarted(cls));
    }

    /** One request through a fresh instance of an IntentService, then the broadcasts delivered. */
    private <T extends IntentService> void run(Class<T> cls, Intent intent) {
        // A new instance for each request, created with that intent and destroyed once it is
        // handled.
        ServiceController<T> started = Robolectric.buildService(cls, intent).create();
        try {
            AudioHarness.handle(started.get(), intent);
        } catch (Exception e) {
            // Turns checked exceptions from the handler into a test failure that carries the
            // cause.
            throw new AssertionError(e);
        }
        started.destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The filter also accepts intents that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Returns the first broadcast with that action in arrival order, or null when there is none.
     */
    private Intent find(String action) {
        for (Intent intent : received)
            if ((BROADCAST + action).equals(intent.getAction()))
                return intent;
        return null;
    }

    /** The states STATUS_CHANGE announced for key, repeats folded. */
    private List<String> states(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            String state = intent.getStringExtra(EXTRA + "STATUS");
            // A state is kept only when it differs from the last one kept, so DOWNLOADING repeated
            // for each progress step shows once.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state)))
                states.add(state);
        }
        return states;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Downloader.ProgressListener listener(int interval, long[] total, List<Long> reports, long stopAt) {
        return new Downloader.ProgressListener() {
            @Override
            public int getProgressInterval() {
                return interval;
            }

            @Override
            public boolean onProgress(long progressBytes) {
                reports.add(progressBytes);
                // Returning true asks the downloader to stop. With stopAt at Long.MAX_VALUE it
                // never stops.
                return progressBytes >= stopAt;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        };
    }

    private void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length equal to the body, so the client sees a Content-Length.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends half the file, waits until released, sends the rest (if the client still reads). */
    private void respondSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, SLOW_AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 3 MiB are flushed before the latch opens, so the client has received data
            // by the time the test checks.
            out.write(SLOW_AUDIO, 0, SLOW_AUDIO.length / 2);
            out.flush();
            slowHalfSent.countDown();
            // This waits at most 20 seconds, and the rest is sent even if the latch is never
            // opened.
            slowRelease.await(20, TimeUnit.SECONDS);
            out.write(SLOW_AUDIO, SLOW_AUDIO.length / 2, SLOW_AUDIO.length / 2);
        } catch (IOException | InterruptedException e) {
            exchange.close();
        }
    }

    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; ++i)
            data[i] = (byte) (i * 31 + (i >> 8));
        return data;
    }
}
