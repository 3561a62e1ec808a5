package com.mivorio.dev674080.app1023586;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache index file (FILENAME, in the app's files) and registers the map under that name
 * with {@link AudioCacheService#putCacheMap}. It answers LOADED, FILE_NOT_FOUND, ERROR or, when
 * the service is destroyed during the load, CANCELLED, each with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
        String result;
        // A missing file gets its own answer rather than ERROR, so callers can tell no index from
        // an unreadable one.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = read(this, filename);
                // A map read while the service was being destroyed is dropped and never
                // registered.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent out = new Intent("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the answer to their request.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** Reads the cache index file of that name from the app's files. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return AudioCacheMap.read(in);
        }
    }
}
