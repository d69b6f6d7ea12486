/*
 * Fallback runnable for an item whose lookup failed. It replaces the downloading dialog with the
 * track-info dialog, setting only the title and description from the item and blanking the rest.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817716_69b58687cf_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1589816505_f5b80f0e04 owner;
    final AudioItem item;

    Audioplayer_1589817716_69b58687cf_TrackInfoErrorRunnable(final Audioplayer_1589816505_f5b80f0e04 activity, final AudioItem aItem) {
        this.owner = activity;
        this.item = aItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        this.owner.checkCancelActionButton();
        this.owner.setPlayIcon();
        this.owner.trackInfoTitle = this.item.title;
        // Empty strings, not null, so these fields read the same as after a null lookup in the
        // callback.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setAlbumImage();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
    }
}
