package com.ixlerel.dev14664.app746455;

/**
 * Used when no track info is available: only title and location are filled in. The other fields
 * are cleared so earlier values are not shown.
 */
final class AudioplayerTrackInfoRunnable
    implements Runnable
{
    final AudioItem item;

    final Audioplayer_1589816735_7144fc86a5 audioplayer;

    AudioplayerTrackInfoRunnable(Audioplayer_1589816735_7144fc86a5 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1589816735_7144fc86a5.access$4500(audioplayer);
        Audioplayer_1589816735_7144fc86a5.access$4700(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.url;
        Audioplayer_1589816735_7144fc86a5.access$4300(audioplayer);
        audioplayer.trackInfoRequested = true;
        audioplayer.showDialog(2);
    }
}
