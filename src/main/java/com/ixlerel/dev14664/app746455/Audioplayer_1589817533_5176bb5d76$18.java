package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817533_5176bb5d76$18
    implements Runnable
{
    final Audioplayer_1589817533_5176bb5d76 audioplayer;
    final AudioItem item;

    Audioplayer_1589817533_5176bb5d76$18(Audioplayer_1589817533_5176bb5d76 audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the no-lookup path. The metadata stays blank, and only the item's title and
        // description are shown.
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        // The animation starts before the fields are set, unlike the path that has lookup results.
        audioplayer.startRefreshAnimation();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.applyTrackInfo();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
