package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817533_5176bb5d76_TrackInfoErrorRunnable
    implements Runnable
{
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;
    final AudioItem item;

    Audioplayer_1589817533_5176bb5d76_TrackInfoErrorRunnable(Audioplayer_1589816505_f5b80f0e04 audioplayer1, AudioItem audioitem)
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
        audioplayer.checkCancelActionButton();
        // The animation starts before the fields are set, unlike the path that has lookup results.
        audioplayer.setPlayIcon();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.setAlbumImage();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
