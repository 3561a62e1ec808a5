/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev674080.app1023586;

import android.widget.Toast;

final class Audio585513_TrackInfoFailure
    implements Runnable
{

    final Audio585513 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio585513_TrackInfoFailure(Audio585513 audio585513)
    {
        activity = audio585513;
    }
}
