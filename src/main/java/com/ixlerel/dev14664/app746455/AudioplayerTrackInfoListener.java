package com.ixlerel.dev14664.app746455;

/**
 * Fills the player's info fields for one item from the received track info, then shows dialog 2.
 */
final class AudioplayerTrackInfoListener
    implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1589816735_7144fc86a5 audioplayer;

    AudioplayerTrackInfoListener(Audioplayer_1589816735_7144fc86a5 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(3);
        Audioplayer_1589816735_7144fc86a5.access$4500(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null trackinfo clears artist, album and genre, so values from an earlier track are not
        // shown.
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.url;
        Audioplayer_1589816735_7144fc86a5.access$4300(audioplayer);
        // Set before showDialog(2) is called.
        audioplayer.trackInfoRequested = true;
        Audioplayer_1589816735_7144fc86a5.access$4700(audioplayer);
        audioplayer.showDialog(2);
    }
}
