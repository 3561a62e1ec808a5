package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** The Audio585510 screen, started from its launcher intent and used through its views and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // room for the four rows
public class Audio585510Test extends ScreenHarness<Audio585510> {
    private static final String SEEDS = "http://localhost:8089/seeds.wav";

    public Audio585510Test() {
        super(Audio585510.class);
    }

    @Test
    public void opensWithItsTracksAndNoTrackInThePlayerBar() {
        assertEquals("Garden Sounds", screen.getTitle().toString());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Birdsong", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Garden Radio", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        assertEquals("no track", text(R.id.track_title));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        row(1).performClick();
        host.deliver();
        assertEquals("Brook", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) row(1).findViewById(R.id.indicator)).getDrawable());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Seeds", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Brook", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.deliver();
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(host.get(AudioService.class).getPosition() >= 1000);

        menu(R.id.stop);
        assertTrue(host.get(AudioService.class).isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNull(((ImageView) row(1).findViewById(R.id.indicator)).getDrawable());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);

        close();
        start();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio585510/playlist_1023586_674080_585510/birdsong.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hedgerow");
        contextMenu(0, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Birdsong", text(dialog, R.id.title_text));
        assertEquals("Hedgerow", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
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
        assertEquals("Seeds" + separator + separator + "Seed Song", text(dialog, R.id.title_text));
        assertEquals("Green Club", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
    }

    @Test
    public void showsTheStatusOfTheStream() throws Exception {
        HttpServer server = StandInServer.start(8089);
        try {
            contextMenu(3, "Track info");
            Dialog dialog = trackInfo();
            assertTrue(text(dialog, R.id.title_text).endsWith("Evening Jazz - Blue Hour"));
            assertTrue(text(dialog, R.id.shoutcast_text).contains("12 listeners (9 unique)"));
            assertEquals("The garden's live stream.", text(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamThatIsDownShowsItsTitleOnly() throws Exception {
        contextMenu(3, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Garden Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("http://localhost:8089/live", screen.loadErrorMessage);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as ringtone");
        pressOk(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(0, "Set as notification sound");
        contextMenu(0, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        menu(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        contextMenu(3, "Share");
        assertEquals("Listening to Garden Radio http://localhost:8089/live", sharedText());
        row(2).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to Seeds " + SEEDS, sharedText());
    }
}
