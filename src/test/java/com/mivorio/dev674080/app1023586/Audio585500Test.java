package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import standin.StandInServer;

/** The Audio585500 screen, started from its launcher intent and used through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio585500Test extends ScreenHarness<Audio585500> {
    public Audio585500Test() {
        super(Audio585500.class);
    }

    @Test
    public void opensWithItsTracksAndNoTrackInThePlayerBar() {
        opensWith("Morning Sounds", "Morning Bell", "Rain", "Live Radio");
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        playPauseSkipSeekAndStop(0, "Morning Bell", R.id.next, "Rain");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        shuffleOnAndRepeat("Repeating the current track", "Repeating all tracks");
        menu(R.id.repeat_mode_single);
        restartKeepsShuffleAndRepeat(R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp,
                "Repeating all tracks");
    }

    @Test
    public void aStreamThatCannotPlayLeavesItsMessageOnThePlayerBar() {
        // Registering an IOException for the stream's data source makes the player fail on it, so
        // playing row 2 ends in the failure message instead of the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/live"), new IOException("down"));
        row(2).performClick();
        host.deliver();
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        // The transform turns an asset's file descriptor into the key asset@offset, so the
        // metadata added below under the asset's start offset is what the retriever returns for
        // that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio585500/playlist_1023586_674080_585500/morning.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        contextMenu(0, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Morning Bell", text(dialog, R.id.title_text));
        assertEquals("Bell Ringers", text(dialog, R.id.artist_text));
        // Only the artist was added, so the album field stays empty, while the title and
        // description are still shown.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A bell rung at dawn.", text(dialog, R.id.description_text));
    }

    @Test
    public void showsTheStatusOfTheStream() throws Exception {
        // The server is stopped in finally, so port 8089 is free again even when the check fails.
        HttpServer server = StandInServer.start(8089);
        try {
            streamStatus(2);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamThatIsDownShowsItsTitleOnly() throws Exception {
        streamDownShowsTitleOnly(2, "Live Radio");
        assertEquals("http://localhost:8089/live", screen.lastBadHtml);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        setRingtoneNotificationAndAlarm(0, 1, 1);
    }

    @Test
    public void aLiveStreamCannotBeARingtone() {
        // The permission is granted first, so the refusal can only come from the row being a live
        // stream; no service is started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        shareFromTheMenuAndTheContextMenu(2, "Listening to Live Radio http://localhost:8089/live",
                1, "Listening to Rain");
    }
}
