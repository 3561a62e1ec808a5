package com.mivorio.dev674080.app1023586;

final class Audio585513_TrackDownloadListener implements ItemResolver.LoadCallback
{
    final Audio585513 activity;
    final AudioItem item;

    Audio585513_TrackDownloadListener(Audio585513 audio585513, AudioItem audioitem)
    {
        activity = audio585513;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ResolvedItem result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // An unreachable stream, or one with no status page, is kept so it is not queried again.
        if(code == ShoutcastInfoTask.ERROR_NOT_STATUS || code == ShoutcastInfoTask.ERROR_UNREACHABLE)
            activity.lastBadHtml = url;
    }
}
