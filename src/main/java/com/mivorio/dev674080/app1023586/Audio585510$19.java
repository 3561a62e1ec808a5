package com.mivorio.dev674080.app1023586;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio585510$19 implements Runnable {

	final Audio585510 this$0;
	
	Audio585510$19(Audio585510 audio585510) {
		this$0 = audio585510;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
