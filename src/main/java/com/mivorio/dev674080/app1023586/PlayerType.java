package com.mivorio.dev674080.app1023586;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
    /** Tracks play as they arrive. */
    STREAM
}
