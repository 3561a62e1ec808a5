package com.mivorio.dev674080.app1023586;

/**
 * A stream server's status as its 7.html page lists it. {@link #empty()} is the one shared
 * "no status" result, which callers compare with {@code ==}.
 */
public class ResolvedItem {
    /**
     * All counts 0 and status 0, so it reads as offline.
     */
    private static final ResolvedItem EMPTY = new ResolvedItem();

    /** 0 when the server is offline (no source), otherwise on air. */
    public int status;
    /**
     * The fields are public and mutable: never write to the shared empty() instance.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    public static ResolvedItem empty() {
        return EMPTY;
    }

    /** The song on air; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
