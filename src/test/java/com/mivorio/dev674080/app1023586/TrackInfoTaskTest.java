/*
 * Tests the background lookup tasks by running each one through AsyncTask, waiting for its
 * background work and then idling the main looper. Its callbacks are collected in order into a
 * Calls list that is compared with the expected sequence. ShoutcastInfoTask reads a status page
 * served by StandInServer, whose 7.html a test can replace with any status and body.
 * AssetTrackInfoTask and RemoteMetadataTask read tags that the test registers with Robolectric's
 * ShadowMediaMetadataRetriever under a data-source key, together with exceptions for unreadable
 * sources.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Ends in a slash because file names are appended directly.
     */
    private static final String FOLDER = "Audio585500/playlist_1023586_674080_585500/";

    /** Records the callbacks a task delivers, in order. */
    private static final class Calls extends ArrayList<Object>
            implements ItemResolver.LoadCallback, TrackInfoCallback {
        @Override
        public void onLoaded(ResolvedItem item) {
            add(item);
        }

        @Override
        public void onError(String url, int code) {
            add(code + " " + url);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null info is kept as a null entry, which the unreadable-file test expects.
            add(info);
        }
    }

    /** Runs the task's background work to its end, then lets the main thread deliver. */
    private static Calls run(TrackInfoTask task, Calls calls, Object param) throws Exception {
        // The parameter is the stream URL, the asset descriptor or the remote URL, depending on
        // the task.
        task.execute(param);
        // Waits up to 20 seconds for the background work and throws TimeoutException if it takes
        // longer.
        task.get(20, TimeUnit.SECONDS);
        // The task's result is posted to the main looper, so callbacks arrive only once it is
        // idled.
        ShadowLooper.idleMainLooper();
        return calls;
    }

    private static Calls lookUp(String streamUrl) throws Exception {
        Calls calls = new Calls();
        return run(new ShoutcastInfoTask(calls), calls, streamUrl);
    }

    /** Serves page, with the given HTTP status, as the server's 7.html. */
    private static void statusPage(HttpServer server, int code, String page) {
        try {
            // Throws IllegalArgumentException when no /7.html context exists yet, which happens on
            // the first call in a test; that case is ignored.
            server.removeContext("/7.html");
        } catch (IllegalArgumentException none) {
        }
        // The JDK server picks the context with the longest matching path prefix, so this one
        // serves /7.html in place of the static file under "/".
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // For an empty page the length 0 selects chunked encoding, and closing the stream ends
            // the empty body.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void streamStatusPageParsesIntoEveryField() throws Exception {
        HttpServer server = StandInServer.start(0);
        try {
            // The default status page gets each field checked; the page at 352 shows the format:
            // comma-separated numbers followed by the title, which may itself hold commas and HTML
            // entities.
            Calls calls = lookUp(StandInServer.url(server, "/live"));
            assertEquals(1, calls.size());
            ResolvedItem item = (ResolvedItem) calls.get(0);
            assertEquals(12, item.currentListeners);
            assertEquals(1, item.status);
            assertEquals(30, item.peakListeners);
            assertEquals(100, item.maxListeners);
            assertEquals(9, item.uniqueListeners);
            assertEquals(128, item.bitrate);
            assertEquals("Evening Jazz - Blue Hour", item.getSongTitle());

            statusPage(server, 200, "<html><body>0,0,4,50,0,64,Rock &amp; Roll, Part 2</body></html>");
            item = (ResolvedItem) lookUp(StandInServer.url(server, "/live")).get(0);
            // This page's status field is 0 where the default page gives 1, and the expected title
            // keeps its comma while &amp; becomes &.
            assertEquals(0, item.status);
            assertEquals("Rock & Roll, Part 2", item.getSongTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedLookupsReportTheUrlAndCodeThenTheEmptyResult() throws Exception {
        HttpServer server = StandInServer.start(0);
        String url = StandInServer.url(server, "/live");
        try {
            // A 200 page without the comma list is expected to give code -3.
            statusPage(server, 200, "<html><body><h1>SHOUTcast Administrator</h1></body></html>");
            assertEquals(Arrays.asList("-3 " + url, ResolvedItem.empty()), lookUp(url));
            // An HTTP 404 is expected to give code -2.
            statusPage(server, 404, "");
            assertEquals(Arrays.asList("-2 " + url, ResolvedItem.empty()), lookUp(url));
        } finally {
            server.stop(0);
        }
        // The server has stopped but the URL still names its port, so the connection fails; this
        // is expected to give code -1.
        assertEquals(Arrays.asList("-1 " + url, ResolvedItem.empty()), lookUp(url));
    }

    @Test
    public void tagsOfAnAssetAndARemoteFileArriveInTrackInfo() throws Exception {
        // Makes a descriptor data source appear as the string "asset@" plus its offset, so the
        // asset's tags can be registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "morning.wav");
        // Must build the same key as the transform at 378, or the registered tags would not be
        // found.
        String asset = "asset@" + fd.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Bell");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Calls calls = new Calls();
        TrackInfo info = (TrackInfo) run(new AssetTrackInfoTask(calls), calls, fd).get(0);
        assertEquals("Morning Bell", info.title);
        assertEquals("2024", info.year);
        // No artist was registered for the asset, so that field is null.
        assertNull(info.artist);

        // No server runs in this test; the tags come from what is registered for this URL string.
        String url = "http://localhost:8089/seeds.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Green Club");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        calls = new Calls();
        info = (TrackInfo) run(new RemoteMetadataTask(calls), calls, url).get(0);
        assertEquals("Green Club", info.artist);
        assertEquals("Garden", info.album);
        assertEquals("Talk", info.genre);
    }

    @Test
    public void unreadableFilesArriveAsNullAndCancelledTasksDeliverNothing() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "rain.wav");
        // Registering an exception makes setting this data source throw, which stands for a file
        // that cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                new IllegalArgumentException("not an audio file"));
        String url = "http://localhost:8089/missing.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("404"));
        Calls calls = new Calls();
        run(new AssetTrackInfoTask(calls), calls, fd);
        run(new RemoteMetadataTask(calls), calls, url);
        // Both failures are expected to arrive as null info, first the asset's and then the remote
        // one's.
        assertEquals(Arrays.asList(null, null), calls);

        calls = new Calls();
        TrackInfoTask task = new RemoteMetadataTask(calls);
        task.execute("http://localhost:8089/seeds.wav");
        task.get(20, TimeUnit.SECONDS);
        // The work is done and its result is posted but not yet handled; cancel sets the cancelled
        // flag, so when the looper runs, AsyncTask calls onCancelled instead of onPostExecute. The
        // task still ends as FINISHED with no callback delivered.
        task.cancel(true);
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());
        assertSame(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
