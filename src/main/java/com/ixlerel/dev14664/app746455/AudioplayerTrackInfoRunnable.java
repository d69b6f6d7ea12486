/*
 * Runnable that opens the track-info dialog for one audio item with no fetched details. It closes
 * the downloading dialog, fills only the title and the item's URI as description, and blanks the
 * other fields. It then sets the album image and showingTrackInfo before showDialog. It matches
 * AudioplayerTrackInfoListener's null-trackinfo path, except that setPlayIcon runs before the
 * fields are filled.
 */
package com.ixlerel.dev14664.app746455;

final class AudioplayerTrackInfoRunnable
    implements Runnable
{
    final AudioItem item;

    final Audioplayer_1589816505_f5b80f0e04 audioplayer;

    AudioplayerTrackInfoRunnable(Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        audioplayer.checkCancelActionButton();
        audioplayer.setPlayIcon();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.uri;
        audioplayer.setAlbumImage();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
    }
}
