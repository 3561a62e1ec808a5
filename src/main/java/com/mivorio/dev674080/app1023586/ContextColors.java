package com.mivorio.dev674080.app1023586;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources from a context's theme.
 */
public final class ContextColors {

    private ContextColors() {
    }

    /** The resource a theme attribute points to, or 0 when the theme has none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references. A literal value, such as an inline colour, has no
        // resource id and gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a theme (overlay) applied. */
    public static Context getThemedContext(Context context, int theme) {
        // A new wrapper on each call; the given context is left as it is.
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback. */
    public static int getSecondaryColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a theme attribute (0 when absent). */
    public static int getColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The theme's accent colour, for pressed and selected states, or fallback. */
    public static int getHighlightColor(Context context, int fallback) {
        // colorAccent is the app's own attribute, not android.R.attr.
        return color(context, R.attr.colorAccent, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        // A single-entry array, so the colour is read at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // In finally, so the array is recycled even when getColor throws.
            values.recycle();
        }
    }
}
