/*
 * Runs the Audio585501 screen with an HTTP server on port 8089 serving its feed, started before
 * the screen and stopped after it. start waits for the list manager to show three rows and reach
 * PlaylistStatus.SAVED, so the list is complete and saved before a test goes on. The refresh tests
 * follow the manager's status and the refresh item's action view, and the rotation test holds a
 * track-info lookup back across a recreate.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import standin.StandInServer;

/**
 * The Audio585501 screen, whose list is a podcast feed (served by the stand-in on port 8089) and an
 * asset: its manager expands the feed at the first start and loads the saved list at the next.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585501Test extends ScreenHarness<Audio585501> {
    /**
     * The remote episode's URL, which the retriever's metadata is keyed by and the shared text
     * ends with.
     */
    private static final String SEEDS = "http://localhost:8089/seeds.wav";
    private HttpServer server;

    public Audio585501Test() {
        super(Audio585501.class);
    }

    @Before
    @Override
    public void launch() {
        try {
            server = StandInServer.start(8089);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.launch();
    }

    /** Starts the screen and waits until its manager has shown the list and saved it. */
    @Override
    protected void start() {
        super.start();
        try {
            // Checking for the adapter first avoids a null adapter in the count check while the
            // list is still loading.
            await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null
                    && adapter().getItemCount() == 3 && Audio585501_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    @Override
    public void closeApp() {
        // server is null when a test has already stopped it.
        super.closeApp();
        if (server != null) {
            server.stop(0);
        }
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensWithTheFeedsEpisodesAndItsAsset() {
        opensWith("Garden Hour", "Seeds", "Roses", "Birdsong");
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        playPauseSkipSeekAndStop(0, "Seeds", R.id.next, "Roses");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        shuffleOnAndRepeat("Repeating the current track", "Repeating all tracks");
        menu(R.id.repeat_mode_single);
        restartKeepsShuffleAndRepeat(R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp,
                "Repeating all tracks");
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerOn() throws Exception {
        AudioItem before = adapter().getItem(0);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        // The expanded action view is the spinner shown while the feed is fetched again.
        assertTrue(refresh.isActionViewExpanded());
        // A new object at row 0 shows the list was rebuilt from the feed; waiting for SAVED as
        // well makes the checks below see the saved list.
        await(() -> adapter().getItem(0) != before
                && Audio585501_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals("Seeds", rowTitle(0));
        assertEquals(3, adapter().getItemCount());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aRefreshWithTheFeedUnreachableKeepsTheList() throws Exception {
        server.stop(0);
        server = null;
        AudioItem before = adapter().getItem(0);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        // With the server stopped the fetch fails: the manager reports ERROR_EXPANDING and the
        // spinner closes, and the same row 0 object proves the old list was kept.
        await(() -> Audio585501_PlaylistManager.getStatus(screen) == PlaylistStatus.ERROR_EXPANDING
                && !refresh.isActionViewExpanded());
        assertSame(before, adapter().getItem(0));
        assertEquals("Seeds", rowTitle(0));
    }

    @Test
    public void showsTheTagsOfAnEpisode() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SEEDS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Green Club");
        ShadowMediaMetadataRetriever.addMetadata(SEEDS, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(0, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Seeds", text(dialog, R.id.title_text));
        assertEquals("Green Club", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("When to sow.", text(dialog, R.id.description_text));
    }

    @Test
    public void anAssetsTrackInfoAskedForJustBeforeARotationShowsAfterIt() throws Exception {
        // the lookup is still under way when the screen is made anew, before its list loads again
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        contextMenu(2, "Track info");
        controller.recreate();
        screen = controller.get();
        // as Android prepares the restored progress dialog (Robolectric keeps no managed dialogs)
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        // The dialog checked here belongs to the recreated screen, and it still shows the asset's
        // title.
        host.deliver();
        assertEquals("Birdsong", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarm() throws Exception {
        setRingtoneNotificationAndAlarm(2, 0, 1);
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        // The expected texts share the asset by title alone and the remote episode with its URL
        // appended.
        shareFromTheMenuAndTheContextMenu(2, "Listening to Birdsong", 0, "Listening to Seeds " + SEEDS);
    }
}
