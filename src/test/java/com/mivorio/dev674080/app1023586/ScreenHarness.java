package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * Starts a screen from its launcher intent on a phone with storage, a decoder and the app's
 * services, and uses it as a user would: clicks, menu items, context-menu items, dialogs.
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
        host = new ServiceHost(app, AudioService.class);
        start();
    }

    protected void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screenClass.getName());
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        host.deliver();
    }

    protected void close() {
        controller.pause().stop().destroy();
    }

    @After
    public void closeApp() {
        close();
        host.destroy();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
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
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

}
