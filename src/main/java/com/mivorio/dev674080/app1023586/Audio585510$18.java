package com.mivorio.dev674080.app1023586;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio585510$18 implements Runnable {

	final Audio585510 this$0;
	final AudioItem val$item;
	
	Audio585510$18(Audio585510 audio585510, AudioItem audioitem) {
		this$0 = audio585510;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before dialog 2 is shown so the two never appear together.
		this$0.removeDialog(3);
		this$0.resetTimeBlink();
		this$0.refreshPlaylistView();
		this$0.infoItemTitle = val$item.title;
		this$0.infoTrackTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoNotes = "";
		this$0.infoItemDescription = val$item.description;
		this$0.startRefreshAnimation();
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}
}
