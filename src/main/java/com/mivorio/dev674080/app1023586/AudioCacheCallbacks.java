package com.mivorio.dev674080.app1023586;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache; {@link AudioCacheService} implements it.
 */
public interface AudioCacheCallbacks {

    /** Told of every status change of a cache entry. */
    interface CacheStatusListener {
        /**
         * key is the track URL the entry is stored under in AudioCacheMap.
         */
        void onStatusChanged(String key, CacheItem.CacheItemStatus s);
    }

    void selectCache(String filename);

    void startMergeAndDelete(String filename);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean isTracked(String fromUri);

    CacheItem getCacheItem(String fromUri);

    void setPinned(String fromUri, boolean value);

    void setProgress2(String fromUri, int progressPercent);

    void setStatus(String fromUri, CacheItem.CacheItemStatus status);

    /**
     * Takes a file name, not a track URL like the other methods.
     */
    String getFilePath(String fileName);
}
