package com.mivorio.dev674080.app1023586;

/**
 * What a playlist manager is doing, or how its last job ended.
 */
public enum PlaylistStatus {
    /**
     * Tests wait for SAVED as the end of a first-start expand and save.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
