package com.mivorio.dev674080.app1023586;

/**
 * Callback for resolving an audio item; errors keep their message only for certain codes.
 */
final class Audio585510$16 implements ItemResolver.LoadCallback {

	final Audio585510 this$0;
	final AudioItem val$item;
	
	Audio585510$16(Audio585510 audio585510, AudioItem audioitem) {
		this$0 = audio585510;
		val$item = audioitem;
	}
	
	@Override
	public final void onError(String s, int i) {
		// only these two codes keep their message
		if (i == -3 || i == -1)
			this$0.loadErrorMessage = s;
	}
	
	@Override
	public final void onLoaded(ResolvedItem resolveditem) {
		this$0.showTrackInfo(val$item, resolveditem);
	}

}
