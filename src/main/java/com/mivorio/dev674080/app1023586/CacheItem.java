package com.mivorio.dev674080.app1023586;

/**
 * One entry of the audio cache, keyed by the track's URL in {@link AudioCacheMap}.
 */
public class CacheItem {

    /** Where the entry stands: its download, or its track in the player. */
    public enum CacheItemStatus {
        /**
         * Holds both download states (QUEUED to ERROR) and player states (PLAYING to PAUSED) in
         * one field.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The file is downloaded and available offline. */
    public boolean local;
    /** The file's name in the cache directory; empty before a download is queued. */
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Progress in percent. */
    public int progress;

    /** An entry that tracks nothing. */
    public static CacheItem empty() {
        // A new object on each call, so callers may change it.
        return new CacheItem();
    }
}
