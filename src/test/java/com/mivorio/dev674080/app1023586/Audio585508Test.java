/*
 * Runs the Audio585508 screen, whose podcast episodes and live station are both served by an HTTP
 * server on port 8089 started before each launch. start waits until the list, built on the
 * playlist manager's thread, has three rows. Two tests stop the server to see the screen with its
 * host down, and stopServer keeps that stop safe to repeat at close.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;

import standin.StandInServer;

/**
 * The Audio585508 screen, started from its launcher intent with the podcast host and the station
 * (the stand-in) on port 8089, as its data names them, and used through its views and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585508Test extends ScreenHarness<Audio585508> {
    private HttpServer server;

    public Audio585508Test() {
        super(Audio585508.class);
    }

    @Before
    @Override
    public void launch() {
        try {
            server = StandInServer.start(8089);
        } catch (IOException e) {
            // UncheckedIOException carries the start failure, since this override declares no
            // checked exception.
            throw new UncheckedIOException(e);
        }
        super.launch();
    }

    /** The list comes from the playlist manager's thread: the screen is ready once it shows. */
    @Override
    protected void start() {
        super.start();
        try {
            // The row count, not a status, is the sign of readiness here, as the list arrives from
            // another thread.
            await(() -> rows() == 3);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    @Override
    public void closeApp() {
        super.closeApp();
        stopServer();
    }

    /**
     * Stops the server at most once: setting it to null makes the call from closeApp do nothing
     * after a test already stopped it.
     */
    private void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void opensWithTheFeedsEpisodesAndTheStream() {
        opensWith("Garden Talk", "Seeds", "Roses", "Garden Radio");
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        playPauseSkipSeekAndStop(0, "Seeds", R.id.next, "Roses");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        shuffleOnAndRepeat("Repeating the current track");
        menu(R.id.repeat_mode_all);
        menu(R.id.repeat_mode_single);
        restartKeepsShuffleAndRepeat(R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp,
                "Repeating all tracks");
    }

    @Test
    public void refreshReplacesTheListAndKeepsItWhenTheHostIsDown() throws Exception {
        // Playing row 0 first gives the service a playlist to compare against and a track whose
        // indicator should survive the refresh.
        row(0).performClick();
        host.deliver();
        AudioService service = host.get(AudioService.class);
        Playlist shown = service.getPlaylist();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        await(() -> !refresh.isActionViewExpanded());
        // A different Playlist object in the service shows the refresh replaced the list the
        // service plays from, not just the rows.
        assertNotSame(shown, service.getPlaylist());
        assertEquals(3, rows());
        // Row 0 still carries the playing indicator after the replacement.
        assertNotNull(((ImageView) row(0).findViewById(R.id.indicator)).getDrawable());

        // With the host down, the second refresh must end its spinner and keep all three rows.
        stopServer();
        menu(R.id.refresh);
        await(() -> !refresh.isActionViewExpanded());
        assertEquals(3, rows());
    }

    @Test
    public void showsTheTagsOfAnEpisodeThenTheStatusOfTheStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/seeds.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Green Club");
        contextMenu(0, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Seeds", text(dialog, R.id.title_text));
        assertEquals("Green Club", text(dialog, R.id.artist_text));
        assertEquals("When to sow.", text(dialog, R.id.description_text));
        // The tags dialog is closed before the stream's status is asked for; the status dialog
        // then shows no artist.
        pressOk(dialog);

        assertNull(text(streamStatus(2), R.id.artist_text));
    }

    @Test
    public void aStreamThatIsDownShowsItsTitleOnly() throws Exception {
        // The server is stopped before the lookup, so the status page cannot be reached; the
        // screen then expects the stream URL in lastBadHtml.
        stopServer();
        streamDownShowsTitleOnly(2, "Garden Radio");
        assertEquals("http://localhost:8089/live", screen.lastBadHtml);
    }

    @Test
    public void setsAnEpisodeAsRingtoneNotificationAndAlarm() throws Exception {
        setRingtoneNotificationAndAlarm(0, 1, 1);
    }

    @Test
    public void aLiveStreamCannotBeARingtone() {
        // Permission is granted so that only the live stream itself can cause the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        shareFromTheMenuAndTheContextMenu(2, "Listening to Garden Radio http://localhost:8089/live",
                1, "Listening to Roses http://localhost:8089/roses.wav");
    }
}
