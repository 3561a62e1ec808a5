/*
 * Opens the owner's dialog 2 showing only the item's title and description, with track title,
 * artist, album and notes emptied. The playlist refresh here runs before the fields are filled.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585510TrackInfoRunnable implements Runnable {

	final Audio585510 owner;
	final AudioItem item;
	
	Audio585510TrackInfoRunnable(Audio585510 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTimeBlink();
		owner.refreshPlaylistView();
		owner.infoItemTitle = item.title;
		owner.infoTrackTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoNotes = "";
		owner.infoItemDescription = item.description;
		owner.startRefreshAnimation();
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
}
