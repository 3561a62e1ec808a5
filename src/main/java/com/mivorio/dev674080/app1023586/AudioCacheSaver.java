package com.mivorio.dev674080.app1023586;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that file
 * in the app's files. Started as a foreground service; it answers SAVED, ERROR or, when the
 * service is destroyed before the write, CANCELLED, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, on the main thread and before the work is queued, so the service
        // enters the foreground at once.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // A service destroyed before the write skips it even when a map is registered.
        if (destroyed) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent out = new Intent("com.mivorio.dev674080.app1023586.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on, unlike the loader and updater, which copy all the request's
        // extras.
        out.putExtra("com.mivorio.dev674080.app1023586.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** Writes the map to the cache index file of that name in the app's files. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            map.write(out);
        }
    }

    /** The notification of the cache's foreground work, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
