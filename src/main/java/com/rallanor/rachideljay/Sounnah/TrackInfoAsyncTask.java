/*
 * Supplies TrackInfoTask's lookup for stream URLs. lookUp fetches and parses the server's JSON on
 * the background thread. toResponse reads the result into an AudioResponse on the main thread, and
 * only for listener callers.
 */
package com.rallanor.rachideljay.Sounnah;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of the server a live stream comes from. A SHOUTcast v2 server answers
 * /stats?json=1 on the host and port it streams from, so the stream URL keeps its scheme, host and
 * port and gets that path instead of its own. The Handler is given the JSON object as the server
 * sent it; the listener gets it read by AudioResponse.parse.
 */
public class TrackInfoAsyncTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;

    public TrackInfoAsyncTask(Audio462139.TrackInfoAsyncTaskListener listener) {
        super(listener);
    }

    public TrackInfoAsyncTask(Handler handler) {
        super(handler);
    }

    @Override
    Object lookUp(String streamUrl) throws IOException, JSONException {
        URL stream = new URL(streamUrl);
        URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/stats?json=1");
        HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // TrackInfoTask stores this message as the failure reason passed to the listener's
                // error callback.
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            return new JSONObject(Playlist.readText(connection.getInputStream()));
        } finally {
            // Runs on both the success and the failure path, after the body has been read.
            connection.disconnect();
        }
    }

    @Override
    AudioResponse toResponse(Object result) {
        return AudioResponse.parse((JSONObject) result);
    }
}
