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
	public final void onError(String html, int status) {
		// Only status codes -3 and -1 keep the returned HTML on the owner; every other error is
		// dropped without any visible effect.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}
}
