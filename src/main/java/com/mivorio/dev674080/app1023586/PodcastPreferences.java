package com.mivorio.dev674080.app1023586;

import android.content.Context;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks always stream: the app offers no other player type. */
    static PlayerType getPlayerType(Context context) {
        // Ignores the context: every call returns STREAM, whatever the settings hold.
        return PlayerType.STREAM;
    }
}
