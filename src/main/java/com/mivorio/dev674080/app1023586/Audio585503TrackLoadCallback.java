package com.mivorio.dev674080.app1023586;

class Audio585503TrackLoadCallback implements ItemResolver.LoadCallback {
	final protected Audio585503 owner;
	final protected AudioItem item;
	
	public Audio585503TrackLoadCallback(Audio585503 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ResolvedItem resolvedItem) {
		// Unlike 585501, a resolved item here goes on to fetch track info instead of showing it
		// straight away.
		owner.fetchTrackInfo(item, resolvedItem);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the stream URL on the owner; every other error is
		// ignored.
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS || code == ShoutcastInfoTask.ERROR_UNREACHABLE) {
			owner.lastBadHtml = url;
		}
	}
}
