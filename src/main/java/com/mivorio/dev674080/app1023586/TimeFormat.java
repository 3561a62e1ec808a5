package com.mivorio.dev674080.app1023586;

import java.util.Locale;

/**
 * Track times as the player bar shows them.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
