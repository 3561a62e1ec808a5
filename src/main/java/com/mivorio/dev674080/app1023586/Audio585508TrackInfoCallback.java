/*
 * Handles the result of a track-info lookup for one AudioItem: onTrackInfo fills the owning
 * Audio585508's track-info fields from the result, with empty strings when the result is null,
 * then updates the views and switches dialogs.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585508TrackInfoCallback implements TrackInfoCallback {
    final Audio585508 owner;
    final AudioItem item;

    Audio585508TrackInfoCallback(Audio585508 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the item's own title and description
        // filled in.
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
        // Cleared in both branches, since TrackInfo supplies no value for it here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // State is cleared here after the views are updated, whereas the Runnable in
        // Audio585508TrackInfoRunnable clears it before filling the fields.
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
