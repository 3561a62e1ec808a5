package com.mivorio.dev674080.app1023586;

/** Delivers the result of resolving one audio item back to the activity. */
final class Audio585508TrackLoadCallback implements ItemResolver.LoadCallback {
    final Audio585508 owner;
    final AudioItem item;

    Audio585508TrackLoadCallback(Audio585508 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ResolvedItem result)
    {
        owner.fetchTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes keep the stream URL; other error codes are ignored.
        if (code == ShoutcastInfoTask.ERROR_NOT_STATUS || code == ShoutcastInfoTask.ERROR_UNREACHABLE)
        {
            owner.lastBadHtml = url;
        }
    }
}
