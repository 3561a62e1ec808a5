package com.mivorio.dev674080.app1023586;

/**
 * Fills the info fields from fetched track data and shows the info dialog.
 */
final class Audio585510$17 implements TrackInfoCallback {

	final Audio585510 this$0;
	final AudioItem val$item;
	
	Audio585510$17(Audio585510 audio585510, AudioItem audioitem) {
		this$0 = audio585510;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTimeBlink();
		this$0.infoItemTitle = val$item.title;
		// With no track info, the fields are set to empty strings so the dialog never shows old
		// values.
		if (trackinfo != null) {
			this$0.infoTrackTitle = trackinfo.title;
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
		} else {
			this$0.infoTrackTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoNotes = "";
		this$0.infoItemDescription = val$item.description;
		this$0.startRefreshAnimation();
		// Set before showDialog so building the dialog sees the info as ready.
		this$0.infoLoaded = true;
		this$0.refreshPlaylistView();
		this$0.showDialog(2);
	}
}
