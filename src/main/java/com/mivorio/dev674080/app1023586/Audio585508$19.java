package com.mivorio.dev674080.app1023586;

import android.widget.Toast;

/** Anonymous class */
final class Audio585508$19 implements Runnable {
    final Audio585508 owner;

    Audio585508$19(Audio585508 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration argument of 1 matches Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
