/*
 * Exercises AudioCacheService inside a ServiceHost, both by calling its methods and by starting it
 * with action intents. Its local broadcasts are recorded in order: each action of the form
 * AudioCache.broadcast.X is shortened to X. The saver and downloader run on real threads. await
 * therefore keeps delivering queued service starts and polling until a condition holds or 10
 * seconds pass. Cache files are written with AudioCacheSaver and read back from disk after the
 * static map registry entry is cleared. Download tests use StandInServer on a free port. setUp
 * redirects java.io.tmpdir to the app cache directory, and tearDown puts it back.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix shared by every action and extra name used here.
     */
    private static final String P = "com.mivorio.dev674080.app1023586.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the P + "AudioCache.broadcast." prefix is stripped. The saver's P +
            // "AudioCacheSaver.broadcast.SAVED" does not contain it, so it is recorded with its
            // full name, which saveWithSaver relies on.
            broadcasts.add(intent.getAction().replace(P + "AudioCache.broadcast.", ""));
        }
    };
    private ServiceHost host;
    private AudioCacheService cache;
    /**
     * tmpdir holds the previous java.io.tmpdir so tearDown can restore it for later test classes.
     */
    private String tmpdir;

    @Before
    public void setUp() {
        // Android points java.io.tmpdir at the app's cache directory when the app starts.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = bind();
    }

    @After
    public void tearDown() {
        // Destroying the host ends the bound service before the receiver goes away, so no
        // broadcast arrives after unregistering.
        host.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private AudioCacheService bind() {
        // The host is kept in a field because deliver, get and destroy are all called on it later.
        host = new ServiceHost(app, AudioCacheService.class);
        return host.get(AudioCacheService.class);
    }

    private void command(String action, String uri) {
        // Every command carries the URI in the FROM_URI extra. deliver then runs the queued start
        // on the service right away.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host.deliver();
    }

    /** Runs services and idles the main looper until the condition holds (the helpers' threads run for real). */
    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // After the 10000 ms deadline this assertion fails with "timed out" instead of
            // spinning forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.deliver();
            // The short sleep lets the real helper threads make progress between polls.
            Thread.sleep(5);
        }
    }

    private void saveWithSaver(String filename, String uri, String fileName) throws Exception {
        // A one-entry map marked downloaded is placed in the static registry under the file name,
        // which is where the saver reads it from.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(uri, fileName);
        map.setDownloaded(uri, true);
        AudioCacheService.putCacheMap(filename, map);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", filename));
        // remove both waits for this saver's SAVED and consumes it, so a second call cannot be
        // satisfied by the first broadcast.
        await(() -> broadcasts.remove(P + "AudioCacheSaver.broadcast.SAVED"));
        // Clearing the registry entry means later loads must read the file written to disk.
        AudioCacheService.putCacheMap(filename, null);
    }

    @Test
    public void selectsACacheFileAndMergesAnotherIntoIt() throws Exception {
        saveWithSaver("shared.dat", "http://host/a.wav", "a.wav");
        saveWithSaver("screen.dat", "http://host/b.wav", "b.wav");

        cache.selectCache("shared.dat");
        await(() -> broadcasts.contains("LOADED"));
        // A downloaded entry from the selected file is reported as local, with its saved file
        // name.
        assertTrue(cache.getCacheItem("http://host/a.wav").local);
        assertEquals("a.wav", cache.getCacheItem("http://host/a.wav").fileName);

        cache.startMergeAndDelete("screen.dat");
        // The merge is complete once b.wav is tracked here and screen.dat has been deleted.
        await(() -> cache.isTracked("http://host/b.wav") && !app.getFileStreamPath("screen.dat").exists());
        assertTrue(cache.isTracked("http://host/a.wav"));
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await(() -> broadcasts.contains("SAVED"));
        // the merged source is not loaded again
        cache.startMergeAndDelete("screen.dat");
        // screen.dat is already gone, so a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // a new service instance reads the merged file from disk
        host.destroy();
        shadowOf(app).clearStartedServices();
        // Without clearing the registry, the new instance could reuse the map in memory instead of
        // reading shared.dat.
        AudioCacheService.putCacheMap("shared.dat", null);
        broadcasts.clear();
        cache = bind();
        cache.selectCache("shared.dat");
        await(() -> broadcasts.contains("LOADED"));
        assertTrue(cache.getCacheItem("http://host/a.wav").local);
        assertTrue(cache.getCacheItem("http://host/b.wav").local);
        assertEquals("b.wav", cache.getCacheItem("http://host/b.wav").fileName);
    }

    @Test
    public void downloadsPlaysFindsInCacheAndDeletes() throws Exception {
        HttpServer server = StandInServer.start(0);
        try {
            cache.selectCache("downloads.dat");
            String url = StandInServer.url(server, "/seeds.wav");
            // FLAG_IMMUTABLE is used for the autoplay PendingIntent. Sending it shows up later as
            // a test.PLAY broadcast.
            PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
            Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                    .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
            cache.onStartCommand(download, 0, 1);
            // Called directly, onStartCommand only queues the download, so the status is QUEUED
            // before any work runs.
            assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getCacheItem(url).status);
            await(() -> broadcasts.contains("DOWNLOADED"));

            File file = new File(cache.getCachePath(url));
            // The cached file must be byte-for-byte the length of the stub the server serves.
            assertEquals(new File("stubs/server/www/seeds.wav").length(), file.length());
            // The file lands in the audio folder under the cache directory and is named after the
            // URL's last path segment.
            assertEquals(new File(app.getCacheDir(), "audio/seeds.wav"), file);
            assertEquals(file.getPath(), cache.getFilePath(cache.getCacheItem(url).fileName));
            assertTrue(cache.getCacheItem(url).local);
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(url).status);
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
            assertFalse(cache.isQueued(url));

            // Downloading a file that is already cached answers ALREADY_IN_CACHE, leaves the
            // foreground state, and marks the item READY.
            command("DOWNLOAD", url);
            assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
            assertTrue(shadowOf(cache).isForegroundStopped());
            assertEquals(CacheItem.CacheItemStatus.READY, cache.getCacheItem(url).status);

            command("DELETE", url);
            await(() -> broadcasts.contains("DELETED"));
            assertTrue(shadowOf(cache).isForegroundStopped());
            assertFalse(file.exists());
            // DELETE removes the file but keeps the URL tracked, now marked as not local.
            assertFalse(cache.getCacheItem(url).local);
            assertTrue(cache.isTracked(url));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadForAnEarlierCacheIsRecordedInItsFileByTheUpdater() throws Exception {
        HttpServer server = StandInServer.start(0);
        try {
            cache.selectCache("earlier.dat");
            String url = StandInServer.url(server, "/roses.wav");
            command("DOWNLOAD", url);
            // Switching caches before the download finishes means the result must be written to
            // earlier.dat rather than the selected one.
            cache.selectCache("later.dat");
            await(() -> broadcasts.contains("DOWNLOADED"));
            assertFalse(cache.isTracked(url));
            assertFalse(cache.isQueued(url));
            // The entry is read straight from disk, proving the download was recorded in the
            // earlier file.
            CacheItem item = AudioCacheLoader.read(app, "earlier.dat").getItem(url);
            assertTrue(item.local);
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
            assertTrue(new File(cache.getFilePath(item.fileName)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusesHtmlAndCancelsAQueuedDownload() throws Exception {
        HttpServer server = StandInServer.start(0);
        try {
            cache.selectCache("refused.dat");
            // The HTML page is refused: its item ends in ERROR and nothing is left at its cache
            // path.
            String page = StandInServer.url(server, "/7.html");
            command("DOWNLOAD", page);
            await(() -> cache.getCacheItem(page).status == CacheItem.CacheItemStatus.ERROR);
            assertFalse(new File(cache.getCachePath(page)).exists());

            // the downloader's worker is held, so the request is still queued when CANCEL arrives
            String url = StandInServer.url(server, "/roses.wav");
            cache.download(url);
            cache.cancelDownload(url);
            // The downloader's worker looper is read by reflection so its queue can be paused
            // while the cancel is delivered.
            Looper worker = ReflectionHelpers.getField(host.get(FileDownloader.class), "mServiceLooper");
            shadowOf(worker).pause();
            host.deliver();
            // Once unpaused, the worker finds the download cancelled, so the item ends CANCELLED
            // with no file written.
            shadowOf(worker).unPause();
            await(() -> cache.getCacheItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
            assertFalse(cache.isQueued(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
        } finally {
            server.stop(0);
        }
    }
}
