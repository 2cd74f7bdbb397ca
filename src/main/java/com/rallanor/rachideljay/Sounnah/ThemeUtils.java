/*
 * Reads values through the given context's theme, so a context from resolveTheme passed back in
 * changes what the other methods return.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getThemeStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference chain is followed to the final style id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style laid over it, as a style set on a view would be.
     */
    public static Context resolveTheme(Context context, int style) {
        // Pass the returned context to the getters here to read the overlaid values.
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(Context context) {
        // The fallback 0 is fully transparent, because every ARGB channel is zero.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's accent colour, or fallback when the theme has none.
     */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    /**
     * The colour of a theme attribute; 0 when the theme does not set it.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * Read through a TypedArray so that an attribute holding a colour state list gives its default
     * colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        // The single requested attribute sits at index 0. The array must be recycled, and the
        // finally block does that even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
