/*
 * Receives fetched track info for one item and copies it into the owner's track-info fields, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item. Artist, album and
 * year become empty strings when no info arrives (null), and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev674080.app1023586;

class Audio585501TrackInfoCallback implements TrackInfoCallback {
	final protected Audio585501 owner;
	final protected AudioItem item;
	
	public Audio585501TrackInfoCallback(Audio585501 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { 
        owner.removeDialog(3);

		owner.resetProgressBlink();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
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
