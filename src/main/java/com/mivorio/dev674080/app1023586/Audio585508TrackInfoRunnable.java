package com.mivorio.dev674080.app1023586;

/** Shows the track-info dialog with only the item's own title and description. */
final class Audio585508TrackInfoRunnable implements Runnable {
    final Audio585508 owner;
    final AudioItem item;

    Audio585508TrackInfoRunnable(Audio585508 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as Audio585508TrackInfoCallback but with no looked-up info, so only the
        // item's title and description are filled in.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
