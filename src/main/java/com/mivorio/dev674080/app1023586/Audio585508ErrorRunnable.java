package com.mivorio.dev674080.app1023586;

import android.widget.Toast;

/** Closes dialog 3 and reports that track info could not be fetched. */
final class Audio585508ErrorRunnable implements Runnable {
    final Audio585508 owner;

    Audio585508ErrorRunnable(Audio585508 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
