/*
 * Runnable that fills the activity's track-info fields from the item alone, using its title and
 * uri and blanking the other fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585513_ShowTrackInfoTask
    implements Runnable
{

    final Audio585513 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.startBlinking();
        activity.updateAdapter();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // The item's uri stands in for a description.
        activity.trackInfoDescription = item.uri;
        activity.showRefreshing();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio585513_ShowTrackInfoTask(Audio585513 audio585513, AudioItem audioitem)
    {
        activity = audio585513;
        item = audioitem;
    }
}
