package com.mivorio.dev674080.app1023586;

/**
 * Shows the track-info dialog with only the item's own title and description, and no lookup data.
 */
final class Audio585500TrackInfoRunnable implements Runnable
{
	final Audio585500 this$0;
	final AudioItem val$audioItem;
	
	Audio585500TrackInfoRunnable(Audio585500 this$0, AudioItem item)
	{
        super();
        this.this$0 = this$0;
        val$audioItem = item;
    }

    @Override
	public final void run()
	{
        this$0.removeDialog(3);
        
		this$0.resetTimeBlink();
        this$0.refreshPlaylistView();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.startRefreshAnimation();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
