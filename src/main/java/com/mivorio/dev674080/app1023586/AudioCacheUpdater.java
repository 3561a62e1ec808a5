package com.mivorio.dev674080.app1023586;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in a cache that is not the current
 * one (AUDIO_CACHE_FILENAME): its registered map, else its file, else a new map; then writes
 * the file. Started as a foreground service; it answers SAVED, ERROR or, when the service is
 * destroyed first, CANCELLED, each with the request's extras (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            if (destroyed) {
                result = "CANCELLED";
            } else {
                // Only the file's name is stored and the map resolves it against its cache
                // directory, so PATH's folder is dropped; a different file the entry had is
                // deleted.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Reports to the map's status listener when the status changes and a listener is
                // set.
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent out = new Intent("com.mivorio.dev674080.app1023586.AudioCacheUpdater.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so receivers still see AUTOPLAY and the rest.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
