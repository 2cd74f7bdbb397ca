/*
 * Holds two empty static hooks, load and refresh, that screens call where ads would load or
 * refresh; the private constructor keeps it from being instantiated.
 */
package com.rallanor.rachideljay.Sounnah;

/**
 * Stand-in for the ad service; shows no ads. The screens call it where ads would be loaded, so an
 * ad service can be put behind these calls.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load the ad for the screen being shown.
     */
    public static void load() {
    }

    /**
     * Would refresh the ads of a screen the user comes back to.
     */
    public static void refresh() {
    }
}
