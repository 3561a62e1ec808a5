package com.mivorio.dev674080.app1023586;

/** Receives a file's tags on the main thread; info is null when they could not be read. */
public interface TrackInfoCallback {
    /**
     * Called at most once per task; a cancelled task never calls it.
     */
    void onTrackInfo(TrackInfo info);
}
