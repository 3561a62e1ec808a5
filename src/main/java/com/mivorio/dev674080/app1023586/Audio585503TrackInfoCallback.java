/*
 * Receives fetched track info for one item and fills the owner's track-info fields, then replaces
 * dialog 3 with dialog 2. Title and description come from the item. Artist, album and year fall
 * back to empty strings when the info is null.
 */
package com.mivorio.dev674080.app1023586;

class Audio585503TrackInfoCallback implements TrackInfoCallback {
	final protected Audio585503 owner;
	final protected AudioItem item;
	
	public Audio585503TrackInfoCallback(Audio585503 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) { 
        owner.removeDialog(3);

		owner.stopBlink();

		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showRefresh();
		owner.showingTrackInfo = true;
		owner.updateList();

		owner.showDialog(2);
	}
}
