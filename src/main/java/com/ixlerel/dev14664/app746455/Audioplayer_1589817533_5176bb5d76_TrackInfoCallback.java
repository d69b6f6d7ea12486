/*
 * Success handler of a track-info lookup for one AudioItem. The downloading dialog goes away, the
 * owner's trackInfo fields are filled from the item and the lookup, and then the track-info dialog
 * is shown.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817533_5176bb5d76_TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;
    final AudioItem item;

    Audioplayer_1589817533_5176bb5d76_TrackInfoCallback(Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Fields are reset before they are filled, so nothing from an earlier track carries over.
        audioplayer.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        audioplayer.checkCancelActionButton();
        audioplayer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null. Title and
        // description always come from the item.
        if (trackinfo != null)
        {
            // Copied exactly as the lookup returns them. A null inside a non-null trackinfo is
            // passed on unchanged.
            audioplayer.trackInfoArtist = trackinfo.artist;
            audioplayer.trackInfoAlbum = trackinfo.album;
            audioplayer.trackInfoYear = trackinfo.year;
        } else
        {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        // Cleared on every item path, so a shoutcast value assigned elsewhere never appears with
        // an item.
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        // Called only after all text fields are assigned. Both the success and fallback paths keep
        // that order.
        audioplayer.setAlbumImage();
        // The flag is set before showDialog, so the dialog sees it as true.
        audioplayer.showingTrackInfo = true;
        audioplayer.setPlayIcon();
        // Shown last, after every field and the flag are set.
        audioplayer.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
    }
}
