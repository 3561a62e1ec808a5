/*
 * Runnable that shows track info for an item without any fetched metadata. It removes dialog 3 and
 * refreshes the owner's list. It fills title and description from the item, leaves every other
 * field empty, and opens dialog 2.
 */
package com.mivorio.dev674080.app1023586;

class Audio585501TrackInfoRunnable implements Runnable {
	final protected Audio585501 owner;
	final protected AudioItem item;
	
	public Audio585501TrackInfoRunnable(Audio585501 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetProgressBlink();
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
