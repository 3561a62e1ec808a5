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
        // Closes the progress dialog and stops the pending request before the info dialog is
        // shown.
        activity.removeDialog(3);
        Audio585513.cancelTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            // With no track info, fields are cleared so values from an earlier track are not
            // shown.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audio585513.updateTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        Audio585513.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
