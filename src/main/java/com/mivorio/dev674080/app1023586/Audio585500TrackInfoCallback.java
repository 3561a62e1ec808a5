/*
 * Handles the arrival of track info for one AudioItem. It fills the owner's trackInfo fields,
 * refreshes the playlist view and then shows dialog 2, after removing dialog 3. Title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * blanked when it is null, so values from an earlier track never stay on screen.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585500TrackInfoCallback implements TrackInfoCallback
{
	final Audio585500 owner;
	final AudioItem item;

	Audio585500TrackInfoCallback(Audio585500 owner, AudioItem item)
	{
        super();
        this.owner = owner;
        this.item = item;
    }
	
    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        owner.removeDialog(3);
        owner.resetTimeBlink();
        owner.trackInfoTitle = item.title;
        
		if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
		else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
		
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.startRefreshAnimation();
        owner.showingTrackInfo = true;
        owner.refreshPlaylistView();
        owner.showDialog(2);
    }
}
