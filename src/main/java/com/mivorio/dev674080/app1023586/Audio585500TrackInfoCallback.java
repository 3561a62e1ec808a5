package com.mivorio.dev674080.app1023586;

/**
 * Fills the activity's track-info fields from a lookup result, then shows dialog 2.
 */
final class Audio585500TrackInfoCallback implements TrackInfoCallback
{
	final Audio585500 this$0;
	final AudioItem val$audioItem;

	Audio585500TrackInfoCallback(Audio585500 this$0, AudioItem item)
	{
        super();
        this.this$0 = this$0;
        val$audioItem = item;
    }
	
    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTimeBlink();
        this$0.trackInfoTitle = val$audioItem.title;
        
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
		else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
		
        // The shoutcast field is always cleared, because this path has no stream data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
		this$0.startRefreshAnimation();
        this$0.showingTrackInfo = true;
        this$0.refreshPlaylistView();
        this$0.showDialog(2);
    }
}
