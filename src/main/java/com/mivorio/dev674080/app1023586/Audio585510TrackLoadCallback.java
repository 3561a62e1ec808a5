/*
 * Receives the outcome of resolving one item: success passes the item and its resolved data to the
 * owner's showTrackInfo, and an error at most records the URL.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585510TrackLoadCallback implements ItemResolver.LoadCallback {

	final Audio585510 owner;
	final AudioItem item;
	
	Audio585510TrackLoadCallback(Audio585510 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onError(String url, int code) {
		// only these two codes keep the stream URL
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS || code == ShoutcastInfoTask.ERROR_UNREACHABLE)
			owner.loadErrorMessage = url;
	}
	
	@Override
	public final void onLoaded(ResolvedItem resolveditem) {
		owner.showTrackInfo(item, resolveditem);
	}

}
