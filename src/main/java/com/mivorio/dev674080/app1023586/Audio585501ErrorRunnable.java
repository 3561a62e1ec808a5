/*
 * Runnable that, when run, removes dialog 3 from the owner and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev674080.app1023586;

import android.widget.Toast;

class Audio585501ErrorRunnable implements Runnable {
    final protected Audio585501 owner;

    public Audio585501ErrorRunnable(Audio585501 parent) {
        this.owner = parent;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
