/*
 * Callback that copies a TrackInfo result into the activity's track-info fields, using the item
 * for the title and uri, then refreshes the adapter and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585513_TrackInfoListener implements TrackInfoCallback
{
    final Audio585513 activity;
    final AudioItem item;

    Audio585513_TrackInfoListener(Audio585513 audio585513, AudioItem audioitem)
    {
        activity = audio585513;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.startBlinking();
        activity.trackInfoTitle = item.title;
        // Every field is assigned on both paths, so a null result clears the values left over from
        // an earlier track.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            // The genre goes into the trackInfoYear field.
            activity.trackInfoYear = trackinfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.uri;
        activity.showRefreshing();
        activity.showingTrackInfo = true;
        activity.updateAdapter();
        activity.showDialog(2);
    }
}
