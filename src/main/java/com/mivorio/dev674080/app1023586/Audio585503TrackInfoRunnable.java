/*
 * Runnable that shows track info without fetched metadata. It removes dialog 3, stops the blink
 * and updates the list. It takes title and description from the item, empties the other fields and
 * opens dialog 2.
 */
package com.mivorio.dev674080.app1023586;

class Audio585503TrackInfoRunnable implements Runnable {
	final protected Audio585503 owner;
	final protected AudioItem item;
	
	public Audio585503TrackInfoRunnable(Audio585503 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.stopBlink();
		owner.updateList();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showRefresh();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
