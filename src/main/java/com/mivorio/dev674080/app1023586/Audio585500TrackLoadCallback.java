package com.mivorio.dev674080.app1023586;

/**
 * Delivers the result of resolving one audio item back to the activity.
 */
final class Audio585500TrackLoadCallback implements ItemResolver.LoadCallback
{
	final Audio585500 this$0;
	final AudioItem val$audioItem;
	
	Audio585500TrackLoadCallback(Audio585500 this$0, AudioItem item)
	{
        super();
        this.this$0 = this$0;
        val$audioItem = item;
    }
	
    @Override
	public final void onLoaded(ResolvedItem item)
	{
        this$0.showTrackInfo(val$audioItem, item);
    }

    @Override
    public final void onError(String error, int errorCode)
	{
        // Only error codes -3 and -1 store the message in lastBadHtml; other errors are dropped
        // without notice.
        if (errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = error;
    }
}
