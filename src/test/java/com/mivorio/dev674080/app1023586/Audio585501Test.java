package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The Audio585501 screen, whose list is a podcast feed (served by the stand-in on port 8089) and an
 * asset: its manager expands the feed at the first start and loads the saved list at the next.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585501Test extends ScreenHarness<Audio585501> {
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
            await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null
                    && adapter().getItemCount() == 3 && Audio585501_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    @Override
    public void closeApp() {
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
        assertEquals("Garden Hour", screen.getTitle().toString());
        assertEquals("Seeds", rowTitle(0));
        assertEquals("Roses", rowTitle(1));
        assertEquals("Birdsong", rowTitle(2));
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        row(0).performClick();
        host.deliver();
        assertEquals("Seeds", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Roses", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Seeds", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.deliver();
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(host.get(AudioService.class).getPosition() >= 1000);

        menu(R.id.stop);
        assertTrue(host.get(AudioService.class).isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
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
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerOn() throws Exception {
        AudioItem before = adapter().getItem(0);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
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
    public void setsTracksAsRingtoneNotificationAndAlarm() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(2, "Set as ringtone");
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
        contextMenu(1, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        menu(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        contextMenu(2, "Share");
        assertEquals("Listening to Birdsong", sharedText());
        row(0).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to Seeds " + SEEDS, sharedText());
    }
}
