/*
 * Runs as a foreground IntentService: onCreate posts a notification through startInForeground,
 * onHandleIntent fetches the map from AudioCacheService.getCache by FILENAME and calls its write,
 * and onDestroy marks cancelled and removes the notification. The two static helpers are shared
 * with the loader and the updater, so all three services use one channel and one form of answer. A
 * name with no map in the static caches is answered ERROR, as there is nothing to write.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map the cache service put in its static caches under FILENAME to the app
 * file of that name. Answers with a local SAVED, CANCELLED (stopped before writing) or ERROR
 * broadcast carrying the request's extras. Started as a foreground service, so it shows a
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Also the extra AudioCacheLoader reads its file name from.
     */
    static final String EXTRA_FILENAME = "com.example.sounnah.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.example.sounnah.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.example.sounnah.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.sounnah.AudioCacheSaver.broadcast.ERROR";

    /**
     * The channel the cache service creates for its download notification.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Set when the service is stopped; the request in hand then ends CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onHandleIntent, so the service is in the foreground
        // before any work starts.
        startInForeground(this, R.id.audio_cache_saver_notification, R.string.status_saving_cache);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        // true removes the notification along with leaving the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // The cache service has not put a map under this name, so there is nothing to save.
        if (cache == null) {
            broadcast(this, BROADCAST_ERROR, intent);
            return;
        }
        // Checked once, before writing; a stop during the write does not interrupt it.
        if (this.cancelled) {
            broadcast(this, BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            cache.write(this, fileName);
            // SAVED is sent only after write has renamed the new file into place.
            broadcast(this, BROADCAST_SAVED, intent);
        } catch (IOException e) {
            broadcast(this, BROADCAST_ERROR, intent);
        }
    }

    /**
     * Services started with startForegroundService must enter the foreground within seconds
     * (Android O on). Creates the cache service's channel if it is not there yet.
     */
    static void startInForeground(Service service, int notificationId, int textResId) {
        // Channels exist only from Android O on; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, so an existing one is left as it is.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(textResId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    /**
     * Sends action as a local broadcast with all extras of the request, so the cache service
     * finds its own FILENAME, KEY, AUTOPLAY... in the answer.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of the intent has to
        // be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when the request has some; otherwise the answer carries none.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        // Local delivery keeps the answer within this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
