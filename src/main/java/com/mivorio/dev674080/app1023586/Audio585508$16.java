package com.mivorio.dev674080.app1023586;

/** Anonymous class */
final class Audio585508$16 implements ItemResolver.LoadCallback {
    final Audio585508 owner;
    final AudioItem item;

    Audio585508$16(Audio585508 audio, AudioItem i)
    {
        owner = audio;
        item = i;
    }

    @Override
    public final void onLoaded(ResolvedItem result)
    {
        owner.fetchTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text; other error codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
