/*
 * Subclasses supply only lookUp and toResponse. doInBackground turns any thrown exception into a
 * null result and records the reason in failure. onPostExecute then sends the outcome to the
 * handler or the listener, whichever the constructor set. failure is written on the worker thread
 * and read on the main thread, and AsyncTask runs onPostExecute after doInBackground has finished.
 */
package com.rallanor.rachideljay.Sounnah;

import android.os.AsyncTask;
import android.os.Handler;

import org.json.JSONException;

import java.io.IOException;

/**
 * Base of the lookups behind the track-info dialog. A screen keeps whichever lookup is running in
 * one field, so it can cancel it, and hears back in one of two ways: Audio462139 through its
 * TrackInfoAsyncTaskListener, which gets an AudioResponse, Audio462142 through a Handler, whose
 * Message carries the raw result (or null when the lookup failed) for the screen to read itself.
 *
 * Results are delivered in onPostExecute, on the main thread, which AsyncTask skips for a
 * cancelled task: once a screen has cancelled, nothing reaches it.
 *
 * @param <P> what is looked up: a URL or an asset's file descriptor
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Exactly one of listener and handler is non-null, as the constructor chose. onPostExecute
     * checks handler first.
     */
    private final Audio462139.TrackInfoAsyncTaskListener listener;
    private final Handler handler;
    /**
     * Why the lookup failed, for the listener's error callback.
     */
    private String failure;

    TrackInfoTask(Audio462139.TrackInfoAsyncTaskListener listener) {
        this.listener = listener;
        this.handler = null;
    }

    TrackInfoTask(Handler handler) {
        this.listener = null;
        this.handler = handler;
    }

    /**
     * Runs on the background thread and returns the raw result: the JSONObject of a stream server
     * or the ID3Tag of a file. A failure is thrown, never returned as null.
     */
    abstract Object lookUp(P source) throws IOException, JSONException;

    /**
     * Reads the raw result for the listener; null when it holds nothing to show.
     */
    abstract AudioResponse toResponse(Object result);

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... sources) {
        try {
            // Only the first parameter is looked up. Calling execute with none makes the index
            // throw, and that is caught as a RuntimeException and reported as a failure.
            return lookUp(sources[0]);
        } catch (IOException | JSONException | RuntimeException e) {
            // Some exceptions carry no message. A NullPointerException without one is reported by
            // its class name, "NullPointerException".
            failure = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return null;
        }
    }

    /**
     * The screens' handlers belong to the main thread, where this runs, so the message is handled
     * at once instead of being queued: a cancel cannot come between the result and its delivery.
     * The listener is given no AudioItem, as the task never had one; the screens use the item
     * they asked about.
     */
    @Override
    protected final void onPostExecute(Object result) {
        if (handler != null) {
            // what is 0 and obj is the raw result. A failure arrives as a null obj, and the
            // Handler gets no reason.
            handler.dispatchMessage(handler.obtainMessage(0, result));
        } else if (result == null) {
            listener.error(failure, null);
        } else {
            AudioResponse response = toResponse(result);
            if (response != null) {
                listener.trackInfo(null, response);
            } else {
                // Keeps a result that reads to nothing apart from a failed lookup.
                listener.emptyError(null);
            }
        }
    }
}
