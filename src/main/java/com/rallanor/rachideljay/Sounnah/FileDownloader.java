/*
 * Runs queued download requests on an IntentService worker thread, saving a URL to a file and
 * reporting each stage as a local broadcast that carries the request's extras. onHandleIntent
 * reads the request, downloadFile holds a Wi-Fi lock while Downloader.download transfers the data,
 * and ProgressCallback relays progress and returns a cancel flag. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets the flags the worker reads; the intent is still
 * queued afterwards and is skipped by onHandleIntent. The volatile url and timestamp fields
 * describe the download in progress so that a cancel can be matched to it.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Assigned in onCreate; every broadcast method uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread (onStartCommand, onDestroy) and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile String url;
    /**
     * Callback of the current download; onStartCommand and onDestroy set its own cancelled flag.
     */
    ProgressCallback task;
    /**
     * Start time sent with the request, 0 when the extra is absent; compared with a cancel's
     * timestamp.
     */
    private volatile long timestamp;

    /**
     * Handed to Downloader for one download, remembering that download's URL and a copy of its
     * request intent for the progress broadcasts.
     */
    private final class ProgressCallback implements Downloader.ProgressListener {

        private long totalBytes;
        private String url;
        private Intent intent;
        volatile boolean cancelled;

        ProgressCallback(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        // Report progress every 5% of the total, but at least every 2 MB.
        @Override
        public final int getProgressInterval() {
            // For a 100 MB total, 5% is 5,242,880 bytes; for 10 MB, 5% is about 0.5 MB, so the
            // 2,097,152-byte floor is used, as it is while totalBytes is still 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                broadcastProgress(url, progressBytes, totalBytes, intent);
            // The returned flag is how Downloader learns of a cancel; once it is set, no further
            // progress is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns null for a missing URL or path, or after an IOException has been broadcast as an
     * error; otherwise returns the target file, whether just downloaded or already present.
     */
    private File downloadFile(String url, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (url == null || filePath == null)
            return null;
        File file = new File(filePath);
        // A directory path gets a file name derived from the URL by URLUtil.guessFileName; if none
        // can be derived the request fails with IllegalArgumentException.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned without any broadcast, and the caller
        // then reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    e.printStackTrace();
                }
            }
            broadcastDownloading(url, file.getAbsolutePath(), intent);
            task = new ProgressCallback(url, new Intent(intent));
            // Runs synchronously here; only IOException is caught, so any other exception leaves
            // onHandleIntent.
            Downloader.download(url, file, acceptHeader, unacceptableMimeTypes, task);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on every exit from the try, including the error return.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        // Returned even if the download was cancelled; onHandleIntent checks the cancel flag
        // before reporting success.
        return file;
    }

    /**
     * Each broadcast starts from the request's extras and then sets its own keys, so receivers can
     * tell which request it belongs to.
     */
    private void broadcastDownloading(String url, String filePath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sounnah.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String url, String filePath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sounnah.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the bytes done and the total known to the callback, which is 0 until Downloader
     * reports one.
     */
    private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sounnah.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String url, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sounnah.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // A cancel request may come with no extras at all.
        if (intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String url, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.sounnah.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, since all of them go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a download still in progress see the cancel at its next
        // progress report.
        cancelled = true;
        if (task != null)
            task.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled in onStartCommand and is not a download request.
        if ("com.example.sounnah.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields so that onStartCommand can match a cancel request against this
        // download.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (url == null || path == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(url, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before success, so a cancelled download reports CANCELLED rather than
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(url, intent);
            return;
        }
        // A null file means an error was already broadcast.
        if (file != null)
            broadcastDownloaded(url, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.example.sounnah.FileDownloader.action.CANCEL")) {
                    String theUrl = intent.getStringExtra(EXTRA_FROM_URI);
                    long theTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean cancel = false;
                    // A cancel with no timestamp, or a download with none, always qualifies;
                    // otherwise the cancel must be no older than the download, e.g. cancel 2000
                    // against download 1000 qualifies, cancel 1000 against download 2000 does not.
                    if (theTimestamp == 0 || timestamp == 0 || theTimestamp >= timestamp)
                        cancel = true;
                    // A cancel without a URL stops whatever is running; an empty URL never
                    // matches; otherwise the URL must equal the current one and pass the timestamp
                    // test.
                    if (theUrl == null || (theUrl.length() > 0 && theUrl.equals(url) && cancel)) {
                        cancelled = true;
                        if (task != null)
                            task.cancelled = true;
                        broadcastCancelled(url, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keys shared by request intents and the broadcasts sent back.
     */
    public static final String EXTRA_FROM_URI = "com.example.sounnah.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.example.sounnah.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.example.sounnah.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.example.sounnah.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.sounnah.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.example.sounnah.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.sounnah.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.sounnah.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.sounnah.extra.ERROR_MESSAGE";
    
}
