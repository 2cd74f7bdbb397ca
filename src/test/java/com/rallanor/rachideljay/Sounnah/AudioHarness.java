/*
 * Builds one AudioService under Robolectric and stands in for the Android framework around it, so
 * tests can drive the service as the app would. The constructor resets the broadcast singleton,
 * gives every media source the same length, registers the service's binder for bindService and
 * records the service's local broadcasts. pump then hands each started intent either to that same
 * service or to a playlist manager, idling the main looper between steps. command, advance and
 * finishTrack build on pump and the looper clock, and sent reads back what was broadcast. Build
 * the harness before any screen binds, because the binder mapping and the recording receiver exist
 * only after the constructor.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * One AudioService as the app reaches it: binding gets its binder, started commands reach the
 * same instance, playlist managers run their intents as their worker would. Every data source
 * plays for DURATION ms after a short preparation.
 */
final class AudioHarness {
    /**
     * Common prefix of the service's names: command and sent add "audio.action.", "extra." or
     * "broadcast." and then the short name.
     */
    static final String P = "com.example.audioapp.Sounnah.";
    /**
     * Length in ms that every data source reports through the provider set in the constructor;
     * finishTrack and the screen's time texts depend on it.
     */
    static final int DURATION = 5000;
    /**
     * Delay in ms before a shadow player finishes preparing, so a track reaches Playing only after
     * the looper has been advanced by this much.
     */
    static final int PREPARE = 100;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    /** Every broadcast of the service, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Incremented on each delivered command, so onStartCommand receives start ids 1, 2, 3 and so
     * on, as the framework would give them.
     */
    private int startId;

    AudioHarness() throws Exception {
        // Must come before anything calls LocalBroadcastManager.getInstance, so that the receiver
        // below and the service share the new instance.
        isolate();
        // Set before the service is built so every MediaPlayer it creates reports these values; a
        // test may swap in another provider for players made later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder from onBind(null) is returned for any bindService aimed at AudioService, so a
        // screen that binds talks to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // A filter rejects an intent that carries a category the filter lacks, so the default
        // category is added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Delivers every started intent until none is left; other services take no part in playback. */
    void pump() throws Exception {
        // Idles first so that services started by posted work are already queued when the loop
        // begins to look.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents are routed by component class name: AudioService intents go to the shared
            // instance and *_PlaylistManager intents go to a fresh manager. Any other started
            // service is taken off the queue and dropped.
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else if (name.endsWith("_PlaylistManager")) {
                @SuppressWarnings("unchecked")
                Class<IntentService> cls = (Class<IntentService>) Class.forName(name);
                // A new manager is created with this intent, and its work then runs synchronously
                // on the test thread.
                handle(Robolectric.buildService(cls, intent).create().get(), intent);
            }
            // Idles after every delivery, because handling one intent can post work or start
            // further services that the loop must then pick up.
            idle();
        }
    }

    /** Runs an intent on an IntentService's worker method, as its worker thread would. */
    static void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod only sees methods that the concrete class itself declares, so each
        // manager must override onHandleIntent. setAccessible allows the protected method to be
        // called.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /**
     * LocalBroadcastManager is a process-wide singleton that outlives each test's application, so
     * screens left open by earlier tests would hear this test's broadcasts; start a new one.
     */
    static void isolate() throws Exception {
        // Nulls the private static field by name, so the next getInstance builds a new instance;
        // receivers registered earlier stay on the discarded one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Starts AudioService with the full action name and then pumps, so the command has been
     * handled on return. For example, command("PLAY", 1) sends P + "audio.action.PLAY" with
     * TRACK_INDEX 1, while an index of -1 sends no index extra.
     */
    void command(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        pump();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused looper's clock forward and runs everything that falls due, which is what
     * lets the shadow player prepare, play and complete.
     */
    static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Completes the track in the player from its start. */
    static void finishTrack() {
        // PREPARE + DURATION is 5100 ms; the extra 10 ms makes sure completion falls inside the
        // advance. This holds only when the track has just been started.
        advance(PREPARE + DURATION + 10);
    }

    /** The values of one extra over every broadcast of one kind, in order. */
    List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }
}
