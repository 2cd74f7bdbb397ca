/*
 * Resolves the app's display name, preferring the label resource and falling back to the label the
 * package manager gives.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.Context;

/**
 * The app's name, for texts that speak of the app.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with that id; with 0 or -1 (not looked up), the label the system shows for the
     * app.
     */
    public static String getName(Context context, int id) {
        // For example, getName(context, getId(context)) for an app whose label is a plain string
        // gets 0 from labelRes and returns the system label instead of calling getString(0).
        if (id == 0 || id == -1) {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
        return context.getString(id);
    }
}
