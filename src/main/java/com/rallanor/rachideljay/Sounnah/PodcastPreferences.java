/*
 * Reads two settings from the default shared preferences; each falls back to a built-in value when
 * nothing was stored.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";
    static final String SERVER_URL = "audio_server_url";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The enum's name is what is stored, and STREAM is used when nothing is set. A stored name
        // that matches no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }

    /**
     * Base URL of the audio server that remote tracks and live streams are named relative to.
     */
    public static String getServerUrl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback comes from a string resource, so it follows the resource configuration.
        return prefs.getString(SERVER_URL, context.getString(R.string.audio_server_url));
    }
}
