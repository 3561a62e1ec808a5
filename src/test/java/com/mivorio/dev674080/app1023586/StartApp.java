package com.mivorio.dev674080.app1023586;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start: runs one screen (-Dscreen=Audio5855NN) in Robolectric from its launcher intent, with
 * the stand-in server on port 8089, prints what it shows and saves target/screens/SCREEN.png.
 * Not named *Test, so the test run skips it: {@code mvn -q test -Dtest=StartApp -Dscreen=Audio585500}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Audio585500 is used when no screen property is given.
        String screen = System.getProperty("screen", "Audio585500");
        HttpServer server = StandInServer.start(8089);
        try {
            // the host's decoder: every track plays for a minute
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // The class name is the test's package plus the screen name, for example
            // com.mivorio.dev674080.app1023586.Audio585500.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            // Made before the activity so that binding AudioService during setup is answered with
            // the service's binder.
            ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication(), AudioService.class);
            // setup takes the activity through create, start, resume and making it visible, so its
            // views are laid out.
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Polls up to 100 times with 100 ms sleeps, about ten seconds, and stops as soon as
            // the list has a child.
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                // a screen that expands its playlist waits for its manager's thread
                host.deliver();
                Thread.sleep(100);
            }
            // Delivers whatever the last round started, including when the loop ended because rows
            // had already appeared.
            host.deliver();

            System.out.println("screen: " + activity.getTitle());
            // Only the children the RecyclerView has laid out are printed, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("row " + i + ": " + text(row, R.id.title) + " - " + text(row, R.id.description));
            }
            System.out.println("player bar: " + text(activity.getWindow().getDecorView(), R.id.track_title) + "  "
                    + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(activity.getWindow().getDecorView(), R.id.time_total));

            View root = activity.getWindow().getDecorView();
            // Sized from the laid-out decor view; under the xhdpi qualifier 360dp by 640dp comes
            // to 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + screen + ".png");
            // Creates target/screens when it does not exist yet.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        } finally {
            server.stop(0);
        }
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that this screen lacks prints as an empty string.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
