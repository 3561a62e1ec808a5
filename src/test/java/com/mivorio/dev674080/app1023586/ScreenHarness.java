package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts a screen from its launcher intent on a phone with storage, a decoder and the app's
 * services, and uses it as a user would: clicks, menu items, context-menu items, dialogs. The jobs
 * every screen does the same way, on its own rows, are the protected flows at the end.
 */
abstract class ScreenHarness<T extends MivorioActivity> {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> screenClass;
    protected ServiceHost host;
    protected ActivityController<T> controller;
    protected T screen;

    protected ScreenHarness(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void launch() {
        // the host's decoder: every track plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // There is one host per test. closeApp destroys it after the screen.
        host = new ServiceHost(app, AudioService.class);
        start();
    }

    protected void start() {
        // The launcher intent opens the screen as it would open from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screenClass.getName());
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        host.deliver();
    }

    protected void close() {
        // close tears down only the screen, so a test can close and start again with the same
        // services.
        controller.pause().stop().destroy();
    }

    @After
    public void closeApp() {
        // The screen goes first, while the host's services are still there.
        close();
        host.destroy();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewByPosition gives null for a row not laid out, so this only suits rows on screen.
        return list.getLayoutManager().findViewByPosition(position);
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    protected void menu(int id) {
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        host.deliver();
    }

    /** Long-presses a row and picks an item of its context menu. */
    protected void contextMenu(int position, String item) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items are matched by their shown text. An item that is not there fails the test.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                host.deliver();
                return;
            }
        }
        throw new AssertionError("no context menu item " + item);
    }

    protected void pressOk(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
    }

    /** Lets background work (lookups, services' threads) finish, idling the main looper. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10000 ms, 10 ms apart, delivering each time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.deliver();
            Thread.sleep(10);
        }
    }

    protected String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog, once it shows. */
    protected Dialog trackInfo() throws InterruptedException {
        // The context menu stays the latest dialog until the info dialog shows, so this waits for
        // the info layout.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as null, so callers can assert that a field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    protected void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The screen shows its title and rows (all of them) and an empty player bar. */
    protected void opensWith(String title, String... rows) {
        assertEquals(title, screen.getTitle().toString());
        assertEquals(rows.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        // An empty player bar shows "no track" and a total of 0:00.
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    /**
     * Plays a row, pauses (the time blinks) and plays on, skips with {@code skip} (next or prev)
     * to {@code skipped} and back, seeks to 0:01 and stops.
     */
    protected void playPauseSkipSeekAndStop(int position, String title, int skip, String skipped) {
        row(position).performClick();
        host.deliver();
        assertEquals(title, text(R.id.track_title));
        // 0:02 is the two-second length every track gets.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) row(position).findViewById(R.id.indicator)).getDrawable());
        // a tap on the playing notification opens this screen
        PendingIntent open = shadowOf(host.get(AudioService.class)).getLastForegroundNotification().contentIntent;
        assertEquals(screenClass.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // 600 ms after the pause, the time has blinked off.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // a stopped screen stops blinking, and blinks on when it starts again
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        controller.restart().resume();
        host.deliver();
        // Two readings 500 ms apart must differ, which shows the blink runs again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = screen.findViewById(R.id.time_current).getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(blink, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(skip);
        assertEquals(skipped, text(R.id.track_title));
        // Comes back with the opposite button.
        click(skip == R.id.next ? R.id.prev : R.id.next);
        assertEquals(title, text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes this act as a drag. 1000 ms shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.deliver();
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(host.get(AudioService.class).getPosition() >= 1000);

        menu(R.id.stop);
        assertTrue(host.get(AudioService.class).isStopped());
        // After stop the title is empty, not "no track" as on opening.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNull(((ImageView) row(position).findViewById(R.id.indicator)).getDrawable());
    }

    /** Turns shuffle on, then clicks repeat once for each toast it should show. */
    protected void shuffleOnAndRepeat(String... repeatToasts) {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        for (String toast : repeatToasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Restarts the screen, which shows shuffle on and {@code repeatMode} (menu and icon); then
     * turns shuffle off, and a click on repeat shows the next mode's toast.
     */
    protected void restartKeepsShuffleAndRepeat(int repeatMode, int repeatIcon, String nextRepeatToast) {
        close();
        start();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(repeatIcon, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(repeatMode).isChecked());

        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(nextRepeatToast, ShadowToast.getTextOfLatestToast());
    }

    /** The live stream's track info shows the station's status; the dialog is returned. */
    protected Dialog streamStatus(int position) throws InterruptedException {
        contextMenu(position, "Track info");
        Dialog dialog = trackInfo();
        assertTrue(text(dialog, R.id.title_text).endsWith("Evening Jazz - Blue Hour"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("12 listeners (9 unique)"));
        return dialog;
    }

    /** With the station down the stream's track info shows its title and no status. */
    protected void streamDownShowsTitleOnly(int position, String title) throws InterruptedException {
        contextMenu(position, "Track info");
        Dialog dialog = trackInfo();
        assertEquals(title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    /**
     * Sets a row as ringtone without the write-settings access: asked, the user grants it in
     * Settings and then the storage permission; then other rows as notification and alarm sound.
     */
    protected void setRingtoneNotificationAndAlarm(int ringtone, int notification, int alarm)
            throws InterruptedException {
        // With the access errored, the screen has to ask for it first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(ringtone, "Set as ringtone");
        pressOk(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result arrives, so the screen sees it and asks for storage
        // next.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();
        // The ringtone is set in the background, so await polls until it appears.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Access is already granted by now, so these go through without dialogs.
        contextMenu(notification, "Set as notification sound");
        contextMenu(alarm, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    /** Shares from the menu with nothing playing, a row from its context menu, then the played row. */
    protected void shareFromTheMenuAndTheContextMenu(int shared, String sharedText, int played, String playedText) {
        // With nothing playing, the menu shares a fixed text. Once a row plays, it shares that
        // row.
        menu(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        contextMenu(shared, "Share");
        assertEquals(sharedText, sharedText());
        row(played).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals(playedText, sharedText());
    }

}
