package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Audio585500 screen, started from its launcher intent and used through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio585500Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audio585500> controller;
    private Audio585500 screen;

    @Before
    public void launch() {
        // the host's decoder: every track plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new ServiceHost(app, AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio585500.class.getName());
        controller = Robolectric.buildActivity(Audio585500.class, launcher).setup();
        screen = controller.get();
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndNoTrackInThePlayerBar() {
        assertEquals("Morning Sounds", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning Bell", rowTitle(0));
        assertEquals("Live Radio", rowTitle(2));
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }
}
