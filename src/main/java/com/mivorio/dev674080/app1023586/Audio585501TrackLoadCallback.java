package com.mivorio.dev674080.app1023586;

class Audio585501TrackLoadCallback implements ItemResolver.LoadCallback {
	final protected Audio585501 owner;
	final protected AudioItem item;
	
	public Audio585501TrackLoadCallback(Audio585501 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ResolvedItem resolvedItem) {
		owner.showTrackInfo(item, resolvedItem);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only ERROR_NOT_STATUS and ERROR_UNREACHABLE keep the stream URL on the owner; every
		// other error is dropped without any visible effect.
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS || code == ShoutcastInfoTask.ERROR_UNREACHABLE) {
			owner.lastBadHtml = url;
		}
	}
}
