/*
 * Keeps one in-memory audio cache map current and drives separate services that download files,
 * save and load whole maps, and update maps that are not current, relaying their results to the
 * app as local broadcasts. Commands arrive through onStartCommand or through methods called on the
 * bound service. Four inner receivers, registered in onCreate and removed in onDestroy, turn those
 * services' broadcasts into status changes on cacheMap and into this service's own AudioCache
 * broadcasts. queuedUrls and activeDownloads count the downloads in flight, so that when the last
 * one ends the map is saved if changed and the foreground notification is removed. A static
 * registry keyed by cache file name lets a map be stored before a save or switch and fetched back
 * by name.
 */
package com.mivorio.dev674080.app1023586;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheCallbacks so callers can query and change cache items through this service;
 * most of those calls forward to cacheMap and return a neutral value when it is null.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * The map in use now; it is replaced by switchToCache and by merge-and-delete loads, and set
     * to null in onDestroy, which is why most accessors check it for null.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of maps by cache file name, shared by all instances because it is static;
     * putCacheMap creates it as a ConcurrentHashMap on the first store.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file that backs cacheMap, empty until selectCache picks one; it is the default
     * for SAVE_CACHE and LOAD_CACHE and the tag put on download intents.
     */
    private String currentFilename = "";
    /**
     * Set when the saver reports SAVED for the save in flight; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSavedTime;
    /**
     * Stamped on every item status change and after each load, so a change made after the last
     * completed save shows as unsaved.
     */
    private long lastChangeTime;
    /**
     * File whose save is in flight, or empty; startSaving drops a second request for the same name
     * until a saver broadcast clears it.
     */
    private String savingFilename;
    /**
     * File whose load is in flight, or empty; startLoading drops a second request for the same
     * name while it is set.
     */
    private String loadingFilename;
    /**
     * File to load once the current save ends; the saver receiver starts it, and startLoading
     * clears it when it starts that name directly.
     */
    private String pendingFilename = "";
    /**
     * URLs this service counts in activeDownloads; set back to null rather than left empty once
     * the last one is removed.
     */
    private Set<String> queuedUrls;
    /**
     * Number of counted downloads in flight; each counted URL is decremented once when its
     * download ends, and the value is clamped at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Extra listener that receives each status change after it has been broadcast, when it is not
     * null.
     */
    private AudioCacheCallbacks.CacheStatusListener statusListener;

    /**
     * Attached as the delete listener to maps this service creates or adopts; it turns the result
     * of a deletion reported by the map into a DELETED broadcast or an ERROR broadcast with a
     * message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheMapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean ok) {
            if (ok)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached as the status listener to the current map; each change is stamped, broadcast as
     * STATUS_CHANGE with the status name and the item key, then passed on to statusListener.
     */
    private AudioCacheCallbacks.CacheStatusListener cacheStatusListener = new AudioCacheCallbacks.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // This stamp is what lets a later SAVE_CACHE with ONLY_IF_CHANGED, or the end of the
            // last download, actually write the map.
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The map built here already has the delete listener; the status listener is added in
     * onCreate, once the broadcast manager it needs exists.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(cacheMapListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent and received here is local to this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26); this one has low importance,
        // is hidden on the lock screen and shows no badge, lights or vibration, so progress
        // updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so later calls always work on a map
        // of this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // always receive cache item status changes
        cacheMap.statusListener = cacheStatusListener;

        // Receiver fields stay null until registered here and are set back to null in onDestroy,
        // so each receiver is registered once per service instance.
        if (null == downloaderReceiver) {
            // Covers the five downloader outcomes handled by FileDownloaderReceiver; the default
            // category must match the one the senders add.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev674080.app1023586.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev674080.app1023586.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev674080.app1023586.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so startSaving is not blocked by a name left
                // over.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight for the same reason.
                loadingFilename = "";
            }
        }

        // Results from AudioCacheUpdater, which updates the map of a cache file that is not
        // current.
        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev674080.app1023586.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev674080.app1023586.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev674080.app1023586.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action and needs a non-null intent with a non-null action; START
     * and unknown actions only keep the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        boolean isStart = action.equals("com.mivorio.dev674080.app1023586.AudioCache.action.START");

        if (!isStart) {
            if (action.equals("com.mivorio.dev674080.app1023586.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFilename; if both are empty,
                // startSaving drops the request.
                if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                    filename = currentFilename;
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save runs only when a change has been stamped
                // since the last completed save.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            }
            else if (action.equals("com.mivorio.dev674080.app1023586.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                    filename = currentFilename;
                // startLoading ignores an empty name and a name that is already loading.
                startLoading(filename);
            }
            else if (action.equals("com.mivorio.dev674080.app1023586.AudioCache.action.SET_ITEM")) {
            }
            else if (action.equals("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD")) {
                // The source URL is the key of the cache entry.
                String key = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", false);
                // The autoplay intent may be absent; enqueueDownload copies it onward only when it
                // is not null.
                PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT");
                enqueueDownload(key, overwrite, autoplay, pendingIntent);
            }
            else if (action.equals("com.mivorio.dev674080.app1023586.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI");
                // Deletion runs in the background; its outcome arrives as DELETED or ERROR.
                deleteCachedFile(key);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Used when the last counted download ends and in onDestroy; it does nothing until a change
     * has been stamped after the last completed save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Stores the map in the registry under filename before starting the saver, which receives only
     * the name in FILENAME. A request for the name already saving is dropped; a request for
     * another name replaces savingFilename, so only the newest save's broadcasts are acted on by
     * AudioCacheSaverReceiver.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILENAME", filename);
        savingFilename = filename;

        // ContextCompat starts it as a foreground service on Android 8.0 and later and as a plain
        // service before that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The loader receives only the name; AudioCacheLoaderReceiver installs the result only if that
     * name is still currentFilename when LOADED arrives.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        // A pending load is cleared once started here, so the saver receiver does not start it
        // again.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * A null map removes the entry for that name and an empty name is ignored; for example
     * putCacheMap("a", null) removes "a" and leaves the other entries alone.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0)
            return;
        // Created on the first store; until then getCacheMap returns null for any name.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before any store, or for a name with no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result =  (filename == null || filename.length() == 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
        return result;
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE; AudioCacheLoaderReceiver
     * then merges the current map into it, makes it current and deletes the file. Nothing is
     * started for the current file or for a file earlier recorded as not found. The name must not
     * be null.
     */
    public final void startMergeAndDelete(String filename) {
        if (filename.length() == 0)
            return;
        boolean notFound = false;
        if (filename.length() > 0) {
            // Reads the same preferences file and the same "notfound_" key prefix that
            // markNotFound writes.
            SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
                notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
        }
        if (!notFound && !filename.equals(currentFilename)){
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * If the registry has no map for the name, an empty map becomes current, is registered, and a
     * load is started. When LOADED arrives, this runs again with merge set: the registry entry
     * then differs from that placeholder, so changes made while loading are merged into the loaded
     * map instead of being lost.
     */
    private void switchToCache(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // A map taken from the registry may lack this service's listeners, so they are
            // attached before it becomes current.
            newCacheMap.deleteListener = cacheMapListener;
            newCacheMap.statusListener = cacheStatusListener;
            // The current map is merged into the incoming one only when asked and only when they
            // are different objects, so a map is never merged into itself.
            if (merge && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.merge(cacheMap);
            cacheMap = newCacheMap;
        }
        // Set in both branches, so the LOADED broadcast for this name passes the currentFilename
        // check in the loader receiver.
        currentFilename = filename;
    }

    /**
     * Does nothing for an empty name or the file already current. With no file current yet, the
     * current map is merged into the selected one. Otherwise the old map is registered under its
     * name and saved, then the switch is made without merging. For example, with "a" current,
     * selecting "b" stores and saves "a" and then switches to "b". With a null map the switch
     * happens directly.
     */
    public final void selectCache(String filename) {
        if (filename.length() == 0)
            return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchToCache(filename, true);
                return;
            }
            // Registering first keeps the old map reachable by name for the saver and for a later
            // switch back to it.
            putCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        switchToCache(filename, false);
    }

    /**
     * Both stamps start at zero, so this is false until the first change is stamped.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The set is created on first use; adding a URL already present leaves it unchanged.
     */
    private void addQueuedUrl(String fromUrl) {
        if (queuedUrls == null)
            queuedUrls = new android.support.v4.util.ArraySet<>();
        queuedUrls.add(fromUrl);
    }

    final boolean isQueued(String fromUrl) {
        return queuedUrls != null && fromUrl != null && queuedUrls.contains(fromUrl);
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused; callers set the content text for each use, so other settings such as
     * progress stay on the builder between uses.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or newly
     * handed to FileDownloader; returns false with no map, an empty URL or no network connection.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already queued returns at once, so a repeat request does not start a second
        // download or raise activeDownloads again.
        if (isQueued(fromUri))
            return true;

        if (null == cacheMap || null == fromUri || fromUri.length() <= 0)
            return false;

        // Without overwrite, an entry whose file still exists is marked READY and announced with
        // ALREADY_IN_CACHE; if the file is gone, the code falls through and downloads it again.
        if (!overwrite && cacheMap.isInCache(fromUri)) {
            // don't cache same url twice
            String toPath = cacheMap.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // already in cache
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        // Checked after the cache check, so a cached file is still reported while offline.
        if (!NetworkUtils.isConnected())
            return false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raised before startForeground; each counted download must end with exactly one decrement
        // in a receiver for the notification to go away.
        ++activeDownloads;
        // Later PROGRESS updates post under the same id, so they replace this notification instead
        // of adding new ones.
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

        // Creates the cache directory if it is missing, then assigns the item's file name before
        // TO_PATH is read, so getPath returns the path under the new name.
        File cacheDir = new File(cacheMap.getCacheDirectory());
        cacheDir.mkdirs();
        String filename = cacheMap.createFilename(fromUri);
        cacheMap.setFilename(fromUri, filename);

        // AUDIO_CACHE_FILENAME tags the download with the current file, which
        // FileDownloaderReceiver uses to decide whether the result belongs to the current map or
        // must go to AudioCacheUpdater.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev674080.app1023586.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);

        // Recorded only after the downloader has been started; isQueued then makes repeat requests
        // return early.
        addQueuedUrl(fromUri);

        return true;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING; it only asks FileDownloader to cancel,
     * and the status and counters change when the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if (null == cacheMap || null == fromUri || fromUri.length() <= 0)
            return;

        CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING)
            return;

        Intent intent = new Intent("com.mivorio.dev674080.app1023586.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * Returns false with no map, an empty URL or an untracked URL, and true otherwise, even while
     * deletion is still running. An existing file is deleted by a FileDeleteTask; a missing file
     * is just marked not downloaded and READY with no broadcast. An empty path returns true with
     * nothing changed.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (null == cacheMap || null == fromUri || fromUri.length() <= 0)
            return false;

        if (!cacheMap.isInCache(fromUri))
            return false;

        final String filePath = cacheMap.getPath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                // The listener reads the cacheMap field when the task completes, so it updates
                // whichever map is current at that moment.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onComplete(boolean ok) {
                        if (ok) {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(fromUri, filePath);
                        }
                        else {
                            // report error
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });

                //noinspection unchecked
                task.execute(filePath);
            }
            else {
                // cache file is already gone
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    /**
     * False when there is no map.
     */
    public final boolean isTracked(String fromUri) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isTracked(fromUri);
        return result;
    }

    /**
     * False when there is no map.
     */
    public final boolean isInCache(String fromUri) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isInCache(fromUri);
        return result;
    }

    /**
     * Stores the value through cacheMap.setDownloaded; ignored when there is no map.
     */
    public final void setPinned(String fromUri, boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, value);
    }

    /**
     * Forwards the percentage to the current map; ignored when there is no map.
     */
    public final void setProgress2(String fromUri, int progressPercent) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progressPercent);
    }

    public final void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        else
            return "";
    }

    /** The path of a file in the cache directory, given its name (CacheItem.fileName). */
    public final String getFilePath(String fileName) {
        // Unlike the methods above it has no null check, so it must only be called while cacheMap
        // is set.
        return new File(cacheMap.getCacheDirectory(), fileName).getPath();
    }

    /**
     * Unregisters the receivers first so no broadcast is handled during teardown, then saves
     * changes, then detaches the listeners so the map, which may still sit in the static registry,
     * no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        // clean up here
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFilename was reset above, so a save of the current file starts even if
        // one was in flight; its result broadcast is no longer received.
        saveCurrentIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // A client is binding to the service with bindService()
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true if you would like onRebind() called when new clients bind
        return true;
    }

    /**
     * Handles the five downloader outcomes. One is acted on when it is tagged with currentFilename
     * or when the current map tracks its URL; a DOWNLOADED result tagged with another file is also
     * passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // downloads for other cache files are only handled if this service tracks them
            String intentFilename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, so untagged results rely on the current map tracking
            // the URL.
            final boolean isCurrent = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI");
                // isTracked is only asked when the tag does not match; cacheMap is not null here
                // because onDestroy unregisters receivers before clearing it.
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || cacheMap.isTracked(fromUrl))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH");
                    cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.DOWNLOADING);

                    // Adding here makes a download started elsewhere count as queued by this
                    // service, and counted, so that its end lowers activeDownloads evenly.
                    if (!isQueued(fromUrl))
                        ++activeDownloads;
                    // Adding a URL already queued changes nothing, so a download started here is
                    // not counted twice.
                    addQueuedUrl(fromUrl);

                    // broadcast downloading
                    Intent outIntent = new Intent();
                    // Relayed with the target path so listeners can show which file is being
                    // written.
                    outIntent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", fromUrl);
                    outIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(outIntent);
                }
            }

            if ("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH");
                        // The status change that follows stamps lastChangeTime, so
                        // saveCurrentIfChanged below finds unsaved changes.
                        cacheMap.setDownloaded(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.DOWNLOADED);

                        // A cancelled PendingIntent is ignored and the rest of the handling
                        // continues.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URL is removed from queuedUrls, because
                        // isQueued is false afterwards.
                        boolean isTracked = isCurrent || isQueued(fromUrl);
                        // Keeps queuedUrls null whenever no URL is queued.
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        // broadcast downloaded
                        broadcastDownloaded(fromUrl, toPath);

                        // Only counted downloads decrement. For example, with two queued, the
                        // first DOWNLOADED drops the count to 1 and does nothing more; the second
                        // drops it to 0, which saves a changed map and removes the notification.
                        if (isTracked && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            // Passing true removes the download notification along with the
                            // foreground state.
                            stopForeground(true);
                        }
                    }
                    // the download belongs to a cache map that is not the current one
                    if (!isCurrent) {
                        // The updater gets all of the downloader's extras plus the cache file
                        // name, KEY and PATH; the call is skipped if any of those three is empty.
                        // This runs even when the current map also tracks the URL.
                        String toPath = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev674080.app1023586.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.mivorio.dev674080.app1023586.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PATH", toPath);
                            // Started as a foreground service on Android 8.0 and later, as with
                            // the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the download notification only; item progress is not changed here.
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || cacheMap.isTracked(fromUrl))) {
                    long progress = intent.getLongExtra("com.mivorio.dev674080.app1023586.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev674080.app1023586.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Takes the text after the last slash, or after the last backslash if
                        // there is no slash, as the shown file name; "/x/cache/abc.mp3" becomes
                        // "abc.mp3", and a path with neither is shown whole.
                        int lastSlash = toPath.lastIndexOf("/");
                        if (lastSlash < 0)
                            lastSlash = toPath.lastIndexOf("\\");
                        if (lastSlash >= 0)
                            fileName = toPath.substring(lastSlash + 1);
                        else
                            fileName = toPath;
                    }

                    // Shows a determinate bar of bytes received out of total bytes, both
                    // defaulting to 0 when the extras are missing.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posted under the id used by startForeground, so it replaces the existing
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets CANCELLED for any result the current map accepts, but changes counters only
                // for URLs this service counted or for results tagged with the current file.
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.CANCELLED);
                        // Read before removal, as in the DOWNLOADED branch.
                        boolean isTracked = isCurrent || isQueued(fromUrl);
                        if (isTracked) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUrl);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            // Clamping at zero keeps the counter from going negative when a result
                            // tagged with the current file was never counted.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev674080.app1023586.FileDownloader.broadcast.ERROR".equals(action)) {
                // A result with a message is relayed with FILE and ERROR_MESSAGE; without one, a
                // generic error with an empty FILE is sent.
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FILE", fromUrl);
                            outIntent.putExtra("com.mivorio.dev674080.app1023586.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(outIntent);
                        }
                        else
                            broadcastError();
                        // Same counting rule as for cancelled downloads.
                        boolean isTracked = isCurrent || isQueued(fromUrl);
                        if (isTracked) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUrl);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the save named in savingFilename, so broadcasts for a superseded save are
     * ignored. Each outcome clears savingFilename and starts the pending load, if any, after the
     * write has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674080.app1023586.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save records the time, so a cancelled or failed save
                    // leaves hasUnsavedChanges true.
                    lastSavedTime = System.currentTimeMillis();

                    // broadcast saved
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outIntent);

                    // Cleared before the pending load starts, so a new save of the same file is
                    // accepted at once.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev674080.app1023586.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The cancelled save leaves changes unsaved; the pending load still runs.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev674080.app1023586.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Reported with an empty FILE, so listeners cannot tell which file failed to
                    // save.
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A normal LOADED is installed only while the file is still current;
     * merge-and-delete results follow their own path and never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                // A result without a name is dropped.
                if (filename == null || filename.length() == 0)
                    return;
                // Merge-and-delete path started by startMergeAndDelete.
                if (intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.MERGE_AND_DELETE", false)) {
                    // A cache was loaded for merge then deletion:
                    // merge the current cache into it, make it current and delete its file
                    boolean deleteFile = false;
                    // Skipped for the current file and when the registry holds no map under the
                    // loaded name; in either case no LOADED broadcast is sent.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap newCacheMap = getCacheMap(filename);
                        if (newCacheMap != null) {
                            if (newCacheMap != null) {
                                newCacheMap.deleteListener = cacheMapListener;
                                newCacheMap.statusListener = cacheStatusListener;
                                if (newCacheMap != cacheMap && cacheMap != null)
                                    newCacheMap.merge(cacheMap);
                                cacheMap = newCacheMap;
                                // The merged map now stands for the current file, so it is
                                // registered under currentFilename; the entry under the loaded
                                // name is removed below.
                                putCacheMap(currentFilename, cacheMap);
                            }
                            // get a reference to the file just loaded for deletion
                            File cacheFile = getFileStreamPath(filename);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onComplete(boolean ok) {
                                    }
                                });

                                //noinspection unchecked
                                task.execute(path);
                            }

                            // remember that this cache file no longer exists
                            markNotFound(AudioCacheService.this, filename);

                            // Dropping the registry entry leaves the loaded name with neither a
                            // file nor a map.
                            if (filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            deleteFile = true;
                        }
                    }
                    // Stamping a change makes the merged map count as unsaved; LOADED is sent with
                    // the name of the file merged in.
                    if (deleteFile) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {
                    // switchToCache merges the placeholder map, holding any changes made while
                    // loading, into the loaded map and makes it current.
                    switchToCache(filename, true);
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";

                    // Stamped so a save with ONLY_IF_CHANGED writes the merged result.
                    lastChangeTime = System.currentTimeMillis();

                    // broadcast loaded
                    broadcastLoaded(filename);

                    // Clears the in-flight load only in this branch; a LOADED for a file that is
                    // no longer current leaves it set.
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                // Ignored unless it is the load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                // For merge-and-delete, the missing file is recorded so startMergeAndDelete does
                // not ask for it again; otherwise it is reported as an error if it is the load in
                // flight.
                if (intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev674080.app1023586.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported or tracked.
                if (!intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for maps that are not current. Autoplay fires on success whatever the
     * counting; counters change only for URLs this service queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674080.app1023586.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.PATH");

                    // A cancelled PendingIntent is ignored, as in the downloader receiver.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before removal so the counter is decremented only for URLs this service
                    // counted.
                    boolean isTracked = isQueued(fromUrl);
                    if (isTracked) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An uncounted URL is still announced as downloaded, without touching the
                        // counters.
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev674080.app1023586.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update releases its count with no broadcast of its own.
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isQueued(fromUrl)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev674080.app1023586.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update releases its count with no broadcast of its own.
                String fromUrl = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isQueued(fromUrl)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, matching the category in the filters registered
     * here, and sends through the local broadcast manager.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME names the file loaded, or merged in for merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, for failures where no item or text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError, adding the message and the item key or file.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev674080.app1023586.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev674080.app1023586.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the flag "notfound_" plus the name in the private "AudioCacheService" preferences;
     * apply() writes in the background, while the in-memory value is visible to
     * startMergeAndDelete at once. An empty or null name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

}
