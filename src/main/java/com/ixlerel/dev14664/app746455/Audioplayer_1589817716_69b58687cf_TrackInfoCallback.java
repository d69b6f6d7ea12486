/*
 * Success handler of a track-info lookup for one item. It removes the downloading dialog, fills
 * the owner's trackInfo fields from the item and the lookup, refreshes the album image and play
 * icon, and shows the track-info dialog.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817716_69b58687cf_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1589816505_f5b80f0e04 owner;
    final AudioItem item;

    Audioplayer_1589817716_69b58687cf_TrackInfoCallback(final Audioplayer_1589816505_f5b80f0e04 activity, final AudioItem aItem) {
        this.owner = activity;
        this.item = aItem;
    }

    /**
     * Title and description always come from the item. Artist, album and genre come from info, or
     * are blank when info is null. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Removed first. removeDialog also discards the managed instance, so the next showDialog
        // for that id creates the dialog from scratch.
        this.owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        this.owner.checkCancelActionButton();
        this.owner.trackInfoTitle = this.item.title;
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            // Empty strings rather than null, the same values the error runnable uses.
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setAlbumImage();
        // Set before showDialog, so the flag is already true while the dialog is built.
        this.owner.showingTrackInfo = true;
        this.owner.setPlayIcon();
        // Every info field is set before showDialog, so the dialog is built from this track's
        // values.
        this.owner.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
    }
}
