/*
 * Shows track info from the AudioItem alone. It removes dialog 3, copies the item's title and
 * description, blanks artist, album, year and shoutcast, and shows dialog 2. Unlike the callback,
 * it refreshes the playlist view before the fields change.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585500TrackInfoRunnable implements Runnable
{
	final Audio585500 owner;
	final AudioItem item;
	
	Audio585500TrackInfoRunnable(Audio585500 owner, AudioItem item)
	{
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run()
	{
        owner.removeDialog(3);
        
		owner.resetTimeBlink();
        owner.refreshPlaylistView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.startRefreshAnimation();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
