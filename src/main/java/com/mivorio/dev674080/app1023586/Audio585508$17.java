package com.mivorio.dev674080.app1023586;

/** Anonymous class */
final class Audio585508$17 implements TrackInfoCallback {
    final Audio585508 owner;
    final AudioItem item;

    Audio585508$17(Audio585508 audio, AudioItem i)
    {
        owner = audio;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before the track-info dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no TrackInfo the artist, album and year fields are set to empty strings, while the
        // title and description still come from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // State is cleared here after the views are updated, whereas the Runnable in
        // Audio585508$18 clears it before filling the fields.
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
