/*
 * Drives the Audio585513 screen through the same ScreenHarness helpers. This screen's list is
 * filled by its playlist manager on another thread, so start blocks until rows exist. The feed
 * expands into three episodes followed by one asset. The tests cover the refresh spinner, the tag
 * dialog, episodes whose tags cannot be read, sounds written through MediaStore, and sharing.
 * Tests that download start StandInServer on port 8089 and stop it in finally.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The Audio585513 screen: its podcast feed is expanded by its playlist manager into episodes,
 * followed by an asset; used through its views and menus as a user would.
 */
@RunWith(RobolectricTestRunner.class)
// tall enough to show all four rows
@Config(qualifiers = "h640dp")
public class Audio585513Test extends ScreenHarness<Audio585513> {
    public Audio585513Test() {
        super(Audio585513.class);
    }

    @Override
    protected void start() {
        // The superclass start only launches the screen; without the wait below, row lookups would
        // find an empty RecyclerView.
        super.start();
        try {
            // the manager expands (or loads) the list on its own thread
            await(() -> list().getChildCount() > 0);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked so callers of start need not declare it.
            throw new AssertionError(e);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String title(int position) {
        // row comes from the harness; the title is read from the row's own title view.
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensWithTheFeedsEpisodesAndTheAssetAndNoTrackInThePlayerBar() {
        opensWith("Night Stories", "The Owl", "The Moon", "The River", "Lullaby");
        // Unlike screens without a refresh item, this item exists, and it is collapsed once
        // loading has finished.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        // Lullaby is the last of the four rows, and the previous control is expected to move to
        // The River.
        playPauseSkipSeekAndStop(3, "Lullaby", R.id.prev, "The River");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        shuffleOnAndRepeat("Repeating the current track");
        menu(R.id.repeat_mode_all);
        // Choosing repeat-all before the restart must bring back the plain repeat drawable, and
        // the next toast reports repeat as off.
        restartKeepsShuffleAndRepeat(R.id.repeat_mode_all, R.drawable.ic_repeat_black_24dp, "Repeat is off");
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinnerOnTheRefreshItem() throws Exception {
        // The first item is kept by reference. A completed refresh replaces the items, so an
        // identity change is what signals the reload.
        AudioItem before = ((AudioListAdapter) list().getAdapter()).getItem(0);
        menu(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // An expanded action view is the spinner that stays on the refresh item while the feed is
        // expanded again.
        assertTrue(refresh.isActionViewExpanded());
        await(() -> ((AudioListAdapter) list().getAdapter()).getItem(0) != before);
        assertFalse(refresh.isActionViewExpanded());
        // Four rows: three episodes from the feed plus the asset. The refresh neither duplicates
        // nor drops any.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("The Owl", title(0));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio585513/playlist_1023586_674080_585513/lullaby.wav");
        // The key is "asset@" plus the descriptor's start offset, the same string the transform
        // produces when the screen opens lullaby.wav.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Choir");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Lullabies");
        contextMenu(3, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Lullaby", text(dialog, R.id.title_text));
        assertEquals("Night Choir", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        // this screen's helper shows the genre in the year row and the file in the description row
        assertEquals("Lullabies", text(dialog, R.id.year_text));
        assertEquals("lullaby.wav", text(dialog, R.id.description_text));
    }

    @Test
    public void anEpisodeWhoseTagsCannotBeReadShowsItsTitleOnly() throws Exception {
        // The retriever throws for this exact data source, standing in for an episode whose file
        // cannot be parsed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/roses.wav", null),
                new IllegalArgumentException("unreadable"));
        contextMenu(1, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("The Moon", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        // With no readable tags the description row falls back to the episode's URL.
        assertEquals("http://localhost:8089/roses.wav", text(dialog, R.id.description_text));
        // the failed lookup cleared the tags of an earlier track
        assertEquals("", screen.trackInfoArtist);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        HttpServer server = StandInServer.start(8089);
        try {
            // The River's URL has no extension: the download gives its type
            setRingtoneNotificationAndAlarm(3, 2, 3);
        } finally {
            server.stop(0);
        }
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound now points at a MediaStore row. Its title comes from the
        // track, its MIME type comes from the download because the URL has none, and its relative
        // path is the notifications folder.
        try (Cursor river = app.getContentResolver().query(notification, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(river.moveToFirst());
            assertEquals("The River", river.getString(0));
            assertEquals("audio/x-wav", river.getString(1));
            assertEquals("Notifications/", river.getString(2));
        }
    }

    @Test
    public void withoutStorageNoSoundIsSet() {
        // The permission is granted so that only the unmounted storage can block the request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(3, "Set as alarm sound");
        assertEquals("There is no storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // Besides the toast, no service is started to copy the sound.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        // The asset at position 3 has no URL, so its share text is the title alone.
        shareFromTheMenuAndTheContextMenu(0, "Listening to The Owl http://localhost:8089/seeds.wav",
                3, "Listening to Lullaby");
    }
}
