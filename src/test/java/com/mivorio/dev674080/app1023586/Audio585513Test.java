package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
        super.start();
        try {
            // the manager expands (or loads) the list on its own thread
            await(() -> list().getChildCount() > 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensWithTheFeedsEpisodesAndTheAssetAndNoTrackInThePlayerBar() {
        assertEquals("Night Stories", screen.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("The Owl", title(0));
        assertEquals("The River", title(2));
        assertEquals("Lullaby", title(3));
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        row(3).performClick();
        host.deliver();
        assertEquals("Lullaby", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) row(3).findViewById(R.id.indicator)).getDrawable());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.prev);
        assertEquals("The River", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Lullaby", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.deliver();
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(host.get(AudioService.class).getPosition() >= 1000);

        menu(R.id.stop);
        assertTrue(host.get(AudioService.class).isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNull(((ImageView) row(3).findViewById(R.id.indicator)).getDrawable());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        close();
        start();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinnerOnTheRefreshItem() throws Exception {
        AudioItem before = ((AudioListAdapter) list().getAdapter()).getItem(0);
        menu(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> ((AudioListAdapter) list().getAdapter()).getItem(0) != before);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("The Owl", title(0));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio585513/playlist_1023586_674080_585513/lullaby.wav");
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
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/roses.wav", null),
                new IllegalArgumentException("unreadable"));
        contextMenu(1, "Track info");
        Dialog dialog = trackInfo();
        assertEquals("The Moon", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("http://localhost:8089/roses.wav", text(dialog, R.id.description_text));
        // the failed lookup cleared the tags of an earlier track
        assertEquals("", screen.trackInfoArtist);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(3, "Set as ringtone");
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

        contextMenu(3, "Set as notification sound");
        contextMenu(3, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void withoutStorageNoSoundIsSet() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(3, "Set as alarm sound");
        assertEquals("There is no storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        menu(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        contextMenu(0, "Share");
        assertEquals("Listening to The Owl http://localhost:8089/seeds.wav", sharedText());
        row(3).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to Lullaby", sharedText());
    }
}
