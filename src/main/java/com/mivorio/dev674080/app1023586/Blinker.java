package com.mivorio.dev674080.app1023586;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second until stopped, to make a view blink.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts itself, so the task repeats until stop removes it.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing first keeps a repeated start from running two chains at double the rate. The
        // first run comes 500 ms after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
