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
    public final void onLoaded(ResolvedItem downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the message, for later display by the activity.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
