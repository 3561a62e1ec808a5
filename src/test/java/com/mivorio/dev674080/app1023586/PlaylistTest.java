/*
 * Tests Playlist and its builder and loader under Robolectric, using the application context. One
 * list is built from a screen's resource arrays. Another is built from numbered asset names by a
 * helper: a count of 3 gives 0.wav, 1.wav and 2.wav, with each name reused as title and
 * description. The tests follow the current index through next and previous under each repeat mode
 * and through a shuffle. They save a list to a private file and load it back, and they check how a
 * missing file, a malformed file and a cancel are reported. Feed tracks, whether served by a local
 * HttpServer or given as a file name, expand into their episodes and carry the channel's details
 * into the playlist.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Gives the builder and the loader a context for resources and for private files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio585500's list, built as the screen builds it. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio585500/playlist_1023586_674080_585500";
        // addTracks takes four parallel array resource ids, one entry per track for file, title,
        // description and type. The builder it returns is the one that gets built.
        Playlist.PlaylistBuilder tracks = builder.addTracks(context, R.array.Audio585500_track_files,
                R.array.Audio585500_track_titles, R.array.Audio585500_track_descriptions,
                R.array.Audio585500_track_types);
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        return tracks.build();
    }

    private static Playlist numbered(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".wav";
            types[i] = "asset";
        }
        // The same names serve as files, titles and descriptions, and every track has the asset
        // type.
        return new Playlist.PlaylistBuilder("numbers", "Numbers").addTracks(files, files, files, types).build();
    }

    @Test
    public void buildsTheScreenListFromItsStringArrays() {
        Playlist playlist = screenPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Morning Bell", playlist.getItem(0).title);
        assertEquals("morning.wav", playlist.getLocation(0));
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).source.isLiveStream());
        assertEquals("Audio585500/playlist_1023586_674080_585500", playlist.folder);
        // A newly built list has no current track, so its index is -1. Asking for a position past
        // the end, here 3 of 3, gives null rather than an exception.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getItem(3));
        assertFalse(Playlist.isExpandable(context, R.array.Audio585500_track_types, R.array.Audio585500_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = numbered(3);
        playlist.setCurrentIndex(2);
        // With the repeat mode the helper leaves in place, completing the last track (index 2 of
        // 3) is refused and the index stays put.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps around both ways: next from 2 goes to 0, and previous from 0 goes back
        // to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same track on completion, but a manual next still moves on, from 0
        // to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at the first track stays at 0 instead of wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOtherOnce() {
        Playlist playlist = numbered(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with index 5 current keeps 5 current, so only the order of what follows
        // changes.
        playlist.shuffle();
        assertEquals(5, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        // Each next must land on an index not yet seen. The loop ends when next returns false,
        // which is after the other 7 of the 8 tracks.
        while (playlist.next(Playlist.AdvanceReason.COMPLETION)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(7, played.size());
        assertFalse(played.contains(5));
        // A list has the same order as itself, shuffled or not.
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void saveThenLoadGivesAnEqualPlaylist() throws Exception {
        Playlist playlist = numbered(5);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // A loader built around a playlist can save it. A loader built empty reads one and hands
        // it out through getPlaylist.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "numbers.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "numbers.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        // The timestamp written by the save is read back unchanged.
        assertEquals(saver.timestamp, loader.timestamp);
        // The reloaded list must match the shuffled one, not only keep the current index 3 and the
        // title.
        assertTrue(loaded.matches((Object) playlist));
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals("Numbers", loaded.title);
    }

    @Test
    public void loadOfAMissingOrMalformedFile() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            // A missing file surfaces as the exception thrown from load.
            fail("expected FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        // A malformed file does not throw. The loader marks itself failed and then yields no
        // playlist.
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void cancelledLoadStopsAndCancelledBuilderYieldsNothing() throws Exception {
        new Playlist.PlaylistLoader(numbered(2)).save(context, "two.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The cancel mode is set before load, so the load stops, marks itself cancelled and yields
        // no playlist.
        loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        loader.load(context, "two.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("numbers", "Numbers")
                .addTracks(new String[] {"a.wav"}, new String[] {"a"}, new String[] {""}, new String[] {"asset"});
        // The builder stays pending after addTracks until it is built. A cancel in that window
        // makes build return null and leaves the builder cancelled.
        assertTrue(builder.isPending());
        builder.cancel();
        assertNull(builder.build());
        assertTrue(builder.isCancelled());
    }

    @Test
    public void feedsExpandIntoTheirEpisodesWithTheChannelMetadata() throws Exception {
        HttpServer server = StandInServer.start(0);
        try {
            // The feed track's episodes take its place, ahead of the asset track that follows. One
            // feed entry plus one asset therefore gives 3 items: two episodes, then Intro.
            Playlist fromUrl = new Playlist.PlaylistBuilder("garden", "Garden")
                    .addTracks(new String[] {StandInServer.url(server, "/feed.xml"), "intro.wav"},
                            new String[] {"Feed", "Intro"}, new String[] {"", "Hello"},
                            new String[] {"feed", "asset"})
                    .build();
            assertEquals(3, fromUrl.size());
            assertEquals("Seeds", fromUrl.getItem(0).title);
            assertEquals("Pruning roses.", fromUrl.getItem(1).description);
            assertEquals("http://localhost:8089/roses.wav", fromUrl.getLocation(1));
            // An episode that comes from a served feed is marked as downloadable.
            assertTrue(fromUrl.getItem(1).isDownloadable());
            assertEquals("Intro", fromUrl.getItem(2).title);
            // The playlist's description, link, image and author come from the feed's channel, not
            // from the builder's arguments.
            assertEquals("Short talks about the garden.", fromUrl.description);
            assertEquals("http://localhost:8089/garden", fromUrl.link);
            assertEquals("http://localhost:8089/garden.png", fromUrl.imageUrl);
            assertEquals("Green Club", fromUrl.author);
            // A page that is not a feed makes the whole build return null.
            assertNull(new Playlist.PlaylistBuilder("garden", "Garden")
                    .addTracks(new String[] {StandInServer.url(server, "/7.html")}, new String[] {"Feed"},
                            new String[] {""}, new String[] {"feed"})
                    .build());
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails.
            server.stop(0);
        }

        Playlist.isExpandable(context, R.array.Audio585500_track_types, R.array.Audio585500_track_files);
        // Here the feed track is a file name rather than a URL. It still expands into 3 episodes
        // and carries over the channel's author and image.
        Playlist fromAsset = new Playlist.PlaylistBuilder("Audio585513/playlist_1023586_674080_585513", "Stories")
                .addTracks(new String[] {"podcast.xml"}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"})
                .build();
        assertEquals(3, fromAsset.size());
        assertEquals("The Moon", fromAsset.getItem(1).title);
        assertEquals("Story Team", fromAsset.author);
        assertEquals("http://localhost:8089/stories.png", fromAsset.imageUrl);
    }
}
