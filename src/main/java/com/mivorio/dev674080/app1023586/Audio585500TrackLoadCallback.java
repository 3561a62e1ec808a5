/*
 * Passes ItemResolver results to the owner. A loaded item goes to showTrackInfo along with the
 * original AudioItem. On error, only codes -1 and -3 store the error string in lastBadHtml; other
 * errors are dropped.
 */
package com.mivorio.dev674080.app1023586;

final class Audio585500TrackLoadCallback implements ItemResolver.LoadCallback
{
	final Audio585500 owner;
	final AudioItem item;
	
	Audio585500TrackLoadCallback(Audio585500 owner, AudioItem item)
	{
        super();
        this.owner = owner;
        this.item = item;
    }
	
    @Override
	public final void onLoaded(ResolvedItem resolvedItem)
	{
        owner.showTrackInfo(item, resolvedItem);
    }

    @Override
    public final void onError(String error, int errorCode)
	{
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = error;
    }
}
