package com.mivorio.dev674080.app1023586;

/** Anonymous class */
final class Audio585508$18 implements Runnable {
    final Audio585508 owner;
    final AudioItem item;

    Audio585508$18(Audio585508 audio, AudioItem i)
    {
        owner = audio;
        item = i;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as Audio585508$17 but with no looked-up info, so only the
        // item's title and description are filled in.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
