/*
 * Answers connectivity questions from a statically held application context. Every query fetches
 * the ConnectivityManager and its active NetworkInfo afresh, so each answer reflects the network
 * at the moment of the call, and without init every one of them is false.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Answers from the device's active network. Its callers have no Context at hand (a background
 * task, the cache map), so the cache service hands over the application context once, in its
 * onCreate. Before that every question answers false.
 */
public final class NetworkUtils {

    private static volatile Context context;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Keeping the application context rather than the one passed in keeps no activity or
        // service alive through this static field; volatile makes the value set on one thread
        // visible to background callers.
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * The context given to init, or null before it.
     */
    static Context getContext() {
        return context;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as unavailable.
        return (info != null) && info.isConnected();
    }

    /**
     * Connected through Wi-Fi (or Ethernet, which costs as little).
     */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected()
                && ((info.getType() == ConnectivityManager.TYPE_WIFI) || (info.getType() == ConnectivityManager.TYPE_ETHERNET));
    }

    /**
     * Connected through a network whose data is not charged by volume: Wi-Fi, or any network
     * the system does not report as metered.
     */
    public static boolean isDataAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        // Wi-Fi or Ethernet settles it without the metered check; otherwise the answer rests on
        // ConnectivityManagerCompat.isActiveNetworkMetered.
        return isNetworkAvailable() && (isWifi() || ((manager != null) && !ConnectivityManagerCompat.isActiveNetworkMetered(manager)));
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = NetworkUtils.context;
        return (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getConnectivityManager();
        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }
}
