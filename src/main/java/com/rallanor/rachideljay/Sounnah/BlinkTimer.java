/*
 * Drives a blink from the main thread. After start, the first tick comes half a second later, and
 * each run then posts itself again until stop removes it.
 */
package com.rallanor.rachideljay.Sounnah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop(), so a view can
 * blink. Starting a running timer changes nothing.
 */
public class BlinkTimer {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted only after this one has run, so a slow tick delays the ones
            // after it.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
