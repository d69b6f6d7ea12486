/*
 * Fallback runnable used when no lookup result is available for an item. It performs the same
 * dialog swap as the success callback, with the owner's fields filled only from the item.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817533_5176bb5d76_TrackInfoErrorRunnable
    implements Runnable
{
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;
    final AudioItem item;

    Audioplayer_1589817533_5176bb5d76_TrackInfoErrorRunnable(Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the no-lookup path. The metadata stays blank, and only the item's title and
        // description are shown.
        audioplayer.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        audioplayer.checkCancelActionButton();
        // The animation starts before the fields are set, unlike the path that has lookup results.
        audioplayer.setPlayIcon();
        audioplayer.trackInfoTitle = item.title;
        // Blanked to empty strings so no value from an earlier track survives. The result matches
        // the success callback when its info is null.
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.setAlbumImage();
        // Flag set before showDialog, as in the success path.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
    }
}
