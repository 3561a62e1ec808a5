/*
 * Shown when track info cannot be fetched: it removes dialog 3 on the owning Audio585500 and shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev674080.app1023586;

import android.widget.Toast;

final class Audio585500ErrorRunnable implements Runnable
{
	final Audio585500 owner;

	Audio585500ErrorRunnable(Audio585500 owner)
	{
        super();
        this.owner = owner;
    }

    @Override
	public final void run()
	{
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
