/*
 * Drives the Audio585510 screen through the shared ScreenHarness helpers, passing in this screen's
 * track positions, titles and expected texts. The tag tests seed Robolectric's
 * ShadowMediaMetadataRetriever first, keyed by the exact data source string the screen will hand
 * the retriever, and then open the Track info dialog. The stream tests rely on port 8089. One test
 * starts StandInServer there and stops it in finally so the port is free again. Another runs with
 * nothing listening, so the load fails.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The Audio585510 screen, started from its launcher intent and used through its views and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // room for the four rows
public class Audio585510Test extends ScreenHarness<Audio585510> {
    /**
     * Remote tags are seeded under this URL, and the share text for the track at position 2 ends
     * with it, so it must match the URL the screen plays.
     */
    private static final String SEEDS = "http://localhost:8089/seeds.wav";

    public Audio585510Test() {
        // The harness starts this activity class from its launcher intent.
        super(Audio585510.class);
    }

    @Test
    public void opensWithItsTracksAndNoTrackInThePlayerBar() {
        opensWith("Garden Sounds", "Birdsong", "Brook", "Seeds", "Garden Radio");
        // findItem returns null here because this screen's options menu has no refresh item at
        // all.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        // Brook sits at position 1 in the order opensWith checks, so the next control is expected
        // to land on Seeds.
        playPauseSkipSeekAndStop(1, "Brook", R.id.next, "Seeds");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        // The repeat toast seen before the restart says the current track repeats. After the
        // single-repeat menu choice and a restart, the icon must still be the repeat-one drawable.
        shuffleOnAndRepeat("Repeating the current track");
        menu(R.id.repeat_mode_single);
        restartKeepsShuffleAndRepeat(R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp,
                "Repeating all tracks");
        // The shuffle state survives the restart, so the toast still reports it as on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        // File-descriptor sources become the key "asset@" plus their offset, so a key built from
        // the asset's own start offset matches what the screen passes when it opens the asset by
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio585510/playlist_1023586_674080_585510/birdsong.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hedgerow");
        contextMenu(0, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Birdsong", text(dialog, R.id.title_text));
        assertEquals("Hedgerow", text(dialog, R.id.album_text));
        // Only the album was seeded, so the artist row gets no text and text returns null.
        assertNull(text(dialog, R.id.artist_text));
        // The description was not seeded as a tag, so it comes from the track itself.
        assertEquals("Birds in the hedge.", text(dialog, R.id.description_text));
    }

    @Test
    public void showsTheTagTitleOfARemoteFileUnderItsOwnAndNoYear() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SEEDS, MediaMetadataRetriever.METADATA_KEY_TITLE, "Seed Song");
        ShadowMediaMetadataRetriever.addMetadata(SEEDS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Green Club");
        ShadowMediaMetadataRetriever.addMetadata(SEEDS, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(2, "Track info");
        Dialog dialog = trackInfo();
        String separator = System.getProperty("line.separator");
        // The tag title differs from the track's own title, so both are shown with a blank line
        // between them, using the platform's line separator.
        assertEquals("Seeds" + separator + separator + "Seed Song", text(dialog, R.id.title_text));
        assertEquals("Green Club", text(dialog, R.id.artist_text));
        // A year tag was seeded, yet the dialog leaves the year row empty and hides its heading.
        assertNull(text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
    }

    @Test
    public void showsTheStatusOfTheStream() throws Exception {
        HttpServer server = StandInServer.start(8089);
        try {
            assertEquals("The garden's live stream.", text(streamStatus(3), R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamThatIsDownShowsItsTitleOnly() throws Exception {
        streamDownShowsTitleOnly(3, "Garden Radio");
        // With no server on 8089 the load fails, and the screen keeps the stream's URL as its load
        // error message.
        assertEquals("http://localhost:8089/live", screen.loadErrorMessage);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        setRingtoneNotificationAndAlarm(1, 0, 0);
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        // The share text pairs each track's title with its URL: Garden Radio at position 3 and
        // Seeds at position 2.
        shareFromTheMenuAndTheContextMenu(3, "Listening to Garden Radio http://localhost:8089/live",
                2, "Listening to Seeds " + SEEDS);
    }
}
