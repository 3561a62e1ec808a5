package com.mivorio.dev674080.app1023586;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast in its place.
 */
final class Audio585500ErrorRunnable implements Runnable
{
	final Audio585500 this$0;

	Audio585500ErrorRunnable(Audio585500 this$0)
	{
        super();
        this.this$0 = this$0;
    }

    @Override
	public final void run()
	{
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
