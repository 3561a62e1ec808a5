/*
 * Takes fetched track info for one playlist item and fills the owner's info fields with it and the
 * item's own title and description. It then marks the info as loaded, refreshes the playlist and
 * opens dialog 2.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585510TrackInfoCallback implements TrackInfoCallback {

	final Audio585510 owner;
	final AudioItem item;
	
	Audio585510TrackInfoCallback(Audio585510 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.resetTimeBlink();
		owner.infoItemTitle = item.title;
		// A null result still opens the dialog, with empty track title, artist and album.
		if (trackinfo != null) {
			owner.infoTrackTitle = trackinfo.title;
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
		} else {
			owner.infoTrackTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoNotes = "";
		owner.infoItemDescription = item.description;
		owner.startRefreshAnimation();
		owner.infoLoaded = true;
		owner.refreshPlaylistView();
		owner.showDialog(2);
	}
}
