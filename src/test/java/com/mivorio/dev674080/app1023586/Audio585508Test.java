package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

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
            throw new UncheckedIOException(e);
        }
        super.launch();
    }

    /** The list comes from the playlist manager's thread: the screen is ready once it shows. */
    @Override
    protected void start() {
        super.start();
        try {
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

    private void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String title(int row) {
        return ((TextView) row(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensWithTheFeedsEpisodesAndTheStream() {
        assertEquals("Garden Talk", screen.getTitle().toString());
        assertEquals("Seeds", title(0));
        assertEquals("Roses", title(1));
        assertEquals("Garden Radio", title(2));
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
        menu(R.id.repeat_mode_all);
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
    public void refreshReplacesTheListAndKeepsItWhenTheHostIsDown() throws Exception {
        row(0).performClick();
        host.deliver();
        AudioService service = host.get(AudioService.class);
        Playlist shown = service.getPlaylist();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        await(() -> !refresh.isActionViewExpanded());
        assertNotSame(shown, service.getPlaylist());
        assertEquals(3, rows());
        assertNotNull(((ImageView) row(0).findViewById(R.id.indicator)).getDrawable());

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
        pressOk(dialog);

        contextMenu(2, "Track info");
        dialog = trackInfo();
        assertTrue(text(dialog, R.id.title_text).endsWith("Evening Jazz - Blue Hour"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("12 listeners (9 unique)"));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aStreamThatIsDownShowsItsTitleOnly() throws Exception {
        stopServer();
        contextMenu(2, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("Garden Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("http://localhost:8089/live", screen.lastBadHtml);
    }

    @Test
    public void setsAnEpisodeAsRingtoneNotificationAndAlarm() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as ringtone");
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

        contextMenu(1, "Set as notification sound");
        contextMenu(1, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aLiveStreamCannotBeARingtone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        menu(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        contextMenu(2, "Share");
        assertEquals("Listening to Garden Radio http://localhost:8089/live", sharedText());
        row(1).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to Roses http://localhost:8089/roses.wav", sharedText());
    }
}
