/*
 * Callback given to a track-info request for one audio item. When info arrives it replaces the
 * downloading dialog with the track-info dialog, and it fills the player's trackInfo fields and
 * album image before showDialog is called.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Fills the player's info fields for one item from the received track info, then shows the
 * track-info dialog.
 */
final class AudioplayerTrackInfoListener
    implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;

    AudioplayerTrackInfoListener(Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        audioplayer.checkCancelActionButton();
        audioplayer.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings and only the title and URI filled.
        if(trackinfo != null)
        {
            audioplayer.trackInfoArtist = trackinfo.artist;
            audioplayer.trackInfoAlbum = trackinfo.album;
            audioplayer.trackInfoYear = trackinfo.genre;
        } else
        {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the description slot holds the item's URI
        // rather than any fetched text.
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.uri;
        audioplayer.setAlbumImage();
        // Set before showDialog is called.
        audioplayer.showingTrackInfo = true;
        audioplayer.setPlayIcon();
        audioplayer.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
    }
}
