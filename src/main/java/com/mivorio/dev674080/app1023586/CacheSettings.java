package com.mivorio.dev674080.app1023586;

/**
 * The settings of the screens' cache-refresh task.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Entries marked available offline are checked against their files on disk. */
    public static boolean verifyCachedFiles() {
        return true;
    }

    /** Entries left QUEUED (for example by an earlier run) are queued for download again. */
    public static boolean resumeQueuedDownloads() {
        return true;
    }
}
