package com.mivorio.dev674080.app1023586;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Colour rules of the cards.
 */
public final class ColorUtils {
    /**
     * The first matching state set wins, so the empty set, which matches any state, must stay
     * last.
     */
    private static final int[][] STATES = {{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}};

    private ColorUtils() {
    }

    /** True for a colour that wants light text or icons on it. */
    public static boolean isDark(int color) {
        // Weighted luma. For example, grey 0x808080 gives 128/255 ≈ 0.502, which is not dark.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5;
    }

    /** The colour an icon takes: black icons at 54% (material), others as they are. */
    public static int toIconColor(int color) {
        // 0x8A is 138, about 54% of 255.
        return color == Color.BLACK ? 0x8A000000 : color;
    }

    /** normal, and highlight when pressed or selected. */
    public static ColorStateList createColorStateList(int normal, int highlight) {
        return new ColorStateList(STATES, new int[] {highlight, highlight, normal});
    }
}
