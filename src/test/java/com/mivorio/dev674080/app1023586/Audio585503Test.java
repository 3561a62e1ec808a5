package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The Audio585503 screen (two assets and a remote file), used through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio585503Test extends ScreenHarness<Audio585503> {
    private static final String ROSES = "http://localhost:8089/roses.wav";

    public Audio585503Test() {
        super(Audio585503.class);
    }

    @Test
    public void opensWithItsTracksAndNoTrackInThePlayerBar() {
        opensWith("Garden Sounds", "Birdsong", "Brook", "Roses");
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        playPauseSkipSeekAndStop(0, "Birdsong", R.id.next, "Brook");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        shuffleOnAndRepeat("Repeating the current track", "Repeating all tracks");
        menu(R.id.repeat_mode_single);
        restartKeepsShuffleAndRepeat(R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp,
                "Repeating all tracks");
        // The screen has no refresh item in its options menu, even after the restart.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        // Asset descriptors map to asset@offset keys, so metadata added under birdsong.wav's start
        // offset is returned for that row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio585503/playlist_1023586_674080_585503/birdsong.wav");
        String asset = "asset@" + fd.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hedge Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        contextMenu(0, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Birdsong", text(dialog, R.id.title_text));
        assertEquals("Hedge Choir", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals("Birds in the hedge at dawn.", text(dialog, R.id.description_text));
    }

    @Test
    public void anUnreadableRemoteFileShowsItsTitleAndDescriptionOnly() throws Exception {
        // The retriever throws for the remote file, so the dialog keeps the row's title and
        // description and leaves artist and year empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ROSES), new IllegalArgumentException("404"));
        contextMenu(2, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Roses", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A walk among the roses.", text(dialog, R.id.description_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        setRingtoneNotificationAndAlarm(0, 1, 1);
    }

    @Test
    public void comingBackFromSettingsWithoutAccessSetsNothing() {
        // Write-settings access is set to MODE_ERRORED, so choosing a sound first shows a dialog
        // whose OK leads to a settings screen started for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as alarm sound");
        pressOk(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Coming back cancelled with access still denied must neither ask for a permission nor
        // start any service.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        // Row 0 is an asset, shared by title only; row 2 is remote, so its URL follows the title.
        shareFromTheMenuAndTheContextMenu(0, "Listening to Birdsong", 2, "Listening to Roses " + ROSES);
    }
}
